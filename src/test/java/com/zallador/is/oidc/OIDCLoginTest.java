/*
 * Runs the OIDC login redirect end to end. A local HTTP server plays the provider's authorization
 * endpoint and records each query it gets. Three providers and three protection groups are stored
 * once before all tests. Requests to protected paths must get a 302 whose query follows the
 * provider's settings, and following it must reach the local server with the same parameters.
 * Paths whose provider is inactive, or that no group covers, get 404.
 */
package com.zallador.is.oidc;

import com.sun.net.httpserver.HttpServer;
import com.wm.app.b2b.server.TestServer;
import com.wm.data.IDataFactory;
import com.wm.util.Config;
import com.zallador.is.oidc.store.ProtectionGroupStore;
import com.zallador.is.oidc.store.ProviderStore;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.jupiter.api.Assertions.*;

class OIDCLoginTest {

    static HttpServer idp;
    /**
     * Holds the raw query of the last /authorize request, since the handler runs on the server's
     * own thread.
     */
    static final AtomicReference<String> received = new AtomicReference<>();

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system choose a free port, which endpoint reads back.
        idp = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        idp.createContext("/authorize", ex -> {
            received.set(ex.getRequestURI().getRawQuery());
            // A length of -1 sends the status with no body.
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        idp.start();
        TestServer.start();
        String endpoint = "http://127.0.0.1:" + idp.getAddress().getPort() + "/authorize";
        // idp has a userinfo endpoint, locales, a prompt and minumum_acr 2; plain has none of
        // these and minimum 0; off is inactive.
        ProviderStore.saveProvider(new Provider(IDataFactory.create(new Object[][] {
                {"name", "idp"}, {"active", "true"}, {"authorization_endpoint", endpoint},
                {"userinfo_endpoint", endpoint + "/userinfo"}, {"client_id", "client 1"},
                {"ui_locales", new String[] {"en", "de"}}, {"claims_locales", new String[] {"fr"}},
                {"minumum_acr", "2"}, {"prompt", "login consent"}})), "idp");
        ProviderStore.saveProvider(new Provider(IDataFactory.create(new Object[][] {
                {"name", "plain"}, {"active", "true"}, {"authorization_endpoint", endpoint},
                {"client_id", "c2"}, {"minumum_acr", "0"}})), "plain");
        ProviderStore.saveProvider(new Provider(IDataFactory.create(new Object[][] {
                {"name", "off"}, {"active", "false"}, {"authorization_endpoint", endpoint}})), "off");
        // Each group protects one path prefix for one provider.
        save("g1", "idp", "/protected");
        save("g2", "plain", "/plain");
        save("g3", "off", "/inactive");
    }

    static void save(String group, String provider, String resource) throws Exception {
        ProtectionGroupStore.saveProtectionGroup(new ProtectionGroup(IDataFactory.create(new Object[][] {
                {"groupName", group}, {"providerName", provider}, {"resources", new String[] {resource}}})));
    }

    @AfterAll
    static void stop() {
        TestServer.stop();
        idp.stop(0);
    }

    static HttpURLConnection get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so the 302 status and its Location header can be checked.
        c.setInstanceFollowRedirects(false);
        // Reading the status sends the request; callers read it again from the returned
        // connection.
        c.getResponseCode();
        return c;
    }

    /**
     * Splits on & and the first =, decoding only the values; a pair without = fails, and a
     * repeated key keeps its last value.
     */
    static Map<String, String> query(String raw) {
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    static String server(String path) {
        return "http://127.0.0.1:" + Config.getProperty("watt.server.port") + path;
    }

    @Test
    void protectedPathRedirectsToTheProvidersLogin() throws Exception {
        HttpURLConnection c = get(server("/protected/page"));
        assertEquals(302, c.getResponseCode());
        URI location = new URI(c.getHeaderField("Location"));
        Map<String, String> q = query(location.getRawQuery());
        assertEquals("code", q.get("response_type"));
        assertEquals("client 1", q.get("client_id"));
        // The redirect_uri must point back to this server's code callback service on its
        // configured port.
        assertTrue(q.get("redirect_uri").endsWith(":" + Config.getProperty("watt.server.port")
                + "/invoke/wm.server.oidc/code_callback"), q.get("redirect_uri"));
        // idp, which has a userinfo endpoint, expects the full scope list.
        assertEquals("openid profile email address phone", q.get("scope"));
        // state carries the requested path so the login can return to it.
        assertEquals("/protected/page", q.get("state"));
        assertEquals("login consent", q.get("prompt"));
        assertEquals("en de", q.get("ui_locales"));
        assertEquals("fr", q.get("claims_locales"));
        // acr_values count down from 4 to the provider's minimum, so minumum_acr 2 gives "4 3 2".
        assertEquals("4 3 2", q.get("acr_values"));

        assertEquals(200, get(location.toString()).getResponseCode());
        // The provider must receive exactly the parameters found in the Location header.
        assertEquals(q, query(received.get()));
    }

    @Test
    void scopeAcrAndPromptFollowTheProvidersSettings() throws Exception {
        Map<String, String> q = query(new URI(get(server("/plain/x")).getHeaderField("Location")).getRawQuery());
        // plain, which has no userinfo endpoint, expects only openid, and with minimum 0 the acr
        // values run from 4 down to 0.
        assertEquals("openid", q.get("scope"));
        assertEquals("4 3 2 1 0", q.get("acr_values"));
        assertEquals(Provider.DEFAULT_PROMPT, q.get("prompt"));
        assertFalse(q.containsKey("ui_locales"));

        // The path of the inactive provider is not redirected, and neither is a path no group
        // covers.
        assertEquals(404, get(server("/inactive/x")).getResponseCode());
        assertEquals(404, get(server("/elsewhere")).getResponseCode());
    }
}
