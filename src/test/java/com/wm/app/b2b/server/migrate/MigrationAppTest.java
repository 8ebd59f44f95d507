/*
 * Runs the migration program between two installations laid out in a temp folder: an old server in
 * src, and a new install root whose default instance is dest. Each test writes the files a step
 * reads and sets its answers, then calls MigrationApp.main through run or runOn with console input
 * fed to System.in. It collects System.out as text and checks the messages and the files the
 * program left. Answers come from answers.xml; a part missing there is asked on the console, and
 * the answers given are written back, so a second run asks nothing.
 */
package com.wm.app.b2b.server.migrate;

import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.app.b2b.server.TestServer;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.util.FileUtil;
import com.wm.util.Values;
import com.wm.util.coder.IDataXMLCoder;
import com.wm.util.coder.XMLCoder;
import org.apache.derby.jdbc.EmbeddedDriver;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Properties;
import javax.xml.parsers.DocumentBuilderFactory;

import static org.junit.jupiter.api.Assertions.*;

class MigrationAppTest {

    /**
     * Old server folder, the source of every run but the over-install.
     */
    File src;
    /**
     * New install root, holding bin/migrate templates, instances and its own packages.
     */
    File root;
    /**
     * Instance migrated into; the instance test points it at a new instance.
     */
    File dest;
    /**
     * Answers file that answer writes and the program reads and updates.
     */
    File answers;

    /** An old server (version 7.1) and a new installation whose default instance exists. */
    @BeforeEach
    void installations() throws Exception {
        // A new temp folder for each test, so no run sees another test's files.
        File tmp = Files.createTempDirectory("migrate").toFile();
        src = new File(tmp, "old");
        root = new File(tmp, "new/IntegrationServer");
        dest = new File(root, "instances/default");
        answers = new File(tmp, "answers.xml");
        write(src, "version.txt", "7.1\n");
        // Old settings that merge with the new ones: the compile command, a list ending b;c;, and
        // a Xerces flag that the Xerces test moves into descriptors.
        write(src, "config/server.cnf", "watt.server.compile=javac -g\nwatt.server.extendedSettingsList=b;c;\n"
                + "watt.server.wsdl.validateWSDLSchemaUsingXerces=false\n");
        write(src, "config/other.cnf", "other");
        write(src, "config/Caching/ZallaDor-IS-Core.xml", "<ehcache><cache name=\"Old\"/></ehcache>");
        // Each manifest holds its package's name, so a copied package shows where it came from.
        for (String pkg : new String[] {"Pkg1", "Pkg2", "WmFoo", "WmRoot", "WmPublic", "WmBar"}) {
            write(src, "packages/" + pkg + "/manifest.v3", pkg);
        }
        write(root, "version.txt", "10.15");
        write(root, "packages/WmFoo/manifest.v3", "repo");
        write(root, "bin/migrate/ZallaDor-IS-Core.xml",
                "<ehcache><cache name=\"Other\"/><cache name=\"OAuthTokens\" maxEntries=\"10\"/></ehcache>");
        // Lists WmRoot, Pkg1 and WmPublic as layered products; only those present in both
        // installations are asked about.
        new IDataXMLCoder().writeToFile(new File(root, "bin/migrate/layered-products.cnf"), data("layeredProducts",
                data("WmRoot", "Root", "Pkg1", "One", "WmPublic", "Public")));
        // create and update targets that only make folders and echo files, so the instance test
        // can read the license file and package list they were given.
        write(root, "instances/is_instance.xml", "<project>\n"
                + "<target name=\"create\"><mkdir dir=\"${instances.dir}/${instance.name}/packages\"/>"
                + "<mkdir dir=\"${platform.installDir}/profiles/IS_${instance.name}\"/>"
                + "<echo file=\"${instances.dir}/${instance.name}/created\" message=\"${license.file}\"/></target>\n"
                + "<target name=\"update\"><echo file=\"${instances.dir}/${instance.name}/updated\" message=\"${package.list}\"/></target>\n"
                + "</project>\n");
        // The new instance's settings, which the configuration test merges with the old ones.
        write(dest, "config/server.cnf", "watt.server.extendedSettingsList=a;b;\nwatt.server.compile=javac\n"
                + "watt.core.schema.validateIncomingXSDUsingXerces=true\nwatt.server.wsdl.validateWSDLSchemaUsingXerces=true\n");
        write(dest, "config/Caching/ZallaDor-IS-Core.xml", "<ehcache><cache name=\"New\"/></ehcache>");
        write(dest, "packages/WmRoot/manifest.v3", "");
        write(dest, "packages/WmPublic/manifest.v3", "");
        // The default instance has both its folder and its profile, as an existing instance does.
        new File(root, "../profiles/IS_default").mkdirs();
        // Starts every test with answers that migrate nothing.
        answer();
    }

