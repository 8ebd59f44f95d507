/*
 * Tests the task scheduler on a test server whose home is built fresh for each test: tasks of one
 * Java service are added, changed, suspended, deleted, restarted and read back, and their runs
 * checked through a log file. The service appends a "tag user time" line and may sleep; stick adds
 * a task with its inputs, runs reads that tag's lines back, and await polls a condition until it
 * holds or 15 seconds pass. state and gone read the stored task rows, and nextRunColumn reads or
 * writes the NEXTRUN column directly. One test covers the JDBC pools and another works out next
 * runs without any server.
 */
package com.wm.app.b2b.server.scheduler;

import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.TestServer;
import com.wm.app.b2b.server.jdbc.JDBCOfflineConfig;
import com.wm.data.IDataFactory;
import com.wm.jdbc.IJDBCConnPool;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import static org.junit.jupiter.api.Assertions.*;

class SchedulerTest {

    /**
     * The logged line is the tag, the name of the user the task ran as and the current time in
     * milliseconds, separated by single spaces, which is what runs splits on.
     */
    static final String SERVICE = "package sched;\n"
            + "import com.wm.data.*;\nimport com.wm.app.b2b.server.*;\nimport java.nio.file.*;\n"
            + "public class svc {\n"
            + "  public static void record(IData p) throws Exception {\n"
            + "    IDataCursor c = p.getCursor();\n"
            + "    User u = InvokeState.getCurrentUser();\n"
            + "    Files.writeString(Path.of(IDataUtil.getString(c, \"file\")), IDataUtil.getString(c, \"tag\") + \" \" + u.getName()\n"
            + "        + \" \" + System.currentTimeMillis() + \"\\n\", StandardOpenOption.CREATE, StandardOpenOption.APPEND);\n"
            + "    String sleep = IDataUtil.getString(c, \"sleep\");\n"
            + "    if (sleep != null) Thread.sleep(Long.parseLong(sleep));\n"
            + "  }\n"
            + "}\n";
    static final String RECORD = "sched.svc:record";
    static final String ADMIN = "Administrator";
    /**
     * An hourly interval keeps a repeating task from running twice within one test.
     */
    static final long HOUR = 3600000;

    File home;
    File log;

    @BeforeEach
    void home() throws Exception {
        // A new home per test, so tasks and the log never carry over between tests.
        home = TestServer.newHome();
        log = new File(home, "runs.txt");
        TestServer.addJavaServices(home, "Sched", "sched.svc", SERVICE, "record");
        new File(home, "config").mkdirs();
        // Administrator can run tasks; guest is a disabled user, used to get the "is disabled"
        // suspension.
        Files.writeString(new File(home, "config/users.cnf").toPath(), "Administrator=enabled\nguest=disabled\n");
    }

    @AfterEach
    void stop() {
        TestServer.stop();
    }

    /** Adds a task of the test service, which sleeps sleep[0] ms when given. */
    ScheduledTask stick(String tag, String svc, String user, long lateness, int action, ScheduledTask.Time time,
            String... sleep) throws Exception {
        // A missing service or user is not rejected here; the test expects the scheduler to
        // suspend such a task when it comes due.
        ScheduledTask t = new ScheduledTask(tag, svc, "$any", user, lateness, action);
        t.setTime(time);
        // sleep is null when no value is given, so the service then does not sleep.
        t.setInputs(IDataFactory.create(new Object[][] {{"file", log.getPath()}, {"tag", tag}, {"sleep", sleep.length > 0 ? sleep[0] : null}}));
        ScheduleManager.addTask(t);
        return t;
    }

    /** The runs of the task with that tag: "tag user time" lines. */
    List<String[]> runs(String tag) throws Exception {
        List<String[]> runs = new ArrayList<>();
        for (String line : log.exists() ? Files.readAllLines(log.toPath()) : List.<String>of()) {
            // The trailing space keeps one tag from matching another tag that begins with it.
            if (line.startsWith(tag + " ")) {
                runs.add(line.split(" "));
            }
        }
        return runs;
    }

    static void await(Callable<Boolean> done) throws Exception {
        // Polls every 50 ms for up to 15 seconds; a condition that stays false fails with "timed
        // out".
        long end = System.currentTimeMillis() + 15000;
        while (!done.call()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(50);
        }
    }

    static int state(ScheduledTask t) throws SQLException {
        // Reads the stored copy rather than the object given to addTask, so changes the scheduler
        // makes show up.
        return ScheduleManager.getTask(t.getUUID()).getState();
    }

