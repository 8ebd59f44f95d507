package com.zallador.net;

public class IPAddressUtil {

    /** "host:port", with the host in brackets when it is an IPv6 literal. */
    public static String concatHostAndPortString(String host, String port) {
        boolean v6 = host != null && host.indexOf(':') >= 0 && !host.startsWith("[");
        return (v6 ? "[" + host + "]" : host) + ":" + port;
    }

    public static String concatHostAndPortString(String host, int port) {
        return concatHostAndPortString(host, String.valueOf(port));
    }
}
