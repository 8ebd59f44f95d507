/*
 * A lazily made singleton keeps trigger names in a concurrent set, so addTrigger and removeTrigger
 * may run while a round iterates over it. start and stop, callable only from this package, create
 * and shut down a single-thread scheduler, and start first stops any earlier one. Each round looks
 * every trigger up again by name and drops the ones that are gone or have no monitoring service.
 */
package com.wm.app.b2b.server.dispatcher.trigger;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.invoke.InvokeManager;
import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The triggers suspended for want of a resource, by name, whose resource monitoring service
 * decides when they resume: while the trigger manager runs, every
 * watt.server.trigger.monitoringInterval seconds each trigger's service runs as the trigger's
 * execute user, and a trigger whose service answers isAvailable "true" resumes and is dropped.
 */
public class TriggerResourceMonitor {

    /**
     * Volatile so isInitialized can read it without the lock that getInstance uses to create it.
     */
    private static volatile TriggerResourceMonitor instance;

    private final Set<String> triggers = ConcurrentHashMap.newKeySet();
    private ScheduledExecutorService timer;

    public static boolean isInitialized() {
        return instance != null;
    }

    public static synchronized TriggerResourceMonitor getInstance() {
        if (instance == null) {
            instance = new TriggerResourceMonitor();
        }
        return instance;
    }

    public int size() {
        return triggers.size();
    }

    public void addTrigger(Trigger t) {
        triggers.add(t.getName());
    }

    public void removeTrigger(String name) {
        triggers.remove(name);
    }

    synchronized void start() {
        stop();
        // Seconds between rounds, default 60 and never below 1; a setting of 0 or less gives 1.
        long interval = Math.max(1, Config.getIntProperty(60, "watt.server.trigger.monitoringInterval"));
        timer = Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, "trigger resource monitor"));
        // Fixed delay: a round starts interval seconds after the previous one ends, so slow
        // services never overlap.
        timer.scheduleWithFixedDelay(this::monitor, interval, interval, TimeUnit.SECONDS);
    }

    synchronized void stop() {
        if (timer != null) {
            // shutdownNow also interrupts a round in progress.
            timer.shutdownNow();
            timer = null;
        }
    }

    private void monitor() {
        for (String name : triggers) {
            Trigger t = TriggerManager.getDefault().getTrigger(name);
            if (t == null || t.getResourceMonitoringSvcName() == null) {
                triggers.remove(name);
                continue;
            }
            try {
                // The monitoring service runs as the trigger's execute user and gets no input.
                InvokeState.setCurrentUser(new User(t.getExecuteUser()));
                IData out = InvokeManager.getDefault().invoke(t.getResourceMonitoringSvcName(), null);
                // String.valueOf turns a missing value into "null", so only a value whose text is
                // exactly true resumes; a failing call is logged and the trigger stays for the
                // next round.
                if ("true".equals(String.valueOf(IDataUtil.get(out.getCursor(), "isAvailable")))) {
                    TriggerFacade facade = new TriggerFacade(t);
                    // Resumes as a lasting, persisted change, undoing a suspension that was also
                    // persisted, then clears the service name before the trigger leaves the set.
                    facade.setProcessingSuspended(false, false, true);
                    facade.setRetrievalSuspended(false, false, true);
                    t.resetResourceMonitoringSvcName();
                    triggers.remove(name);
                }
            } catch (Exception e) {
                JournalLogger.logError(999, 153, "TriggerResourceMonitor: " + name + ": " + e);
            }
        }
    }
}