    /** Whether the task is no longer in the table (or deleted: state 3). */
    static boolean gone(ScheduledTask t) {
        try {
            ScheduleManager.getTask(t.getUUID());
            return false;
        } catch (SQLException e) {
            // A missing task shows up as an SQLException with this code; any other SQL error fails
            // the assertion.
            assertEquals(2147483510, e.getErrorCode());
            return true;
        }
    }

    @Test
    void tasksRunAtTheirTimeAsTheirUserWithTheirInputs() throws Exception {
        TestServer.start(home);
        long now = System.currentTimeMillis();
        // Due one second from now: it must run once, as Administrator, not before now + 1000, and
        // its row is then removed.
        ScheduledTask once = stick("once", RECORD, ADMIN, 0, 0, new ScheduledTask.OneTime(now + 1000, now + 1000));
        // Repeats every 700 ms from now; the check on the gap between the first two runs only asks
        // for at least 300 ms.
        stick("every", RECORD, ADMIN, 0, 0, new ScheduledTask.Simple(700, false, now, -1));
        // Every bit of each mask is set (60 minutes, 24 hours, 31 days, 7 weekdays, 12 months), so
        // it is due each whole minute from the start of the current minute.
        ScheduledTask mask = stick("mask", RECORD, ADMIN, 0, 0, new ScheduledTask.Mask((1L << 60) - 1, (1 << 24) - 1,
                0x7fffffff, 0x7f, 0xfff, false, now - now % 60000, -1));

        await(() -> runs("once").size() == 1 && runs("every").size() >= 2 && runs("mask").size() >= 1);
        assertEquals(ADMIN, runs("once").get(0)[1]);
        assertTrue(Long.parseLong(runs("once").get(0)[2]) >= now + 1000);
        assertTrue(Long.parseLong(runs("every").get(1)[2]) - Long.parseLong(runs("every").get(0)[2]) >= 300);
        await(() -> gone(once));
        long next = ScheduleManager.getTask(mask.getUUID()).getNextRun();
        // The mask's next run lies after now and on a minute boundary.
        assertTrue(next > now && next % 60000 == 0);
    }

    @Test
    void tasksAddedChangedSuspendedAndDeletedTakeEffectAtOnce() throws Exception {
        TestServer.start(home);
        long now = System.currentTimeMillis();
        // Hourly and starting now, so it runs once and then waits an hour.
        ScheduledTask every = stick("every", RECORD, ADMIN, 0, 0, new ScheduledTask.Simple(HOUR, false, now, -1));
        await(() -> runs("every").size() == 1);
        ScheduledTask once = stick("once", RECORD, ADMIN, 0, 0, new ScheduledTask.OneTime(now + 3000, now + 3000));
        // Cut to one second; updateTask must take effect without a restart, and the one-time task
        // at now + 3000 must still run within 1.5 s of its time.
        every.setTime(new ScheduledTask.Simple(1000, false, now, -1));
        ScheduleManager.updateTask(every);
        await(() -> runs("every").size() >= 3 && runs("once").size() == 1);
        assertTrue(Long.parseLong(runs("once").get(0)[2]) < now + 4500);
        assertEquals(1000, ScheduleManager.getTask(every.getUUID()).getInterval());
        await(() -> gone(once));
        // Once the one-time task is gone only the repeating one is listed.
        assertEquals(every.getUUID(), ScheduleManager.getTasks(false, false)[0].getUUID());

        // Status 2 suspends; the first wait lets a run already under way finish before counting,
        // and the second checks that no run came in the next 1.5 s.
        ScheduleManager.setTaskStatus(every.getUUID(), 2);
        Thread.sleep(1500);
        int suspended = runs("every").size();
        Thread.sleep(1500);
        assertEquals(suspended, runs("every").size());
        // Status 0 makes the task active again, so runs resume.
        ScheduleManager.setTaskStatus(every.getUUID(), 0);
        await(() -> runs("every").size() > suspended);
        assertTrue(ScheduleManager.deleteTask(every.getUUID()));
        assertTrue(gone(every));
    }

