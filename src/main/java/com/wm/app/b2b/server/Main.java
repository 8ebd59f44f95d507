package com.wm.app.b2b.server;

import com.wm.app.b2b.server.dispatcher.DispatchFacade;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.trigger.Trigger;
import com.wm.app.b2b.server.dispatcher.trigger.TriggerManager;
import com.wm.app.b2b.server.dispatcher.wmmessaging.RuntimeConfiguration;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.ostore.ServerCache;
import com.wm.app.b2b.server.scheduler.ScheduleManager;
import com.wm.app.b2b.server.sftp.client.SFTPClientManager;
import com.wm.app.b2b.ws.util.WSEndpointManagerFacade;
import com.wm.lang.ns.NSNode;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.zallador.is.oidc.store.ProtectionGroupStore;
import com.zallador.is.oidc.store.ProviderStore;
import com.zallador.osgi.is.launcher.ISLauncher;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Starts the server: {@code Main [-home DIR] [-diag PORT]}. It returns once every part runs; the
 * ports' threads keep the JVM alive, and a shutdown hook stops the parts in reverse order.
 */
public class Main {

    private static String diagnosticPort;
    private static final Deque<Runnable> STOPS = new ArrayDeque<>();
    private static Thread shutdownHook;

    public static void main(String[] args) throws Exception {
        String home = ".";
        String diag = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("-home")) {
                home = args[i + 1];
            } else if (args[i].equals("-diag")) {
                diag = args[i + 1];
            } else {
                throw new IllegalArgumentException("usage: Main [-home DIR] [-diag PORT]");
            }
        }
        start(home, diag);
    }

    /** The diagnostic port given on the command line, or null. */
    public static String getDiagnosticPort() {
        return diagnosticPort;
    }

    public static synchronized void start(String home, String diag) throws Exception {
        if (shutdownHook == null) {
            shutdownHook = new Thread(Main::shutdown, "shutdown");
            Runtime.getRuntime().addShutdownHook(shutdownHook);
        }
        diagnosticPort = diag;
        Server.startupBegins();
        Resources res = new Resources(home, true);
        Server.setResources(res);

        // configuration and logging
        loadConfiguration(res);
        JournalLogger.init(new File(res.getRootDir(), Config.getProperty("logs/server.log", "watt.debug.logfile")));
        onStop(JournalLogger::close);

        // password store
        OutboundPasswordAdministrator.initWithAbsolutePathnames(res.getConfigDir());

        // JDBC pools and the internal database
        JDBCConnectionManager.init(res);
        onStop(JDBCConnectionManager::shutdown);

        // packages and namespace
        UserManager.init(res);
        // the trigger manager starts before the packages load: their triggers register with it
        TriggerManager.init();
        PackageManager.init(res);

        // service cache
        ServerCache.init();
        onStop(ServerCache::shutdown);
        if (ServerCache.getCacheStore() != null) {
            CacheManager.enableCaches();
            ServerCache.load();
            long flushMins = Math.max(1, Config.getIntProperty(10, "watt.server.cache.flushMins"));
            ScheduledExecutorService sweeper = Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, "cache sweep"));
            sweeper.scheduleWithFixedDelay(logged(ServerCache::sweep), flushMins, flushMins, TimeUnit.MINUTES);
            long gcMins = Math.max(1, Config.getIntProperty(60, "watt.server.cache.gcMins"));
            sweeper.scheduleWithFixedDelay(logged(ServerCache::gc), gcMins, gcMins, TimeUnit.MINUTES);
            onStop(sweeper::shutdownNow);
        }

        // messaging aliases
        // (created as the packages' triggers look them up; the thread pool, on which the triggers
        // run, stops after the triggers and the aliases)
        onStop(ThreadManager::shutdown);
        RuntimeConfiguration messaging = DispatchFacade.getRuntimeConfiguration();
        messaging.start();
        onStop(messaging::shutdown);

        // trigger manager
        TriggerManager.start();
        onStop(() -> {
            try {
                TriggerManager.shutDown();
            } catch (CommException e) {
                Server.logError(e);
            }
            for (NSNode node : Namespace.current().getNodes()) {
                if (node instanceof Trigger) {
                    ((Trigger) node).unregister();
                }
            }
        });

        // scheduler
        ScheduleManager.init();
        onStop(ScheduleManager::shutdown);

        // SFTP client
        SFTPClientManager.initialize();
        onStop(SFTPClientManager::shutdown);

        // WS endpoints
        WSEndpointManagerFacade.initializeEndpointManager();
        onStop(WSEndpointManagerFacade::shutdown);

        // OIDC stores, in the OSGi framework the server runs in
        ISLauncher.start(new File(res.getRootDir(), "osgi"));
        onStop(ISLauncher::stop);
        ProviderStore.init();
        ProtectionGroupStore.init();

        // ports
        URLAliasAdmin.init(res);
        ListenerAdmin.start(res);
        onStop(ListenerAdmin::stop);

        CountDownLatch running = new CountDownLatch(1);
        Thread keepAlive = new Thread(() -> {
            try {
                running.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }, "server");
        keepAlive.start();
        onStop(running::countDown);

        Server.startupDone();
        JournalLogger.logInfo(1, 0, "Integration Server started in " + res.getRootDir());
    }

    /** Stops the parts that the start began, the last first. */
    public static synchronized void shutdown() {
        while (!STOPS.isEmpty()) {
            try {
                STOPS.pop().run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        Server.setResources(null);
    }

    /** The task, logging its failure so that its schedule goes on. */
    private static Runnable logged(Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                Server.logError(e);
            }
        };
    }

    /** Adds a part's stop; the stops run in reverse order. */
    static void onStop(Runnable stop) {
        STOPS.push(stop);
    }

    /** server.cnf (written with the defaults on a first start) over the defaults, into the System properties. */
    private static void loadConfiguration(Resources res) throws IOException {
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith("watt.")) {
                System.clearProperty(name);
            }
        }
        File cnf = res.getConfigFile("server.cnf");
        if (!cnf.exists()) {
            ServerConfiguration.saveDefault(res.getRootDir().getPath());
        }
        Properties props = new Properties();
        for (Map.Entry<String, String> e : ServerConfiguration.getDefaults(res).entrySet()) {
            props.setProperty(e.getKey(), e.getValue());
        }
        try (FileInputStream in = new FileInputStream(cnf)) {
            props.load(in);
        }
        for (String name : props.stringPropertyNames()) {
            System.setProperty(name, props.getProperty(name));
        }
    }
}
