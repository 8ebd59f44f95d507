package com.wm.net;

import com.wm.util.Values;

import java.net.InetSocketAddress;
import java.net.Proxy;

/**
 * A proxy of a proxy alias: SOCKS for the protocol "socks", HTTP otherwise, with its user and
 * password.
 */
public class ISProxy extends Proxy {

    private final Values details;
    private final String password;

    /** details: the settings of the alias, as ISProxyManager gives them. */
    public ISProxy(Values details, String password) {
        super("socks".equalsIgnoreCase(details.getString("protocol")) ? Type.SOCKS : Type.HTTP,
                InetSocketAddress.createUnresolved(details.getString("host"), details.getInt("port")));
        this.details = details;
        this.password = password;
    }

    public String getHostName() {
        return details.getString("host");
    }

    public int getPort() {
        return details.getInt("port");
    }

    public String getUsername() {
        return details.getString("username");
    }

    public String getPassword() {
        return password;
    }

    public String getSocksVersion() {
        return details.getString("socksVersion");
    }
}