    @Test
    void invalidTasksAreSuspendedAndLateTasksFollowTheirLatenessAction() throws Exception {
        TestServer.start(home);
        long now = System.currentTimeMillis();
        // Unknown service, unknown user and disabled user: each is due now and must end in state 2
        // with a matching last error and no run.
        ScheduledTask noService = stick("nosvc", "sched.svc:missing", ADMIN, 0, 0, new ScheduledTask.OneTime(now, now));
        ScheduledTask noUser = stick("nouser", RECORD, "nobody", 0, 0, new ScheduledTask.OneTime(now, now));
        ScheduledTask disabled = stick("disabled", RECORD, "guest", 0, 0, new ScheduledTask.OneTime(now, now));
        // These tasks are 5000 ms late against a lateness of 1000 ms, so the lateness action
        // applies: 0 runs anyway, 1 skips to the next interval, 2 suspends.
        stick("lateRun", RECORD, ADMIN, 1000, 0, new ScheduledTask.OneTime(now - 5000, now - 5000));
        ScheduledTask lateSkip = stick("lateSkip", RECORD, ADMIN, 1000, 1, new ScheduledTask.Simple(HOUR, false, now - 5000, -1));
        ScheduledTask lateSuspend = stick("lateSuspend", RECORD, ADMIN, 1000, 2, new ScheduledTask.OneTime(now - 5000, now - 5000));

        await(() -> state(noService) == 2 && state(noUser) == 2 && state(disabled) == 2 && state(lateSuspend) == 2
                && runs("lateRun").size() == 1 && ScheduleManager.getTask(lateSkip.getUUID()).getNextRun() > now);
        assertEquals("Service sched.svc:missing does not exist", ScheduleManager.getTask(noService.getUUID()).getLastError());
        assertEquals("User nobody does not exist", ScheduleManager.getTask(noUser.getUUID()).getLastError());
        assertEquals("User guest is disabled", ScheduleManager.getTask(disabled.getUUID()).getLastError());
        // The skipped task moves one interval past its start, now - 5000 + HOUR, and stays in
        // state 0.
        assertEquals(now - 5000 + HOUR, ScheduleManager.getTask(lateSkip.getUUID()).getNextRun());
        assertEquals(0, state(lateSkip));
        for (String tag : new String[] {"nosvc", "nouser", "disabled", "lateSkip", "lateSuspend"}) {
            assertEquals(0, runs(tag).size(), tag);
        }
    }

    @Test
    void tasksAreChangedAndReadBack() throws Exception {
        TestServer.start(home);
        long now = System.currentTimeMillis();
        // Due in an hour, so it does not run during the test.
        ScheduledTask t = stick("later", RECORD, ADMIN, 0, 0, new ScheduledTask.OneTime(now + HOUR, now + HOUR));
        ScheduledTask internal = new ScheduledTask("internal", RECORD, "$any", ADMIN, 0, 0);
        internal.setTime(new ScheduledTask.OneTime(now + HOUR, now + HOUR));
        // An internal task is kept out of the user task listings checked below.
        internal.setInternalTask(true);
        ScheduleManager.addTask(internal);

        // A new object carrying t's UUID replaces every field of t: description, user guest,
        // lateness action 2, and a Simple time running from end every hour from now + 2h to now +
        // 5h.
        ScheduledTask changed = new ScheduledTask("changed", RECORD, "$any", "guest", 0, 2);
        changed.setUUID(t.getUUID());
        changed.setTime(new ScheduledTask.Simple(HOUR, true, now + 2 * HOUR, now + 5 * HOUR));
        ScheduleManager.updateTask(changed);
        ScheduledTask read = ScheduleManager.getTask(t.getUUID());
        // Type 1 goes with a Simple time, and the next run equals the start because the start is
        // still in the future.
        assertEquals(Arrays.asList("changed", "guest", 1, 2, HOUR, true, now + 2 * HOUR, now + 5 * HOUR, now + 2 * HOUR, false),
                Arrays.asList(read.getDescription(), read.getUser(), read.getType(), read.getLatenessAction(), read.getInterval(),
                        read.getRunFromEnd(), read.getStart(), read.getEnd(), read.getNextRun(), read.isInternalTask()));
        assertEquals(t.getUUID(), ScheduleManager.getTasks(false, false)[0].getUUID());

        ScheduleManager.setTaskStatus(t.getUUID(), 2);
        assertEquals(2, state(t));
        ScheduleManager.setTaskStatus(t.getUUID(), 0);
        assertEquals(0, state(t));

        // getTaskIDs(false, false) gives only user tasks and (false, true) only internal ones;
        // (true, false) gives none here.
        assertArrayEquals(new String[] {t.getUUID()}, ScheduleDB.getTaskIDs(false, false));
        assertArrayEquals(new String[] {internal.getUUID()}, ScheduleDB.getTaskIDs(false, true));
        assertEquals(0, ScheduleDB.getTaskIDs(true, false).length);
        assertEquals(1, ScheduleManager.getTasks(false, false).length);

        assertTrue(ScheduleManager.deleteTask(t.getUUID()));
        assertTrue(gone(t));
        // A second delete finds nothing and returns false, and setting the status of a missing
        // task throws SQLException.
        assertFalse(ScheduleManager.deleteTask(t.getUUID()));
        assertThrows(SQLException.class, () -> ScheduleManager.setTaskStatus(t.getUUID(), 2));
        // A target other than $any that names no known node is rejected when the task is added.
        assertThrows(ServiceException.class, () -> ScheduleManager.addTask(
                new ScheduledTask("elsewhere", RECORD, "no-such-node.invalid", ADMIN, 0, 0)));
    }

