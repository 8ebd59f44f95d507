/*
 * Checks that log lines and exception texts are built from message bundles by number, written to
 * the server log with their codes, and that debug output is dropped at Info level. It also checks
 * how the exceptions format arguments and unwrap a wrapped cause.
 */
package com.zallador.is.metadata.util;

import com.wm.app.b2b.server.TestServer;
import com.zallador.is.metadata.lang.APException;
import com.zallador.is.metadata.library.NoStoreException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.*;

class APLogTest {

    @AfterEach
    void stop() {
        TestServer.stop();
    }

    @Test
    void logLinesAndExceptionTextsComeFromTheBundles() throws Exception {
        File home = TestServer.start();
        APLog.info(50);
        APLog.error(1, "disk full");
        // At level Info a debug line must not reach the log.
        APLog.debug("hidden at level Info");
        String log = Files.readString(new File(home, "logs/server.log").toPath());
        assertTrue(log.contains("138.50 Asset Publisher package initializing"), log);
        assertTrue(log.contains("[E] 138.1 ERROR: disk full"), log);
        assertFalse(log.contains("hidden at level Info"));

        assertEquals("No connection to metadata store", new NoStoreException().getMessage());
        // The message id's bundle text is filled with both arguments, giving "(7) failed".
        assertEquals("(7) failed", new APException(APLog.EXC_MESSAGEIID, new Object[] {"7", "failed"}).getMessage());
        Throwable root = new IllegalStateException("root");
        // getCause must return the inner root, not the RuntimeException that wraps it.
        assertSame(root, new APException(new RuntimeException(root)).getCause());
    }
}
