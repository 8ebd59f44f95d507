package com.wm.app.b2b.server.dispatcher.wmmessaging;

import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.app.b2b.server.dispatcher.exceptions.MessagingSubsystemException;
import com.wm.app.b2b.server.resources.MessagingBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.passman.PasswordManagerException;
import com.wm.util.security.WmSecureString;

/**
 * The credentials connection aliases use on the messaging realm: with basic authentication a user
 * and a password, kept in the password store under the alias's name.
 */
public class UMClientAuthSettings {

    private static final String HANDLE = "wm.is.messaging.um.alias.";

    /** The alias's stored password, or null. */
    public static String retrievePassword(String alias) {
        try {
            WmSecureString pwd = OutboundPasswordManager.retrievePassword(HANDLE + alias);
            return pwd == null ? null : pwd.toString();
        } catch (PasswordManagerException e) {
            return null;
        }
    }

    /**
     * Checks the settings (clientAuthType, umUser, umPassword, alias): basic authentication needs a
     * user. A password given is stored for the alias.
     */
    public static void validateAndSaveAuthSettings(IData settings) throws MessagingSubsystemException {
        IDataCursor c = settings.getCursor();
        String type = IDataUtil.getString(c, "clientAuthType");
        String user = IDataUtil.getString(c, "umUser");
        String password = IDataUtil.getString(c, "umPassword");
        String alias = IDataUtil.getString(c, "alias");
        c.destroy();
        if (ClientAuthType.BASIC.toString().equals(type) && (user == null || user.isEmpty())) {
            throw new MessagingSubsystemException(MessagingBundle.UM_BA_NO_USER_PWD_FND);
        }
        if (password != null) {
            try {
                OutboundPasswordManager.storePassword(HANDLE + alias, new WmSecureString(password));
            } catch (PasswordManagerException e) {
                throw new MessagingSubsystemException(e);
            }
        }
    }
}
