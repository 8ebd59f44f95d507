package com.wm.app.b2b.server;

import com.wm.app.b2b.server.quiesce.framework.QuiesceModeManager;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Values;
import wm.server.net.HTTPListenerFactory;

import java.io.File;

/**
 * The server's ports: the ListenerManager of the server's own package, started with the server.
 * A first start (no listeners.cnf yet) adds the primary port on watt.server.port; every start adds
 * the diagnostic port when none is loaded. Both bind to watt.server.inetaddress when it is set.
 */
public class ListenerAdmin {

    public static final QuiesceModeManager quiesceManager = QuiesceModeManager.getInstance();

    private static volatile ListenerManager manager;
    private static volatile ServerListenerIf primaryListener;

    /** Loads and starts the ports of the server's own package. */
    static synchronized void start(Resources res) throws Exception {
        primaryListener = null;
        ListenerManager lm = new ListenerManager(PackageManager.SERVER_PACKAGE);
        File cnf = new File(res.getPackageConfigDir(PackageManager.SERVER_PACKAGE), "listeners.cnf");
        boolean first = !cnf.exists();
        lm.setConfigLocation(cnf);
        lm.registerFactory(new HTTPListenerFactory());
        manager = lm;
        Values diagnostic = Values.use(lm.getDiagnosticListenerSettings());
        lm.load();
        if (first) {
            addPort(lm, new Values(new Object[][] {{"port", getPrimaryListenerPropertyValue()},
                    {"portAlias", "DefaultPrimary"}, {"portDescription", "Default Primary Port"}}));
        }
        if (!hasDiagnosticPort(lm)) {
            addPort(lm, diagnostic);
        }
        lm.startListeners();
    }

    /** Stops the ports of the server's own package. */
    static synchronized void stop() {
        ListenerManager lm = manager;
        if (lm != null) {
            lm.preShutdown();
            lm.stopListeners();
            manager = null;
        }
    }

    /** The ListenerManager of the server's own package, or null while the server is down. */
    public static ListenerManager getManager() {
        return manager;
    }

    private static boolean hasDiagnosticPort(ListenerManager lm) {
        ServerListenerIf[] all = lm.listListeners();
        for (int i = 0; all != null && i < all.length; i++) {
            if (ListenerManager.DIAGNOSTIC_LISTENER.equals(all[i].getProperties().getString(ListenerManager.LISTENER_TYPE_KEY))) {
                return true;
            }
        }
        return false;
    }

    private static void addPort(ListenerManager lm, Values props) {
        String bind = Config.getProperty("watt.server.inetaddress");
        if (props.getNonEmptyString("bindAddress") == null && bind != null && !bind.trim().isEmpty()) {
            props.put("bindAddress", bind.trim());
        }
        try {
            ServerListenerIf l = lm.getFactory(HTTPListenerFactory.KEY).createListener(props);
            lm.registerListener(l);
            if (buildListenerPropertyValue(l).equals(getPrimaryListenerPropertyValue())) {
                setPrimaryListener(l);
            }
        } catch (Exception e) {
            JournalLogger.logWarning(3, 70, "HTTP", props.getString("port"), e.getMessage());
        }
    }

    /** The factory of that key in the server's ListenerManager, or null. */
    public static ListenerFactory getFactory(String key) {
        return manager == null || key == null ? null : manager.getFactory(key);
    }

    /** Whether no port other than listener (or one of its key) has the alias. */
    public static boolean isUniqueAlias(String alias, ServerListenerIf listener) {
        ServerListenerIf[] all = manager == null || alias == null ? null : manager.listListeners();
        for (int i = 0; all != null && i < all.length; i++) {
            if (alias.equals(all[i].getPortAlias()) && !all[i].getKey().equals(listener.getKey())) {
                return false;
            }
        }
        return true;
    }

    /** What identifies a listener as the primary port: its port number, unless it is the diagnostic port. */
    public static String buildListenerPropertyValue(ServerListenerIf listener) {
        if (ListenerManager.DIAGNOSTIC_LISTENER.equals(listener.getProperties().getString(ListenerManager.LISTENER_TYPE_KEY))) {
            return "";
        }
        return String.valueOf(listener.getPort());
    }

    /** The primary port's number: watt.server.port. */
    public static String getPrimaryListenerPropertyValue() {
        return Config.getProperty("5555", "watt.server.port").trim();
    }

    public static void setPrimaryListener(ServerListenerIf listener) {
        primaryListener = listener;
    }

    /** The port on watt.server.port, or null when none is loaded. */
    public static ServerListenerIf getPrimaryListener() {
        return primaryListener;
    }
}
