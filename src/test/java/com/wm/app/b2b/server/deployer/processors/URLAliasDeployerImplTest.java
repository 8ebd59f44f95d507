/*
 * Tests the URL alias deployer in its three steps, each on a test server with its own throwaway
 * home. Extract reads a home's server-level and package urlalias.cnf files into one component per
 * alias, plus an archive. Deploy writes archived aliases into a running target server and reports
 * on each one. assetExists and deleteAsset then act on that running server. Each test shares one
 * deployer and one message list across these steps, and checks results in the report messages, the
 * config files and the server's services.
 */
package com.wm.app.b2b.server.deployer.processors;

import com.webmethods.deployer.common.acdl.AcdlReportMessage;
import com.webmethods.deployer.common.acdl.AcdlReportMessage.MessageType;
import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.TestServer;
import com.wm.app.b2b.server.URLAliasAdmin;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.ComponentConfigFactory;
import com.wm.app.b2b.server.deployer.config.CompositeConfig;
import com.wm.app.b2b.server.deployer.repository.FileHandler;
import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.util.Config;
import com.wm.util.Values;
import com.wm.util.coder.XMLCoder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class URLAliasDeployerImplTest {

    /**
     * A service path that is used both as an alias target and as a path requested directly over
     * HTTP; its responseCode input sets the status that get() sees, e.g. 202.
     */
    static final String CODE = "invoke/pub.flow/setResponseCode";

    final URLAliasDeployerImpl deployer = new URLAliasDeployerImpl();
    /**
     * Every deployer call appends its report messages here, so tests clear it between phases and
     * read entries by index.
     */
    final List<AcdlReportMessage> messages = new ArrayList<>();

    /**
     * Tests start a server on a home of their own; it is stopped after each test, also when an
     * assertion has failed.
     */
    @AfterEach
    void stop() {
        TestServer.stop();
    }

    /** A home with package Demo and the aliases given as alias, path pairs. */
    static File home(Object[][] serverAliases, Object[][] demoAliases) throws IOException {
        // Package Demo's config folder is always created; a null array skips writing that
        // urlalias.cnf, whose content is a plain alias-to-path map.
        File home = TestServer.newHome();
        new File(home, "packages/Demo/config").mkdirs();
        if (serverAliases != null) {
            new XMLCoder().writeToFile(new File(home, "config/urlalias.cnf"), new Values(serverAliases));
        }
        if (demoAliases != null) {
            new XMLCoder().writeToFile(new File(home, "packages/Demo/config/urlalias.cnf"), new Values(demoAliases));
        }
        return home;
    }

    /**
     * Input for the addAlias and updateAlias services: association "0" with no package gives a
     * server-level alias, "1" with a package ties it to that package.
     */
    static IData alias(String alias, String path, String association, String pkg) {
        return new Values(new Object[][] {{"alias", alias}, {"urlPath", path}, {"association", association}, {"package", pkg}});
    }

    /**
     * Returns only the HTTP status, on the port the running server reads from watt.server.port.
     */
    static int get(String path) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + Config.getProperty("watt.server.port") + path).openConnection();
        return c.getResponseCode();
    }

    /**
     * Reads the aliases of the home `from` and writes one data entry per alias into the archive
     * folder.
     */
    List<ComponentConfig> extract(File from, File archive) throws DeployerException {
        return deployer.extract(new FileHandler(archive, new Resources(from, false)), messages);
    }

    @Test
    void extractWritesOneComponentPerAliasWithPackageReferenceAndSummary() throws Exception {
        File home = home(null, null);
        TestServer.start(home);
        Service.doInvoke("wm.server.httpUrlAlias", "addAlias", alias("s1", CODE, "0", null));
        Service.doInvoke("wm.server.httpUrlAlias", "addAlias", alias("s2", "invoke/a/b", "0", null));
        Service.doInvoke("wm.server.httpUrlAlias", "addAlias", alias("d1", "invoke/c/d", "1", "Demo"));
        // The server is stopped before extracting, so extract reads the files that addAlias
        // persisted, as the next assertion checks.
        TestServer.stop();
        assertEquals("invoke/a/b", new XMLCoder().readFromFile(new File(home, "config/urlalias.cnf")).get("s2"));

        File archive = TestServer.newHome();
        List<ComponentConfig> comps = extract(home, archive);
        // Names are "URLAlias:" plus the alias, and they come back sorted, so d1 from package Demo
        // comes first.
        assertEquals(List.of("URLAlias:d1", "URLAlias:s1", "URLAlias:s2"), comps.stream().map(ComponentConfig::getName).toList());
        assertEquals("d1", comps.get(0).getDisplayName());
        // Only a package alias gets a design reference to its ISPackage; server-level aliases have
        // none.
        assertEquals(List.of(new ComponentConfig.Reference("Demo", "ISPackage:Demo", "Demo", "design")), comps.get(0).getReferences());
        assertTrue(comps.get(1).getReferences().isEmpty());
        FileHandler archived = new FileHandler(archive, null);
        Values d1 = archived.readData("urlaliases", "URLAlias:d1");
        assertEquals("invoke/c/d", d1.get("urlPath"));
        assertEquals("Demo", d1.get("package"));
        assertEquals("1", d1.get("association"));
        Values s1 = archived.readData("urlaliases", "URLAlias:s1");
        assertEquals(CODE, s1.get("urlPath"));
        assertNull(s1.get("package"));
        assertEquals("0", s1.get("association"));
        // Extract reports a single summary message, not one message per alias.
        assertEquals(1, messages.size());
        assertEquals("Extracted 3, failed 0", messages.get(0).getMessage());
    }

    @Test
    void deployCreatesAndUpdatesAliasesThatAnswerOverHttpThenDeleteAndExist() throws Exception {
        File archive = TestServer.newHome();
        List<ComponentConfig> comps = new ArrayList<>(extract(
                home(new Object[][] {{"s1", CODE}, {"s2", "invoke/a/b"}}, new Object[][] {{"d1", "invoke/c/d"}}), archive));
        // ghost has no entry in the archive, so it is the one failing component.
        ComponentConfig ghost = ComponentConfigFactory.createComponentConfig("URLAlias:ghost", "isurlalias");
        comps.add(ghost);
        // The target already has s2 with another path, so deploy reports s2 as updated rather than
        // added.
        File target = home(new Object[][] {{"s2", "old/path"}}, null);
        TestServer.start(target);
        messages.clear();

        deployer.deploy(new CompositeConfig(comps), new FileHandler(archive, Server.getResources()), messages);
        // One message per component in name order, then the ghost's error, then the summary as the
        // fifth message.
        assertEquals(List.of("URL alias d1 added", "URL alias s1 added", "URL alias s2 updated"),
                messages.subList(0, 3).stream().map(AcdlReportMessage::getMessage).toList());
        assertEquals(MessageType.ERROR, messages.get(3).getType());
        assertEquals("URLAlias:ghost", messages.get(3).getName());
        assertEquals("Deployed 3, failed 1", messages.get(4).getMessage());
        assertEquals("invoke/a/b", URLAliasAdmin.getPath("s2"));
        IData[] list = IDataUtil.getIDataArray(Service.doInvoke("wm.server.httpUrlAlias", "listAlias", new Values()).getCursor(), "aliasList");
        // listAlias reports server-level aliases under package WmRoot.
        assertEquals("WmRoot", IDataUtil.getString(list[1].getCursor(), "package"));
        assertEquals("d1", IDataUtil.getString(list[0].getCursor(), "alias"));
        assertEquals("Demo", IDataUtil.getString(list[0].getCursor(), "package"));
        assertEquals("invoke/c/d", new XMLCoder().readFromFile(new File(target, "packages/Demo/config/urlalias.cnf")).get("d1"));
        // Both the plain service path and alias s1 reach setResponseCode, so each answers 202.
        assertEquals(202, get("/" + CODE + "?responseCode=202"));
        assertEquals(202, get("/s1?responseCode=202"));

        assertTrue(deployer.assetExists("s1"));
        assertFalse(deployer.assetExists("ghost"));
        deployer.deleteAsset("URLAlias:s1", "s1", messages);
        assertEquals("URL alias s1 deleted", messages.get(5).getMessage());
        assertFalse(deployer.assetExists("s1"));
        assertEquals(404, get("/s1?responseCode=202"));
        // Deleting removes the alias from the server and from config/urlalias.cnf, so the alias
        // now answers 404.
        assertFalse(new XMLCoder().readFromFile(new File(target, "config/urlalias.cnf")).containsKey("s1"));
    }

    @Test
    void unreadableAliasFileAndFailingServicesAreReported() throws Exception {
        File home = home(new Object[][] {{"s1", CODE}}, new Object[][] {{"d1", "invoke/c/d"}});
        new File(home, "packages/Bad/config").mkdirs();
        // A non-XML alias file yields an error message named after its package, yet the summary
        // still counts 0 failed, since it counts components only.
        Files.writeString(new File(home, "packages/Bad/config/urlalias.cnf").toPath(), "not xml");
        File archive = TestServer.newHome();
        List<ComponentConfig> comps = extract(home, archive);
        assertEquals(2, comps.size());
        assertEquals(MessageType.ERROR, messages.get(0).getType());
        assertEquals("Bad", messages.get(0).getName());
        assertEquals("Extracted 2, failed 0", messages.get(1).getMessage());

        // the target has no package Demo: its alias fails, the server's own is added
        File target = TestServer.newHome();
        TestServer.start(target);
        messages.clear();
        deployer.deploy(new CompositeConfig(comps), new FileHandler(archive, Server.getResources()), messages);
        assertEquals(MessageType.ERROR, messages.get(0).getType());
        assertTrue(messages.get(0).getMessage().contains("package Demo does not exist"));
        // Of three messages, the error for d1 comes first and the summary third.
        assertEquals("Deployed 1, failed 1", messages.get(2).getMessage());
        // addAlias refuses an alias that exists, updateAlias refuses one that does not, and
        // deleteAsset refuses an unknown alias with a DeployerException.
        assertThrows(ServiceException.class, () -> Service.doInvoke("wm.server.httpUrlAlias", "addAlias", alias("s1", "x", "0", null)));
        assertThrows(ServiceException.class, () -> Service.doInvoke("wm.server.httpUrlAlias", "updateAlias", alias("s9", "x", "0", null)));
        assertThrows(DeployerException.class, () -> deployer.deleteAsset("URLAlias:s9", "s9", messages));
    }
}