    @Test
    void packagesAllIndividualNoneAndOverInstall() throws Exception {
        // Individual migrates only the listed Pkg2 and leaves Pkg1 behind.
        answer("Packages", data("migratePackages", "Individual", "packages", data("Pkg2", "Pkg2")));
        run("");
        assertTrue(new File(dest, "packages/Pkg2/manifest.v3").isFile());
        assertFalse(new File(dest, "packages/Pkg1").exists());

        answer();
        run("");
        assertFalse(new File(dest, "packages/Pkg1").exists());

        // All copies every old package, Pkg1 with its old manifest, and prints an OK line for each
        // one.
        answer("Packages", data("migratePackages", "All"));
        String out = run("");
        assertEquals("Pkg1", Files.readString(new File(dest, "packages/Pkg1/manifest.v3").toPath()));
        assertTrue(out.contains("OK    Packages: WmBar: Package WmBar migrated"), out);

        FileUtil.rmDir(new File(dest, "packages/Pkg1"), true);
        // With src and dest the same folder the run is an over-install, and packages are skipped
        // even though Pkg1 is missing.
        out = runOn(dest, "");
        assertTrue(out.contains("Packages are not migrated on an over-install"), out);
        assertFalse(new File(dest, "packages/Pkg1").exists());
    }

    @Test
    void configFilesAndServerSettings() throws Exception {
        // Individual: no to the cache file, yes to other.cnf and server.cnf; then each setting
        answer("Configuration", null);
        // After Choose, each setting is asked in turn: never, false, an empty line for the default
        // true, t for true and q for quiesce, following the prefix rule checked in the prompt
        // test.
        String out = run("i\nno\nyes\ny\nChoose\nnever\nfalse\n\nt\nq\n");
        assertTrue(out.contains("config/other.cnf"), out);
        assertEquals("other", Files.readString(new File(dest, "config/other.cnf").toPath()));
        assertTrue(Files.readString(new File(dest, "config/Caching/ZallaDor-IS-Core.xml").toPath()).contains("New"));
        Properties cnf = cnf(dest);
        // The old compile command wins; the lists merge a;b; with b;c; into a;b;c;, in order and
        // without a second b.
        assertEquals("javac -g", cnf.getProperty("watt.server.compile"));
        assertEquals("a;b;c;", cnf.getProperty("watt.server.extendedSettingsList"));
        assertEquals("never", cnf.getProperty("watt.server.http.listRequestVars"));
        assertEquals("false", cnf.getProperty("watt.server.threadKill.timeout.enabled"));
        assertEquals("true", cnf.getProperty("watt.server.http.useAcceptHeader"));
        assertEquals("true", cnf.getProperty("watt.server.xml.xmlNodeToDocument.keepDuplicates"));
        assertEquals("quiesce", cnf.getProperty("watt.server.cluster.action.errorOnStartup"));

        // the answers of that run, reloaded, ask nothing; All with Existing takes the old defaults
        out = run("");
        assertTrue(out.contains("These configuration files will be migrated:\nconfig/other.cnf\nconfig/server.cnf\n")
                && !out.contains("Migrate the configuration files?"), out);
        // Individual with an empty list migrates no configuration file.
        answer("Configuration", data("migrateConfigs", "Individual", "configs", data()));
        run("");
        answer("Configuration", null);
        run("All\nExisting\n");
        // listRequestVars becomes always, and the old cache file replaces the new one.
        assertEquals("always", cnf(dest).getProperty("watt.server.http.listRequestVars"));
        assertTrue(Files.readString(new File(dest, "config/Caching/ZallaDor-IS-Core.xml").toPath()).contains("Old"));
    }

