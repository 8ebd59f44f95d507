package com.wm.app.b2b.server.deployer.config;

import java.util.Map;

/**
 * The names under which the deployment tool shows the properties of a category of assets; a key
 * without one is shown as itself.
 */
public class DisplayNameConstants {

    private static final Map<String, Map<String, String>> NAMES = Map.of("isport", Map.ofEntries(
            Map.entry("pkg", "Package Name"),
            Map.entry("enable", "Enabled"),
            Map.entry("port", "Port"),
            Map.entry("bindAddress", "Bind Address"),
            Map.entry("hostAccessMode", "Host Access Mode"),
            Map.entry("hostList", "Host List"),
            Map.entry("host", "Host Name"),
            Map.entry("server_port", "Server Port"),
            Map.entry("user", "User Name"),
            Map.entry("password", "Password"),
            Map.entry("runuser", "Run Services As User")));

    public static String getDisplayName(String category, String key) {
        return NAMES.getOrDefault(category, Map.of()).getOrDefault(key, key);
    }
}