    @Test
    void tasksSurviveARestartAndRunningOnesArePutRight() throws Exception {
        TestServer.start(home);
        long now = System.currentTimeMillis();
        // Both tasks sleep 60 s after logging, so they are still running, state 1, when the server
        // stops.
        ScheduledTask stuckOnce = stick("stuckOnce", RECORD, ADMIN, 0, 0, new ScheduledTask.OneTime(now, now), "60000");
        ScheduledTask stuckEvery = stick("stuckEvery", RECORD, ADMIN, 0, 0, new ScheduledTask.Simple(HOUR, false, now, -1), "60000");
        await(() -> runs("stuckOnce").size() == 1 && runs("stuckEvery").size() == 1);
        await(() -> state(stuckOnce) == 1 && state(stuckEvery) == 1);
        // Due two seconds later, possibly while the server is down; it must run once after the
        // restart.
        long at = System.currentTimeMillis() + 2000;
        ScheduledTask soon = stick("soon", RECORD, ADMIN, 0, 0, new ScheduledTask.OneTime(at, at));
        TestServer.stop();

        long restart = System.currentTimeMillis();
        TestServer.start(home);
        // On restart a one-time task left running is suspended, while a repeating one is made
        // active again with its next run one interval after its start, now + HOUR, and is not run
        // again.
        assertEquals(2, state(stuckOnce));
        assertEquals(0, state(stuckEvery));
        assertEquals(now + HOUR, ScheduleManager.getTask(stuckEvery.getUUID()).getNextRun());
        await(() -> runs("soon").size() == 1);
        assertTrue(Long.parseLong(runs("soon").get(0)[2]) >= restart);
        assertEquals(1, runs("stuckEvery").size());
        await(() -> gone(soon));
    }

