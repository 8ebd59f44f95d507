package com.wm.app.b2b.server.scheduler;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.cluster.CMException;
import com.wm.app.b2b.server.quiesce.handlers.SchedulerQuiesceHandler;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.SQLException;

/**
 * The scheduler: at start it readies the task table (ScheduleDB.init) and runs the scheduler
 * thread, which runs the next due task (ScheduleDB.runNextTask) and then waits as long as that
 * answers, or until wakeup(). Its public calls add, change and read the tasks.
 */
public class ScheduleManager {

    static final String MIGRATED_TO_UTC = "watt.server.scheduler.migratedToUTC";

    private static final SchedulerQuiesceHandler QUIESCE_HANDLER = new SchedulerQuiesceHandler();
    private static final Object LOCK = new Object();

    private static volatile boolean running;
    private static boolean woken;
    private static Thread thread;

    /**
     * Readies the table, moves the stored times to UTC once (then records that in server.cnf)
     * and starts the scheduler thread.
     */
    public static synchronized void init() throws Exception {
        if (!ScheduleDB.init()) {
            JournalLogger.logError(1, 137, "the scheduler is not started: its database is not ready");
            return;
        }
        if (!Config.getBooleanProperty(false, MIGRATED_TO_UTC)) {
            ScheduleDB.migrateAllTargetTaskToUTCTimeZone();
            Config.setProperty(MIGRATED_TO_UTC, "true");
            Server.saveConfiguration();
        }
        ScheduleDB.deleteDeleted();
        running = true;
        thread = new Thread(ScheduleManager::loop, "Scheduler");
        thread.setDaemon(true);
        thread.start();
    }

    /** Ends the scheduler thread, waiting for the step it is in. */
    public static void shutdown() {
        Thread t;
        synchronized (ScheduleManager.class) {
            running = false;
            t = thread;
            thread = null;
        }
        wakeup();
        if (t != null) {
            try {
                t.join(30000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private static void loop() {
        while (running) {
            long wait = ScheduleDB.runNextTask();
            synchronized (LOCK) {
                try {
                    if (running && !woken && wait > 0) {
                        LOCK.wait(wait);
                    }
                } catch (InterruptedException e) {
                    return;
                }
                woken = false;
            }
        }
    }

    /** Makes the scheduler thread look for a due task now. */
    public static void wakeup() {
        synchronized (LOCK) {
            woken = true;
            LOCK.notifyAll();
        }
    }

    /** Stores a new task and wakes the scheduler thread. */
    public static void addTask(ScheduledTask task) throws SQLException, IOException, ServiceException {
        ScheduleDB.stickTheTaskInTheDB(task);
        wakeup();
    }

    /** Stores the task's new settings under its uuid and wakes the scheduler thread. */
    public static void updateTask(ScheduledTask task) throws SQLException, IOException, ServiceException {
        ScheduleDB.updateTheTaskInTheDB(task);
        wakeup();
    }

    /** Sets the task's state (0 ready, 2 suspended, ...) and wakes the scheduler thread. */
    public static boolean setTaskStatus(String uuid, int state) throws SQLException {
        boolean set = ScheduleDB.setTaskStatusInDB(uuid, state);
        wakeup();
        return set;
    }

    /** Deletes the task and wakes the scheduler thread. */
    public static boolean deleteTask(String uuid) throws SQLException {
        boolean deleted = ScheduleDB.deleteTaskFromDb(uuid);
        wakeup();
        return deleted;
    }

    public static ScheduledTask getTask(String uuid) throws SQLException {
        return ScheduleDB.getTaskFromDB(uuid);
    }

    public static ScheduledTask[] getTasks(boolean internalTasksOnly, boolean thisISOnly) throws SQLException {
        return ScheduleDB.getTasks(internalTasksOnly, thisISOnly);
    }

    public static boolean isRunning() {
        return running;
    }

    public static void debug(String message) {
        JournalLogger.logDebug(0, 137, message);
    }

    public static SchedulerQuiesceHandler getSchedulerQuiesceHandler() {
        return QUIESCE_HANDLER;
    }

    /** This node's name: watt.server.scheduler.logical.hostname, else the host's name. */
    public static String getNodeName() throws CMException, UnknownHostException {
        String name = Config.getProperty("", "watt.server.scheduler.logical.hostname").trim();
        return name.length() > 0 ? name : InetAddress.getLocalHost().getHostName();
    }

    /** getNodeName() without quotes (it goes into SQL text), or "" when it cannot be had. */
    public static String safeGetNodeName() {
        try {
            return getNodeName().replace("'", "");
        } catch (CMException | UnknownHostException e) {
            return "";
        }
    }

    /** The longest wait between two looks for a due task: watt.server.scheduler.maxWait seconds. */
    public static long getMaxWait() {
        return Config.getIntProperty(60, "watt.server.scheduler.maxWait") * 1000L;
    }

    /**
     * How many scheduled tasks may run at once: watt.server.scheduler.threadThrottle percent of
     * the server's thread pool (watt.server.threadPool), at least one.
     */
    public static int getThreadThrottle() {
        int pool = Config.getIntProperty(75, "watt.server.threadPool");
        return Math.max(1, pool * Config.getIntProperty(75, "watt.server.scheduler.threadThrottle") / 100);
    }
}