    @Test
    void xercesSettingMovesToWebServiceDescriptors() throws Exception {
        // Three web service descriptors and one service under WmPublic in dest.
        File d1 = ndf("ws/d1", "node_type", "webServiceDescriptor", "validateSOAPResponse", "true", "x", "y");
        File d2 = ndf("ws/d2", "node_type", "webServiceDescriptor", "x", "y");
        File d3 = ndf("ws/d3", "node_type", "webServiceDescriptor", "validateSchemaUsingXerces", Boolean.TRUE);
        File svc = ndf("ws/s", "node_type", "service");
        // From 7.1, the old false Xerces flag is added to each descriptor lacking it: after
        // validateSOAPResponse in d1 and at the end in d2. d3 keeps its own true and the service
        // is untouched.
        run("");
        Values v1 = new XMLCoder().readFromFile(d1);
        assertEquals("[node_type, validateSOAPResponse, validateSchemaUsingXerces, x]", keys(v1));
        assertEquals(Boolean.FALSE, v1.get("validateSchemaUsingXerces"));
        assertEquals("[node_type, x, validateSchemaUsingXerces]", keys(new XMLCoder().readFromFile(d2)));
        assertEquals(Boolean.TRUE, new XMLCoder().readFromFile(d3).get("validateSchemaUsingXerces"));
        assertNull(new XMLCoder().readFromFile(svc).get("validateSchemaUsingXerces"));
        assertEquals("true", cnf(dest).getProperty("watt.core.schema.validateIncomingXSDUsingXerces"));

        // From 9.12 the step instead removes both Xerces keys from the new server.cnf.
        write(src, "version.txt", "9.12");
        String out = run("");
        assertNull(cnf(dest).getProperty("watt.core.schema.validateIncomingXSDUsingXerces"));
        assertNull(cnf(dest).getProperty("watt.server.wsdl.validateWSDLSchemaUsingXerces"));
        assertTrue(out.contains("OK    XercesValidation: Xerces schema validation setting: Successfully migrated"), out);
    }

    @Test
    void cacheManagerGetsTheOAuthCachesOnce() throws Exception {
        File cache = new File(dest, "config/Caching/ZallaDor-IS-Core.xml");
        // diskStorePath holds an escaped &, <, > and quotes, to show that the rewritten file still
        // escapes them.
        write(dest, "config/Caching/ZallaDor-IS-Core.xml", "<ehcache><cache name=\"New\" diskStorePath=\"a &amp; &lt;b&gt; &quot;c&quot;\"/></ehcache>");
        // The OAuthTokens cache comes from the template with its attributes; Other, also in the
        // template, is not taken.
        run("");
        String migrated = Files.readString(cache.toPath());
        Element c = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(cache).getElementsByTagName("cache").item(0);
        assertEquals("a & <b> \"c\"", c.getAttribute("diskStorePath"));
        assertTrue(migrated.contains("name=\"New\""), migrated);
        assertTrue(migrated.contains("name=\"OAuthTokens\""), migrated);
        assertTrue(migrated.contains("maxEntries=\"10\""), migrated);
        assertFalse(migrated.contains("Other"), migrated);
        // A second run leaves the file unchanged, so OAuthTokens is not added twice.
        run("");
        assertEquals(migrated, Files.readString(cache.toPath()));
    }

