package com.wm.app.b2b.server;

import com.wm.net.email.EMailTLSType;
import com.zallador.net.IPAddressUtil;

/**
 * Derives the key of a port from what makes it unique, so the same settings always give the same
 * key.
 */
public class ListenerKeyGenerator {

    /** "HTTPListener@5555", or with a bind address "HTTPListener@127.0.0.1:5555". */
    public static String getHttpPortKey(String protocol, String bindAddress, int port) {
        String bind = bindAddress == null ? "" : bindAddress.trim();
        String where = bind.isEmpty() ? String.valueOf(port) : IPAddressUtil.concatHostAndPortString(bind, String.valueOf(port));
        return protocol + "Listener@" + where;
    }

    /** "POP3Listener@user@host:110", with ":Explicit" or ":Implicit" added for TLS. */
    public static String getEmailPortKey(String type, String user, String host, int port, EMailTLSType tls) {
        String key = type + "Listener@" + user + "@" + IPAddressUtil.concatHostAndPortString(host, String.valueOf(port));
        return tls == null || tls == EMailTLSType.None ? key : key + ":" + tls;
    }
}
