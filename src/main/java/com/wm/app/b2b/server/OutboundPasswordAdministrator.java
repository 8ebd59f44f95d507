package com.wm.app.b2b.server;

import com.wm.security.OutboundPasswordStore;

import java.io.File;
import java.io.IOException;

/**
 * Opens the password store of a server home, with or without a running server.
 */
public class OutboundPasswordAdministrator {

    public static void initWithAbsolutePathnames(File configDir) throws IOException {
        OutboundPasswordStore.open(configDir);
    }
}
