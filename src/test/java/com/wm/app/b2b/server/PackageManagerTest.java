/*
 * Tests that a Java service compiled into a temporary server home is loaded and can be invoked,
 * and that the loader skips nodes and classes it cannot serve. Each test builds a home with
 * TestServer and starts the server on it. The shared stop clears the invoking user and then shuts
 * the server down. The ECHO source copies input "a" to "echoed", reports the current user's name,
 * fails on demand, and has an outer method that calls echo through Service.doInvoke.
 */
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.invoke.InvokeManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.util.coder.XMLCoder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class PackageManagerTest {

    static final String ECHO = "package demo;\n"
            + "import com.wm.data.*;\nimport com.wm.app.b2b.server.*;\n"
            + "public class util {\n"
            + "  public static void echo(IData p) throws ServiceException {\n"
            + "    IDataCursor c = p.getCursor();\n"
            + "    if (\"yes\".equals(IDataUtil.getString(c, \"fail\"))) throw new ServiceException(\"asked to fail\");\n"
            + "    User u = InvokeState.getCurrentUser();\n"
            + "    IDataUtil.put(c, \"user\", u == null ? null : u.getName());\n"
            + "    IDataUtil.put(c, \"echoed\", IDataUtil.getString(c, \"a\"));\n"
            + "  }\n"
            + "  public static void outer(IData p) throws Exception {\n"
            + "    IData out = Service.doInvoke(\"demo.util\", \"echo\", p);\n"
            + "    IDataUtil.put(p.getCursor(), \"outer\", IDataUtil.getString(out.getCursor(), \"echoed\"));\n"
            + "  }\n"
            + "}\n";

    @AfterEach
    void stop() {
        // The first test sets the current user, so it is cleared here to keep it from reaching
        // later tests.
        InvokeState.setCurrentUser(null);
        TestServer.stop();
    }

    @Test
    void runsAPackagesJavaService() throws Exception {
        File home = TestServer.newHome();
        TestServer.addJavaServices(home, "Demo", "demo.util", ECHO, "echo", "outer");
        TestServer.start(home);
        // echo reads this user through InvokeState and returns its name, which is checked below as
        // "user".
        InvokeState.setCurrentUser(UserManager.getUser("Administrator"));

        IData out = InvokeManager.getDefault().invoke(NSName.create("demo.util:echo"),
                IDataFactory.create(new Object[][] {{"a", "1"}}));
        IDataCursor c = out.getCursor();
        assertEquals("1", IDataUtil.getString(c, "echoed"));
        assertEquals("Administrator", IDataUtil.getString(c, "user"));

        // outer invokes echo on the same pipeline, so "a"=2 comes back as "echoed" and is copied
        // into "outer".
        out = Service.doInvoke("demo.util", "outer", IDataFactory.create(new Object[][] {{"a", "2"}}));
        assertEquals("2", IDataUtil.getString(out.getCursor(), "outer"));

        assertThrows(UnknownServiceException.class,
                () -> InvokeManager.getDefault().invoke(NSName.create("demo.util:missing"), IDataFactory.create()));
        // With "fail"="yes", echo throws before writing to the pipeline, and its message reaches
        // the caller unchanged.
        ServiceException e = assertThrows(ServiceException.class, () -> InvokeManager.getDefault()
                .invoke(NSName.create("demo.util:echo"), IDataFactory.create(new Object[][] {{"fail", "yes"}})));
        assertEquals("asked to fail", e.getMessage());
    }

    @Test
    void loaderNamesNodesAndSkipsWhatItCannotServe() throws Exception {
        // assertSame holds because equal names give one shared NSName: the path parts before the
        // last form the dotted folder, and the last part follows the colon.
        assertSame(NSName.create("a.b:c"), PackageManager.nameOf(Path.of("a", "b", "c")));
        // A one-part path has no folder, so the full name is just "a".
        assertEquals("a", PackageManager.nameOf(Path.of("a")).getFullName());

        File home = TestServer.newHome();
        TestServer.addJavaServices(home, "Demo", "demo.util", ECHO, "echo", "gone");
        new XMLCoder().writeToFile(new File(home, "packages/Demo/ns/demo/odd/node.ndf"),
                IDataFactory.create(new Object[][] {{"node_type", "mystery"}}));
        Files.delete(new File(home, "packages/Demo/code/classes/demo/util.class").toPath());
        // Text that is not class bytes replaces the compiled class, so the echo service is
        // expected to be absent.
        Files.writeString(new File(home, "packages/Demo/code/classes/demo/util.class").toPath(), "broken");
        TestServer.start(home);

        assertFalse(Namespace.current().nodeExists(NSName.create("demo:odd")));
        assertNull(Namespace.getService(NSName.create("demo.util:echo")));
        // This setup, an unknown node type plus an unloadable class, is expected to give exactly
        // two package warnings.
        assertEquals(2, PackageManager.getPackage("Demo").getState().getWarnings().size());
        // Reads the third line of users.cnf and compares the value after '=' with "enabled".
        assertEquals("enabled", Files.readAllLines(new File(home, "config/users.cnf").toPath()).get(2).split("=")[1]);
    }
}
