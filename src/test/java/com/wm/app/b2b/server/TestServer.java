package com.wm.app.b2b.server;

import com.wm.data.IDataFactory;
import com.wm.util.SortedPropertiesWriter;
import com.wm.util.coder.XMLCoder;

import javax.tools.ToolProvider;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Properties;

/**
 * Starts the server through its own start on a home of the test, and stops it.
 */
public class TestServer {

    public static File newHome() throws IOException {
        return Files.createTempDirectory("is-home").toFile();
    }

    /**
     * Starts the server on the home. Before its first start the home gets server.cnf with a free
     * primary port on 127.0.0.1 and the properties ("key=value"), and the start a free diagnostic
     * port, which the server keeps in server.cnf for the next starts.
     */
    public static File start(File home, String... properties) throws Exception {
        File cnf = new File(home, "config/server.cnf");
        String diag = null;
        if (!cnf.exists()) {
            ServerConfiguration.saveDefault(home.getPath());
            Properties props = new Properties();
            try (FileInputStream in = new FileInputStream(cnf)) {
                props.load(in);
            }
            props.setProperty("watt.server.port", String.valueOf(freePort()));
            props.setProperty("watt.server.inetaddress", "127.0.0.1");
            for (String p : properties) {
                props.setProperty(p.substring(0, p.indexOf('=')), p.substring(p.indexOf('=') + 1));
            }
            try (FileOutputStream out = new FileOutputStream(cnf)) {
                new SortedPropertiesWriter(props).store(out, Server.CONFIG_HEADER);
            }
            diag = String.valueOf(freePort());
        }
        Main.start(home.getPath(), diag);
        return home;
    }

    public static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    public static File start() throws Exception {
        return start(newHome());
    }

    public static void stop() {
        Main.shutdown();
    }

    /**
     * Adds a package to a home: the class folder.name compiled from source into code/classes,
     * and a Java service node for each of services.
     */
    public static void addJavaServices(File home, String pkg, String folder, String source, String... services)
            throws IOException {
        File pkgDir = new File(home, "packages/" + pkg);
        File src = new File(pkgDir, "code/source/" + folder.replace('.', '/') + ".java");
        src.getParentFile().mkdirs();
        Files.writeString(src.toPath(), source);
        File classes = new File(pkgDir, "code/classes");
        classes.mkdirs();
        int rc = ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.getPath(),
                "-cp", System.getProperty("java.class.path"), src.getPath());
        if (rc != 0) {
            throw new IOException("cannot compile " + src);
        }
        for (String svc : services) {
            File ndf = new File(pkgDir, "ns/" + folder.replace('.', '/') + "/" + svc + "/node.ndf");
            new XMLCoder().writeToFile(ndf, IDataFactory.create(new Object[][] {{"node_type", "service"}, {"svc_type", "java"}}));
        }
    }
}
