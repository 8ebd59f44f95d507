package com.wm.app.b2b.server.dispatcher;

import com.wm.data.IData;
import com.wm.util.Config;
import com.wm.util.Values;

import java.io.IOException;

/**
 * The dispatcher's settings: the host id, the processor properties (TRIGGERUSER) of this server
 * process, and whether documents are processed exactly once.
 */
public class Configurator {

    private static final IData PROCESSOR_PROPS = new Values();

    /** The name of this host. */
    public static String getHostId() {
        try {
            return Config.getLocalHost().getHostName();
        } catch (IOException e) {
            return "localhost";
        }
    }

    /** The client prefix of connection aliases that set none: the host id. */
    public static String getClientPrefix() {
        return getHostId();
    }

    /** Inbound queuing holds documents received from a broker; this server has no broker. */
    public static boolean isInboundQueuingOn() {
        return false;
    }

    /** The processor properties of this server process. */
    public static IData getProcessorProps() {
        return PROCESSOR_PROPS;
    }

    public static boolean isExactlyOnceSupported() {
        return "on".equalsIgnoreCase(Config.getProperty("on", "watt.server.dispatcher.exactlyOnce"));
    }
}