    @Test
    void timesAreStoredInUTCAndMigratedOnce() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        DateTimeZone jodaZone = DateTimeZone.getDefault();
        // Kolkata is UTC+5:30, a fixed offset of 5.5 × 3600000 = 19800000 ms; both the JDK and
        // Joda defaults are set, and both are restored in finally so later tests keep the usual
        // zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        DateTimeZone.setDefault(DateTimeZone.forID("Asia/Kolkata"));
        try {
            TestServer.start(home);
            File cnf = new File(home, "config/server.cnf");
            // The first start records the migration in server.cnf.
            assertTrue(Files.readString(cnf.toPath()).contains("watt.server.scheduler.migratedToUTC=true"));
            long at = System.currentTimeMillis() + HOUR;
            ScheduledTask t = stick("utc", RECORD, ADMIN, 0, 0, new ScheduledTask.OneTime(at, at));
            long offset = 19800000;
            // The stored column, read back in the local zone, is 19800000 ms behind because the
            // value is kept in UTC, while getNextRun gives the true time.
            assertEquals(at - offset, nextRunColumn(t, null));
            assertEquals(at, ScheduleManager.getTask(t.getUUID()).getNextRun());

            // as an older server left it: local time, and no record of the migration
            nextRunColumn(t, at);
            TestServer.stop();
            // With the flag removed the next start must shift the local value to UTC exactly once
            // and write the flag back.
            Files.writeString(cnf.toPath(), Files.readString(cnf.toPath()).replace("watt.server.scheduler.migratedToUTC=true", ""));
            TestServer.start(home);
            assertEquals(at - offset, nextRunColumn(t, null));
            assertEquals(at, ScheduleManager.getTask(t.getUUID()).getNextRun());
            assertTrue(Files.readString(cnf.toPath()).contains("watt.server.scheduler.migratedToUTC=true"));
        } finally {
            TimeZone.setDefault(zone);
            DateTimeZone.setDefault(jodaZone);
        }
    }

    /** The NEXTRUN column of the task as stored; a value given is stored first. */
    static long nextRunColumn(ScheduledTask t, Long set) throws Exception {
        // Borrows a connection from the internal pool, waiting up to 1000 ms, and gives it back in
        // finally even when a statement fails.
        IJDBCConnPool pool = JDBCConnectionManager.getConnPool("ISInternal");
        Connection c = pool.getConnection(1000);
        try {
            if (set != null) {
                try (PreparedStatement s = c.prepareStatement("UPDATE IS_USER_TASKS SET NEXTRUN=?, STARTTIME=? WHERE UUID=?")) {
                    s.setTimestamp(1, new java.sql.Timestamp(set));
                    s.setTimestamp(2, new java.sql.Timestamp(set));
                    s.setString(3, t.getUUID());
                    s.executeUpdate();
                }
            }
            try (PreparedStatement s = c.prepareStatement("SELECT NEXTRUN FROM IS_USER_TASKS WHERE UUID=?")) {
                s.setString(1, t.getUUID());
                ResultSet rs = s.executeQuery();
                // The task row is expected to exist; its timestamp is returned in milliseconds.
                rs.next();
                return rs.getTimestamp(1).getTime();
            }
        } finally {
            pool.releaseConnection(c);
        }
    }

    @Test
    void poolsTellTheirVendorAndKeepTheirRules() throws Exception {
        TestServer.start(home);
        // The internal database is vendor 0; the four drivers below map in order to 1 to 4.
        assertEquals(0, JDBCConnectionManager.getConnPool("ISInternal").getDBVendor());
        String[] drivers = {"com.wm.dd.jdbc.oracle.OracleDriver", "com.wm.dd.jdbc.sqlserver.SQLServerDriver",
                "com.wm.dd.jdbc.db2.DB2Driver", "com.wm.dd.jdbc.sybase.SybaseDriver"};
        for (int i = 0; i < drivers.length; i++) {
            // Each save rewrites the Xref pool with a new driver and URL, and the next lookup sees
            // it without a restart.
            JDBCOfflineConfig.saveConfiguration(home.getPath(), new ArrayList<>(List.of("Xref")), drivers[i], "jdbc:none:" + i, "u", null, null);
            assertEquals(i + 1, JDBCConnectionManager.getConnPool("Xref").getDBVendor());
        }
        // A function with no pool is refused, and the message names it in quotes.
        Exception e = assertThrows(Exception.class, () -> JDBCConnectionManager.getConnPool("ProcessEngine"));
        assertTrue(e.getMessage().contains("\"ProcessEngine\""));
        // The connection fails on the last driver saved, and the error names it.
        SQLException noDriver = assertThrows(SQLException.class, () -> JDBCConnectionManager.getConnPool("Xref").getConnection(100));
        assertTrue(noDriver.getMessage().contains("SybaseDriver"));

        // a pool of one connection to the internal database
        Files.writeString(new File(home, "config/jdbc/pool/One.xml").toPath(), Files.readString(
                new File(home, "config/jdbc/pool/Embedded Database Pool.xml").toPath()).replace(">10<", ">1<"));
        // DocumentHistory is pointed at the new pool.
        Path fn = new File(home, "config/jdbc/function/DocumentHistory.xml").toPath();
        Files.writeString(fn, Files.readString(fn).replace("<null name=\"connPoolAlias\"/>", "<value name=\"connPoolAlias\">One</value>"));
        IJDBCConnPool pool = JDBCConnectionManager.getConnPool("DocumentHistory");
        Connection c = pool.getConnection(100);
        // With the only connection out, a second borrow gives up after 200 ms with SQLException.
        assertThrows(SQLException.class, () -> pool.getConnection(200));
        // An uncommitted insert on a released connection must not persist: the same connection
        // comes back and the table count is 0.
        c.setAutoCommit(false);
        c.createStatement().executeUpdate("INSERT INTO IS_OAUTH_SCOPE VALUES ('left open')");
        pool.releaseConnection(c);
        Connection again = pool.getConnection(100);
        assertSame(c, again);
        ResultSet rs = again.createStatement().executeQuery("SELECT COUNT(*) FROM IS_OAUTH_SCOPE");
        rs.next();
        assertEquals(0, rs.getInt(1));
        // A failing test statement makes the pool drop the connection on its way back, so the next
        // borrow opens a new one and the old one is closed.
        pool.setTestConnStatement("SELECT COUNT(*) FROM NO_SUCH_TABLE");
        pool.releaseConnection(again);
        Connection fresh = pool.getConnection(100);
        assertNotSame(c, fresh);
        assertTrue(c.isClosed());
        // removeConnection closes the connection it takes out.
        pool.removeConnection(fresh);
        assertTrue(fresh.isClosed());
    }

    @Test
    void nextRunsFollowEachKindOfTime() throws Exception {
        // No server is started: next runs are worked out on the task objects alone.
        long now = System.currentTimeMillis();
        ScheduledTask once = new ScheduledTask("d", RECORD, "$any", ADMIN, 0, 0);
        // For OneTime the next run is the second value, now + 5; once that is used there is none
        // left, so updateNextRun gives -1 and the task is expired.
        once.setTime(new ScheduledTask.OneTime(now, now + 5));
        assertEquals(now + 5, once.getNextRun());
        assertEquals(-1, once.updateNextRun());
        assertTrue(once.isExpired());

        ScheduledTask simple = new ScheduledTask("d", RECORD, "$any", ADMIN, 0, 0);
        simple.setTime(new ScheduledTask.Simple(1000, false, now - 2500, now + 1000));
        // Before any update the next run is the start, now - 2500.
        assertEquals(now - 2500, simple.getNextRun());
        // From now - 2500 every 1000 ms the runs are now - 1500, now - 500, now + 500, so the next
        // is now + 500, still before the end at now + 1000.
        assertEquals(now + 500, new ScheduledTask.Simple(1000, false, now - 2500, now + 1000).next(now));
        // A start still in the future is itself the next run.
        assertEquals(now + 2000, new ScheduledTask.Simple(1000, false, now + 2000, -1).next(now));
        // The end at now + 400 comes before now + 500, so there is no next run: -1.
        assertEquals(-1, new ScheduledTask.Simple(1000, false, now - 2500, now + 400).next(now));
        // Running from end, the next run is one interval after now: now + 10000.
        assertEquals(now + 10000, new ScheduledTask.Simple(10000, true, now - 2500, -1).next(now));
        assertThrows(ServiceException.class, () -> simple.setTime(new ScheduledTask.Simple(0, false, now, -1)));

        Calendar c = Calendar.getInstance();
        // clear zeroes every field first, milliseconds included, so only the fields set count.
        c.clear();
        c.set(2100, Calendar.JANUARY, 1, 0, 0, 7);
        long start = c.getTimeInMillis();
        // minute 30 of 14:00 and 16:00 on Mondays (bit 1) in March (bit 2)
        ScheduledTask mask = new ScheduledTask("d", RECORD, "$any", ADMIN, 0, 0);
        mask.setTime(new ScheduledTask.Mask(1L << 30, 1 << 14 | 1 << 16, 0x7fffffff, 1 << 1, 1 << 2, false, start, -1));
        // The first match after the start is 14:30 on this day, which the test expects to be a
        // Monday; updateNextRun returns the same time.
        c.set(2100, Calendar.MARCH, 1, 14, 30, 0);
        assertEquals(c.getTimeInMillis(), mask.getNextRun());
        assertEquals(c.getTimeInMillis(), mask.updateNextRun());
        // Starting one millisecond after that match, the next is 16:30 the same day.
        mask.setTime(new ScheduledTask.Mask(1L << 30, 1 << 14 | 1 << 16, 0x7fffffff, 1 << 1, 1 << 2, false, c.getTimeInMillis() + 1, -1));
        c.set(Calendar.HOUR_OF_DAY, 16);
        assertEquals(c.getTimeInMillis(), mask.getNextRun());
        // With only hour 14 and an end one hour after the start, no match falls before the end, so
        // the task is expired.
        mask.setTime(new ScheduledTask.Mask(1L << 30, 1 << 14, 0x7fffffff, 1 << 1, 1 << 2, false, start, start + HOUR));
        assertTrue(mask.isExpired());
        // February 30
        assertThrows(ServiceException.class, () -> mask.setTime(new ScheduledTask.Mask(1, 1, 1 << 29, 0x7f, 1 << 1, false, start, -1)));
        // Updating a task with no time set throws.
        assertThrows(ServiceException.class, () -> new ScheduledTask("d", RECORD, "$any", ADMIN, 0, 0).updateNextRun());
    }
}
