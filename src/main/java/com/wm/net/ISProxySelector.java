/*
 * Chooses the proxies for a URI. Unless the host matches the skip list, it reads the proxy aliases
 * on every call and keeps the enabled default ones, with their passwords from the outbound
 * password store. When none are kept, it falls back to a direct connection.
 */
package com.wm.net;

import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.passman.PasswordManagerException;
import com.wm.util.Config;
import com.wm.util.ISProxyManager;
import com.wm.util.Values;
import com.wm.util.security.WmSecureString;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The server's proxy selector: the enabled proxy aliases marked isDefault, in their order, for
 * hosts not in watt.net.proxySkipList; Proxy.NO_PROXY when there is none.
 */
public class ISProxySelector extends ProxySelector {

    private static final ISProxySelector DEFAULT = new ISProxySelector();

    /** The server's selector (not the one of the JVM). */
    public static ISProxySelector getDefault() {
        return DEFAULT;
    }

    /** True when the host matches an entry of watt.net.proxySkipList (comma list, * as wildcard). */
    public static boolean bypassProxy(String host) {
        for (String entry : Config.getProperty("localhost", "watt.net.proxySkipList").split(",")) {
            StringBuilder regex = new StringBuilder();
            for (String part : entry.trim().split("\\*", -1)) {
                regex.append(regex.length() == 0 ? "" : ".*").append(Pattern.quote(part));
            }
            // A null host and blank entries never match, so a URI without a host always goes on to
            // the alias lookup.
            if (host != null && !entry.trim().isEmpty()
                    && Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE).matcher(host).matches()) {
                return true;
            }
        }
        return false;
    }

    public List<Proxy> select(URI uri) {
        List<Proxy> proxies = new ArrayList<>();
        if (!bypassProxy(uri.getHost())) {
            try {
                for (Values alias : ISProxyManager.listProxyAliases()) {
                    if ("Enabled".equalsIgnoreCase(alias.getString("status")) && alias.getBoolean("isDefault")) {
                        WmSecureString password = OutboundPasswordManager.retrievePassword(alias.getString("handle"));
                        // A missing password gives a proxy with a null password.
                        proxies.add(new ISProxy(alias, password == null ? null : password.toString()));
                    }
                }
            } catch (IOException | PasswordManagerException e) {
                // Checked failures become unchecked because select cannot throw them.
                throw new IllegalStateException("Cannot read the proxy aliases", e);
            }
        }
        if (proxies.isEmpty()) {
            // An empty result becomes a single direct connection, the form ProxySelector callers
            // expect.
            proxies.add(Proxy.NO_PROXY);
        }
        return proxies;
    }

    /**
     * Failed connections are not recorded, so the next select returns the same aliases.
     */
    public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
    }
}
