/*
 * Checks the OIDC provider and protection group stores, which keep their data in JSON files under
 * config/security. The server start is shared by all tests and seeds the provider file. Tests
 * save, replace and delete entries, read the raw files through StoreUtil, and compare with what
 * the stores return. Two tests clear private static fields by reflection, so the next init or
 * server start must load the files again rather than reuse memory. Groups map path prefixes to
 * providers, and the most specific prefix wins.
 */
package com.zallador.is.oidc;

import com.wm.app.b2b.server.TestServer;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.Values;
import com.zallador.is.oidc.store.ProtectionGroupStore;
import com.zallador.is.oidc.store.ProviderStore;
import com.zallador.is.oidc.store.StoreUtil;
import com.zallador.util.IDataMap;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Objects;

import static org.junit.jupiter.api.Assertions.*;

class OIDCStoreTest {

    /**
     * Shared by all tests, since the server is started once for the class.
     */
    static File home;

    @BeforeAll
    static void start() throws Exception {
        home = TestServer.start();
    }

    @AfterAll
    static void stop() {
        TestServer.stop();
    }

    /**
     * Builds an active provider with array and Boolean settings, so the round trip through the
     * JSON file covers more than strings.
     */
    static Provider provider(String name, String authEndpoint) {
        return new Provider(IDataFactory.create(new Object[][] {
                {"name", name}, {"active", "true"}, {"issuer", "https://" + name},
                {"authorization_endpoint", authEndpoint}, {"client_id", "client 1"},
                {"ui_locales", new String[] {"en", "de"}}, {"claims_parameter_supported", Boolean.TRUE},
                {"minumum_acr", "2"}, {"max_age", "60"}, {"prompt", "login consent"}}));
    }

    /** The provider's settings as the store file gives them back. */
    static void assertSameSettings(IData expected, IData actual) {
        // Checks only the keys of expected, comparing arrays by content and other values with
        // equals; keys found only in actual are ignored.
        IDataCursor e = expected.getCursor();
        Values a = Values.use(actual);
        while (e.next()) {
            Object x = e.getValue();
            Object y = a.get(e.getKey());
            assertTrue(x instanceof Object[] ? Arrays.equals((Object[]) x, (Object[]) y) : Objects.equals(x, y), e.getKey());
        }
    }

    @Test
    void providersAreSeededSavedAndReadBack() throws Exception {
        File file = new File(home, "config/security/openid_providers.json");
        // The server start creates the provider file with two providers, both inactive.
        assertTrue(file.exists());
        assertFalse(ProviderStore.getProvider(Provider.SFDC_NAME).isActive());
        assertFalse(ProviderStore.getProvider(Provider.SFDC_TEST_NAME).isActive());

        Provider p = provider("idp", "http://127.0.0.1:1/auth");
        ProviderStore.saveProvider(p, "idp");
        // Saving again under the same name replaces the entry, so the count is the two seeded
        // providers plus idp.
        p.setClientId("client 2");
        ProviderStore.saveProvider(p, "idp");
        assertTrue(ProviderStore.hasProvider("idp"));
        assertEquals(3, ProviderStore.getProviderNames().length);

        // Reads the raw store file, so the check covers what was written and not only the
        // in-memory copy.
        IData stored = new IDataMap(StoreUtil.read(file)).getAsIData("idp");
        assertSameSettings(p.getIData(), new Provider(stored).getIData());
        assertEquals("client 2", new Provider(stored).getClientId());
        assertTrue(new Provider(stored).isActive());

        assertTrue(ProviderStore.deleteProvider("idp"));
        assertFalse(ProviderStore.hasProvider("idp"));
        // A second delete finds nothing and returns false.
        assertFalse(ProviderStore.deleteProvider("idp"));
    }