    @Test
    void instanceIsCreatedAndUpdatedOrRefused() throws Exception {
        File license = new File(dest, "config/licenseKey.xml");
        write(license.getParentFile(), license.getName(), "key");
        // is2 has no folder yet, so the run creates it through the create target and then runs
        // update.
        dest = new File(root, "instances/is2");
        run("");
        assertTrue(new File(root, "../profiles/IS_is2").isDirectory());
        // The create target received the license file of the default instance, and update received
        // WmFoo, the install root's package.
        assertEquals(license.getPath(), Files.readString(new File(dest, "created").toPath()));
        assertEquals("WmFoo", Files.readString(new File(dest, "updated").toPath()));

        // the profile without its instance folder is an error that ends the program
        FileUtil.rmDir(dest, true);
        // Runs in its own JVM so the program's exit status, expected to be 1, can be read.
        ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                System.getProperty("java.class.path"), MigrationApp.class.getName(), "-srcDir", src.getPath(),
                "-destDir", dest.getPath(), "-answers", answers.getPath());
        pb.redirectErrorStream(true).redirectInput(ProcessBuilder.Redirect.PIPE);
        Process p = pb.start();
        // Closing the child's stdin makes any prompt see end of input rather than wait.
        p.getOutputStream().close();
        // All output is read before waitFor, so the child cannot stall on a full pipe.
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(1, p.waitFor(), out);
        assertTrue(out.contains("Instance is2 is partly there"), out);
    }

    @Test
    void scheduledTasksForAllServersRunOnAnyOneServer() throws Exception {
        new File(dest, "config/server.cnf").delete();
        TestServer.start(dest);
        try (Connection c = JDBCConnectionManager.getConnPool("ISInternal").getConnection(1000);
                PreparedStatement s = c.prepareStatement("INSERT INTO IS_USER_TASKS (UUID, TARGET, UUIDREF, NEXTRUN) VALUES (?, ?, ?, ?)")) {
            // t1 targets $all with t1n as its per-node row pointing back to it, t2 targets $any
            // and t3 one node.
            for (String[] task : new String[][] {{"t1", "$all", null}, {"t1n", "node1", "t1"}, {"t2", "$any", null}, {"t3", "node2", null}}) {
                s.setString(1, task[0]);
                s.setString(2, task[1]);
                s.setString(3, task[2]);
                s.setTimestamp(4, new Timestamp(0));
                s.executeUpdate();
            }
        } finally {
            TestServer.stop();
        }
        // the stop shut Derby down in this JVM, which the tool's own JVM finds loaded
        new EmbeddedDriver();
        System.clearProperty("derby.system.home");
        // On a cluster-aware old server the tasks stay as they are.
        write(src, "config/server.cnf", "watt.server.cluster.aware=True\n");
        run("");
        assertEquals("t1=$all t1n=node1 t2=$any t3=node2 ", tasks());
        // Otherwise each $all task becomes $any and its per-node rows go: t1 turns to $any and t1n
        // is deleted.
        write(src, "config/server.cnf", "watt.server.cluster.aware=false\n");
        String out = run("");
        assertTrue(out.contains("1 scheduled tasks that ran on all servers now run on any one server"), out);
        assertEquals("t1=$any t2=$any t3=node2 ", tasks());
    }

    @Test
    void scheduledTasksOfAnInstanceWhoseServerNeverStartedAreNoError() throws Exception {
        // its internal database is set up, but no server made the task table in it
        File fn = new File(dest, "config/jdbc/function/ISInternal.xml");
        fn.getParentFile().mkdirs();
        // ISInternal points to pool Internal, which points to driver Derby, with a URL that
        // creates an empty database under dest/db/embedded.
        new IDataXMLCoder().writeToFile(fn, data("alias", "ISInternal", "connPoolAlias", "Internal"));
        new File(dest, "config/jdbc/pool").mkdirs();
        new IDataXMLCoder().writeToFile(new File(dest, "config/jdbc/pool/Internal.xml"), data("alias", "Internal",
                "dbURL", "jdbc:derby:" + new File(dest, "db/embedded").getAbsolutePath() + ";create=true", "driverAlias", "Derby"));
        new File(dest, "config/jdbc/driver").mkdirs();
        new IDataXMLCoder().writeToFile(new File(dest, "config/jdbc/driver/Derby.xml"),
                data("alias", "Derby", "driverClass", EmbeddedDriver.class.getName()));
        String out = run("");
        assertFalse(out.contains("ERROR ScheduledTasks"), out);
        // down, as a server's stop leaves it, so that a later start boots it on its own home
        assertThrows(SQLException.class, () -> DriverManager.getConnection("jdbc:derby:;shutdown=true"));
    }

    /**
     * Lists UUID=TARGET pairs sorted by UUID, each followed by a space, for example t1=$any
     * t2=$any t3=node2 .
     */
    static String tasks() throws Exception {
        StringBuilder tasks = new StringBuilder();
        try (Connection c = DriverManager.getConnection("jdbc:derby:embedded")) {
            ResultSet rs = c.createStatement().executeQuery("SELECT UUID, TARGET FROM IS_USER_TASKS ORDER BY UUID");
            while (rs.next()) {
                tasks.append(rs.getString(1)).append('=').append(rs.getString(2)).append(' ');
            }
        }
        return tasks.toString();
    }

    @Test
    void layeredProductsAskedForThoseInBothInstallations() throws Exception {
        answer("LayeredProducts", null);
        // Answers no for WmRoot and yes for WmPublic, in the order asked; Pkg1 is not asked
        // because dest does not have it.
        String out = run("no\nyes\n");
        assertTrue(out.contains("Migrate WmRoot?") && out.contains("Migrate WmPublic?") && !out.contains("Pkg1?"), out);
        // The answers were saved as strings, so the next run only reports them.
        Values given = new IDataXMLCoder().readFromFile(answers).getValues("LayeredProducts");
        assertEquals("false", given.getString("WmRoot"));
        assertEquals("true", given.getString("WmPublic"));
        assertNull(given.get("Pkg1"));
        out = run("");
        assertFalse(out.contains("Migrate WmRoot?"), out);
        assertTrue(out.contains("Layered products to migrate:\nWmPublic\nLayered products not migrated:\nWmRoot"), out);
    }

    @Test
    void packageMigratorMainPrintsTheExceptionPackages() throws Exception {
        File f = new File(src, "packagesExceptions.cnf");
        // The file lists WmRoot and WmPublic under packages; main prints them after a fixed label.
        new IDataXMLCoder().writeToFile(f, data("packages", new String[] {"WmRoot", "WmPublic"}));
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            PackageMigrator.main(new String[] {f.getPath()});
        } finally {
            System.setOut(out);
        }
        assertEquals("*** Packages... [WmRoot, WmPublic]", buf.toString().trim());
    }

    @Test
    void versionIsReadFromTheInstallationRoot() throws Exception {
        MigratorAppDataProviderImpl provider = new MigratorAppDataProviderImpl();
        // dest has no version.txt of its own; 10.15 comes from the install root above
        // instances/default.
        assertEquals("10.15", provider.getVersion(dest.getPath()));
        assertTrue(provider.isValidProductSrcDir(dest.getPath()));
        assertEquals("7.1", provider.getVersion(src.getPath()));
        // Without version.txt, src has no version and the run throws a MigrationException instead
        // of migrating.
        new File(src, "version.txt").delete();
        assertNull(provider.getVersion(src.getPath()));
        MigrationException e = assertThrows(MigrationException.class, () -> run(""));
        assertTrue(e.getMessage().contains("no installation"), e.getMessage());
    }

    @Test
    void promptsTakeAUniquePrefixOrTheDefault() throws Exception {
        InputStream in = System.in;
        PrintStream out = System.out;
        // Prompt text is discarded; only the returned choices matter.
        System.setOut(new PrintStream(new ByteArrayOutputStream(), true));
        try {
            // a is a prefix of two choices and maybe of none, so neither is taken; AS, matched
            // without regard to case, picks asNeeded.
            System.setIn(new ByteArrayInputStream("a\nmaybe\nAS\n".getBytes()));
            assertEquals("asNeeded", MigrationUtil.promptForPropertySetting("p", true,
                    new String[] {"always", "asNeeded", "never"}, "always", "asNeeded"));
            // An empty line takes New, NO gives false, and the last prompt finds no input left and
            // returns All.
            System.setIn(new ByteArrayInputStream("\nNO\n".getBytes()));
            assertEquals("New", MigrationUtil.promptForNewOrExistingOrChoose("?"));
            assertFalse(MigrationUtil.promptForYesOrNo("?"));
            assertEquals("All", MigrationUtil.promptForAllOrNoneOrIndividual("?"));
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
    }

    /** Runs the program from src to dest with that console input and the answers file. */
    String run(String input) throws Exception {
        return runOn(src, input);
    }

    /**
     * System.in and System.out are swapped for the run and restored in finally, so a failing run
     * cannot leave the console redirected.
     */
    String runOn(File from, String input) throws Exception {
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setIn(new ByteArrayInputStream(input.getBytes()));
        System.setOut(new PrintStream(buf, true));
        try {
            MigrationApp.main(new String[] {"-srcDir", from.getPath(), "-destDir", dest.getPath(), "-answers", answers.getPath()});
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        return buf.toString();
    }

    /** An answers file: no config files, no packages, no layered products, but for these parts (asked when null). */
    void answer(Object... parts) throws Exception {
        // Baseline answers: no configuration files, no packages, no layered products.
        Values all = Values.use(data("Configuration", data("migrateConfigs", "None"), "Packages",
                data("migratePackages", "None"), "LayeredProducts", data()));
        for (int i = 0; i < parts.length; i += 2) {
            // A null part is removed so that the program asks it on the console.
            if (parts[i + 1] == null) {
                all.remove((String) parts[i]);
            } else {
                all.put((String) parts[i], parts[i + 1]);
            }
        }
        new IDataXMLCoder().writeToFile(answers, all);
    }

    File ndf(String path, Object... pairs) throws Exception {
        // Nodes go under dest's WmPublic namespace, where the Xerces step looks for descriptors.
        File f = new File(dest, "packages/WmPublic/ns/" + path + "/node.ndf");
        new XMLCoder().writeToFile(f, data(pairs));
        return f;
    }

    static IData data(Object... pairs) {
        // Halving rounds down, so with an odd count the last key is dropped.
        Object[][] kv = new Object[pairs.length / 2][];
        for (int i = 0; i < kv.length; i++) {
            kv[i] = new Object[] {pairs[2 * i], pairs[2 * i + 1]};
        }
        return IDataFactory.create(kv);
    }

    static String keys(Values v) {
        // Keys in stored order, which shows where the Xerces step inserted its key.
        return java.util.Collections.list(v.keys()).toString();
    }

    static Properties cnf(File isDir) throws Exception {
        return MigrationUtil.loadWattProperties(new File(isDir, "config/server.cnf"));
    }

    static void write(File dir, String name, String text) throws Exception {
        File f = new File(dir, name);
        // Parent folders are made first, so any nested path can be written in one call.
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), text);
    }
}
