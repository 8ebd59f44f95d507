package com.zallador.net;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class NetUtil {

    /** This host's address; the loopback address when the host name does not resolve. */
    public static InetAddress getUniqueIPAddress() {
        try {
            return InetAddress.getLocalHost();
        } catch (UnknownHostException e) {
            return InetAddress.getLoopbackAddress();
        }
    }

    public static String getUniqueIPAddressName() {
        return getUniqueIPAddress().getHostName();
    }
}