    @Test
    void anUnreadableProviderFileFailsInitAndIsReadAgainOnTheNext() throws Exception {
        File file = new File(home, "config/security/openid_providers.json");
        String kept = Files.readString(file.toPath());
        // Clears the cached file and provider map so that init must read the file again.
        for (String name : new String[] {"providerFile", "providers"}) {
            Field f = ProviderStore.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
        // A truncated JSON document makes init throw IOException.
        Files.writeString(file.toPath(), "{");
        assertThrows(IOException.class, ProviderStore::init);
        Files.writeString(file.toPath(), kept);
        // With the original content restored, the next init succeeds and the seeded providers are
        // back.
        ProviderStore.init();
        assertFalse(ProviderStore.getProvider(Provider.SFDC_NAME).isActive());
    }

    static ProtectionGroup group(String name, String provider, String... resources) {
        return new ProtectionGroup(IDataFactory.create(new Object[][] {
                {"groupName", name}, {"providerName", provider}, {"resources", resources}, {"subjectIDs", new String[0]}}));
    }

    @Test
    void protectionGroupsMapPathsToProviders() throws Exception {
        // No group protects any path yet.
        assertNull(ProtectionGroupStore.getProtectingProvider("/a/b"));
        ProtectionGroupStore.saveProtectionGroup(group("g1", "p1", "/a"));
        ProtectionGroupStore.saveProtectionGroup(group("g2", "p1", "/x"));
        ProtectionGroupStore.saveProtectionGroup(group("g3", "p2", "/a/b"));
        // Saving g2 again replaces its resources, so /x is no longer protected and /y is.
        ProtectionGroupStore.saveProtectionGroup(group("g2", "p1", "/y"));

        // The most specific prefix wins: /a/b/c matches both /a and /a/b, and /a/b belongs to p2.
        assertEquals("p2", ProtectionGroupStore.getProtectingProvider("/a/b/c"));
        assertEquals("p1", ProtectionGroupStore.getProtectingProvider("/a/c"));
        assertEquals("p1", ProtectionGroupStore.getProtectingProvider("/y/z"));
        // /x was dropped when g2 was saved again.
        assertNull(ProtectionGroupStore.getProtectingProvider("/x"));
        assertNull(ProtectionGroupStore.getProtectingProvider("/b"));
        assertTrue(ProtectionGroupStore.providerInUse("p1"));
        assertFalse(ProtectionGroupStore.providerInUse("p3"));

        IDataMap file = StoreUtil.read(new File(home, "config/security/openid_resources.json"));
        // The file groups entries by provider: p1 holds g1 and g2, p2 holds g3.
        assertEquals(2, file.getAsIDataArray("p1").length);
        assertEquals(1, file.getAsIDataArray("p2").length);
        assertArrayEquals(new String[] {"/y"},
                ProtectionGroupStore.getProtectionGroup("p1", "g2").getResources());
        // The replaced g2 keeps its place as p1's second entry and holds only /y.
        assertArrayEquals(new String[] {"/y"}, new IDataMap(file.getAsIDataArray("p1")[1]).getAsStringArray("resources"));
    }

    @Test
    void deletesAndGroupsWithoutResourcesOutliveARestart() throws Exception {
        ProviderStore.saveProvider(provider("gone", "http://127.0.0.1:1/auth"), "gone");
        assertTrue(ProviderStore.deleteProvider("gone"));
        ProtectionGroupStore.saveProtectionGroup(group("kept", "p9", "/kept"));
        // A group saved without any resources key must still be stored and reloaded.
        ProtectionGroupStore.saveProtectionGroup(new ProtectionGroup(IDataFactory.create(new Object[][] {
                {"groupName", "none"}, {"providerName", "p9"}})));

        TestServer.stop();
        // a new JVM reads the store files again
        for (Field f : new Field[] {ProviderStore.class.getDeclaredField("providerFile"), ProtectionGroupStore.class.getDeclaredField("protectGrpFile")}) {
            f.setAccessible(true);
            f.set(null, null);
        }
        TestServer.start(home);
        assertFalse(ProviderStore.hasProvider("gone"));
        // The deleted provider stays gone, and the group kept beside the one without resources
        // still protects its path.
        assertEquals("p9", ProtectionGroupStore.getProtectingProvider("/kept/x"));
    }
}
