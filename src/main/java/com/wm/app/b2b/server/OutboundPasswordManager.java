/*
 * Forwards storing, retrieving and removing passwords by handle to whatever store
 * OutboundPasswordStore currently has open, so callers never hold a reference to it.
 */
package com.wm.app.b2b.server;

import com.wm.passman.PasswordManager;
import com.wm.passman.PasswordManagerException;
import com.wm.security.OutboundPasswordStore;
import com.wm.util.security.WmSecureString;

/**
 * The static face of the server's password store.
 */
public class OutboundPasswordManager {

    /**
     * The store is looked up again on every call, so one opened later is picked up; until one is
     * open, each operation fails with a PasswordManagerException instead of dereferencing null.
     */
    private static PasswordManager store() throws PasswordManagerException {
        PasswordManager pm = OutboundPasswordStore.getStore();
        if (pm == null) {
            throw new PasswordManagerException("the password store is not open");
        }
        return pm;
    }

    public static boolean storePassword(String handle, WmSecureString password) throws PasswordManagerException {
        return store().storePassword(handle, password);
    }

    public static WmSecureString retrievePassword(String handle) throws PasswordManagerException {
        return store().retrievePassword(handle);
    }

    public static boolean removePassword(String handle) throws PasswordManagerException {
        return store().removePassword(handle);
    }
}
