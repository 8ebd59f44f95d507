package com.wm.app.b2b.server.dispatcher.wmmessaging;

import com.wm.app.b2b.server.dispatcher.exceptions.MessagingSubsystemException;
import com.wm.data.IData;

/**
 * The credentials connection aliases use on the messaging realm. Declared for the realm, which
 * this server does not reach yet.
 */
public class UMClientAuthSettings {

    public static String retrievePassword(String alias) {
        throw new UnsupportedOperationException("realm credentials are not kept yet");
    }

    public static void validateAndSaveAuthSettings(IData settings) throws MessagingSubsystemException {
        throw new UnsupportedOperationException("realm credentials are not kept yet");
    }
}
