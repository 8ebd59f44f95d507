package com.wm.app.b2b.server;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Starts the server through its own start on a home of the test, and stops it.
 */
public class TestServer {

    public static File newHome() throws IOException {
        return Files.createTempDirectory("is-home").toFile();
    }

    public static File start(File home) throws Exception {
        Main.start(home.getPath(), null);
        return home;
    }

    public static File start() throws Exception {
        return start(newHome());
    }

    public static void stop() {
        Main.shutdown();
    }
}
