/*
 * Stores an outbound password in a store opened on a temporary directory and reopens that store to
 * read it back. The passman.cnf file written there must not contain the plain secret. Unknown or
 * null handles give null, and removing a handle reports whether anything was removed.
 */
package com.wm.security;

import com.wm.passman.PasswordManager;
import com.wm.util.security.WmSecureString;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.*;

class OutboundPasswordStoreTest {

    @Test
    void secretsAreEncryptedAndSurviveReopening() throws Exception {
        File dir = Files.createTempDirectory("passman").toFile();
        PasswordManager pm = OutboundPasswordStore.open(dir);
        assertTrue(pm.storePassword("wm.is.admin.test", new WmSecureString("hunter2")));
        assertFalse(Files.readString(new File(dir, "passman.cnf").toPath()).contains("hunter2"));

        PasswordManager reopened = OutboundPasswordStore.open(dir);
        // open also sets the shared store, so getStore returns the instance opened last.
        assertSame(reopened, OutboundPasswordStore.getStore());
        assertEquals("hunter2", reopened.retrievePassword("wm.is.admin.test").toString());
        assertNull(reopened.retrievePassword("unknown"));
        assertNull(reopened.retrievePassword(null));
        assertTrue(reopened.removePassword("wm.is.admin.test"));
        // The handle is already gone, so the second remove returns false.
        assertFalse(reopened.removePassword("wm.is.admin.test"));
        assertNull(OutboundPasswordStore.open(dir).retrievePassword("wm.is.admin.test"));
    }
}
