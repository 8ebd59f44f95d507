/*
 * Keeps one port's settings in a private Values copy, fills in defaults and derives the port's key
 * in the constructor, then opens and closes a JDK HttpServer on request. After construction only
 * the enabled flag and the running server change. startListening and stopListening are
 * synchronized and each checks whether a server runs, so they may be called in turns, repeatedly.
 */
package wm.server.net;

import com.sun.net.httpserver.HttpServer;
import com.wm.app.b2b.server.HTTPServerListenerIf;
import com.wm.app.b2b.server.ListenerKeyGenerator;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.ServerListenerException;
import com.wm.util.Config;
import com.wm.util.Values;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Enumeration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * An HTTP port: while started it listens on its port (and its bind address, if one is set) with
 * the JDK's HTTP server and answers with an {@link HTTPDispatcher}, on a pool of maxThread threads
 * of threadPriority. The diagnostic port is one of these, of listenerType "Diagnostic".
 */
public class HTTPListener implements HTTPServerListenerIf {

    private final Values props;
    private final String key;
    private final int port;
    private volatile boolean enabled;
    private HttpServer server;
    private ExecutorService pool;

    public HTTPListener(Values settings) throws ServerListenerException {
        // Works on a copy, so the defaults and normalized values put below never change the
        // caller's settings.
        props = copy(settings);
        port = settings.getInt("port");
        // Only 1 to 65535 pass; the number then replaces the setting's text in the copy, so "8080"
        // is kept as the int 8080.
        if (port <= 0 || port > 65535) {
            throw new ServerListenerException("not a port number: " + settings.getString("port"));
        }
        props.put("port", port);
        props.put("factoryKey", HTTPListenerFactory.KEY);
        // A missing or empty value gets the default, since putIfMissing tests with
        // getNonEmptyString.
        putIfMissing("protocol", "HTTP");
        putIfMissing("listenerType", "Regular");
        putIfMissing("pkg", PackageManager.SERVER_PACKAGE);
        // An empty bindAddress is stored as null, which startListening takes as the wildcard
        // address.
        props.put("bindAddress", settings.getNonEmptyString("bindAddress"));
        String k = settings.getNonEmptyString("key");
        // A given non-empty key wins; otherwise it is built from the protocol, the setting named
        // by keyAddressField (proxyHost in HTTPRegularInternalListener) and the port.
        key = k != null ? k : ListenerKeyGenerator.getHttpPortKey(getProtocol(), props.getString(keyAddressField()), port);
        props.put("key", key);
        // Anything but "false" in any case, a missing value included, leaves the port enabled.
        enabled = !"false".equalsIgnoreCase(props.getString("enabled"));
    }

    /** The setting that holds the address in the port's key. */
    protected String keyAddressField() {
        return "bindAddress";
    }

    private void putIfMissing(String name, String value) {
        if (props.getNonEmptyString(name) == null) {
            props.put(name, value);
        }
    }

    private static Values copy(Values v) {
        Values c = new Values();
        for (Enumeration<String> e = v.keys(); e.hasMoreElements();) {
            String name = e.nextElement();
            c.put(name, v.get(name));
        }
        return c;
    }

    public String getKey() {
        return key;
    }

    public String getPortAlias() {
        return props.getString("portAlias");
    }

    public synchronized Values getProperties() {
        // enabled comes from the field, not from props, because setEnabled changes only the field.
        Values v = copy(props);
        v.put("enabled", String.valueOf(enabled));
        return v;
    }

    public int getPort() {
        return port;
    }

    public String getProtocol() {
        return props.getString("protocol");
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public synchronized void startListening() throws ServerListenerException {
        if (server != null) {
            return;
        }
        String bind = props.getString("bindAddress");
        try {
            HttpServer s = HttpServer.create(bind == null ? new InetSocketAddress(port) : new InetSocketAddress(bind, port), 0);
            s.createContext("/", new HTTPDispatcher(this));
            // A positive maxThread wins; otherwise the count is read through Config from
            // watt.server.threadPool, with 75 passed as the fallback.
            int threads = props.getInt("maxThread") > 0 ? props.getInt("maxThread") : Config.getIntProperty(75, "watt.server.threadPool");
            int p = props.getInt("threadPriority");
            // Priorities outside 1 to 10, such as 0 or 11, fall back to 5.
            int priority = p >= Thread.MIN_PRIORITY && p <= Thread.MAX_PRIORITY ? p : Thread.NORM_PRIORITY;
            pool = Executors.newFixedThreadPool(threads, r -> {
                // Worker threads carry the port key as their name and are daemons, so they never
                // keep the JVM alive.
                Thread t = new Thread(r, key);
                t.setDaemon(true);
                t.setPriority(priority);
                return t;
            });
            s.setExecutor(pool);
            s.start();
            // server is set only after start succeeds, so a failed start leaves the port stopped
            // and a later call tries again.
            server = s;
        } catch (IOException | RuntimeException e) {
            throw new ServerListenerException(key + ": " + e);
        }
    }

    /** Closes the socket at once; requests being answered are cut off. */
    public synchronized void stopListening() {
        if (server != null) {
            server.stop(0);
            // Interrupts workers still running; clearing server lets startListening build a new
            // server and pool.
            pool.shutdownNow();
            server = null;
        }
    }

    /** Nothing to finish: stopListening closes the port. */
    public void preShutdown() {
    }

    public boolean isRegularInternalListener() {
        return false;
    }

    public boolean isReverseInvokeInternalListener() {
        return false;
    }

    public boolean isReverseInvokeListener() {
        return false;
    }
}
