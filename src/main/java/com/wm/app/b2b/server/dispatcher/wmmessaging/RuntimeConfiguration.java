package com.wm.app.b2b.server.dispatcher.wmmessaging;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.dispatcher.exceptions.MessagingSubsystemException;
import com.wm.app.b2b.server.resources.MessagingBundle;
import com.wm.data.IData;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Values;
import com.wm.util.coder.XMLCoder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The messaging connection aliases of the server by name, and which is the default. With no
 * default alias, documents and triggers stay local to the server. The aliases are kept in one file,
 * config/messaging.cnf: "aliases", a list of alias records (of UMConnectionAlias), and
 * "defaultAlias". They are created from it when first asked for (triggers ask as their packages
 * load) and started with the server; while it runs, enabled aliases that are not connected are
 * started again every watt.server.messaging.connectionAlias.retryPeriod seconds (default 20).
 */
public class RuntimeConfiguration {

    private final Map<String, ConnectionAlias> aliases = new ConcurrentHashMap<>();
    private volatile String defaultAliasName;
    private boolean loaded;
    private ScheduledExecutorService restarts;

    /** The default alias, or null. */
    public ConnectionAlias getDefaultConnectionAlias() throws MessagingSubsystemException {
        String name = getDefaultConnectionAliasName();
        return name == null ? null : getConnectionAlias(name);
    }

    public String getDefaultConnectionAliasName() {
        load();
        return defaultAliasName;
    }

    public ConnectionAlias getConnectionAlias(String name) throws MessagingSubsystemException {
        load();
        ConnectionAlias alias = aliases.get(name);
        if (alias == null) {
            throw new MessagingSubsystemException(MessagingBundle.ALIAS_NOT_FOUND, name);
        }
        return alias;
    }

    /**
     * Creates the aliases of the server's file, once, and writes it back: their passwords go to
     * the password store.
     */
    private synchronized void load() {
        if (loaded) {
            return;
        }
        loaded = true;
        File file = Server.getResources().getConfigFile("messaging.cnf");
        try {
            Values cnf = file.exists() ? new XMLCoder().readFromFile(file) : new Values();
            Object list = cnf.get("aliases");
            List<IData> saved = new ArrayList<>();
            for (IData data : list instanceof IData[] ? (IData[]) list : new IData[0]) {
                try {
                    ConnectionAlias alias = new UMConnectionAlias(data);
                    aliases.put(alias.getName(), alias);
                    saved.add(alias.getAsData(false));
                } catch (Exception e) {
                    JournalLogger.logError(9998, 153, "connection alias " + Values.use(data).getString("aliasName"), e);
                }
            }
            defaultAliasName = cnf.getNonEmptyString("defaultAlias");
            if (file.exists()) {
                new XMLCoder().writeToFile(file, new Values(new Object[][] {
                        {"aliases", saved.toArray(new IData[0])}, {"defaultAlias", defaultAliasName}}));
            }
        } catch (IOException e) {
            JournalLogger.logError(9998, 153, file, e);
        }
    }

    /** Starts the enabled aliases, and from then on starts again those that are not connected. */
    public synchronized void start() {
        load();
        startEnabled();
        long period = Math.max(1, Config.getIntProperty(20, "watt.server.messaging.connectionAlias.retryPeriod"));
        restarts = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "messaging alias restarts");
            t.setDaemon(true);
            return t;
        });
        restarts.scheduleWithFixedDelay(this::startEnabled, period, period, TimeUnit.SECONDS);
    }

    /** Starts the enabled aliases that are neither connected nor reconnecting. */
    private void startEnabled() {
        for (ConnectionAlias alias : aliases.values()) {
            if (alias.isEnabled()) {
                try {
                    alias.start();
                } catch (Exception e) {
                    JournalLogger.logError(9998, 153, "connection alias " + alias.getName(), e);
                }
            }
        }
    }

    /** Stops the aliases and forgets them. */
    public void shutdown() {
        ScheduledExecutorService r;
        synchronized (this) {
            r = restarts;
            restarts = null;
        }
        if (r != null) {
            r.shutdownNow();
            try {
                r.awaitTermination(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        for (ConnectionAlias alias : aliases.values()) {
            alias.stop();
        }
        synchronized (this) {
            aliases.clear();
            defaultAliasName = null;
            loaded = false;
        }
    }
}
