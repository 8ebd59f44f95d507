package com.wm.app.b2b.server.scheduler;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;

import java.util.Calendar;
import java.util.UUID;

/**
 * A scheduled task: the service it runs, as which user, with which inputs, at which times (one
 * time, every interval, or the minutes a calendar mask selects), and its state in the table
 * IS_USER_TASKS (0 ready, 1 running, 2 suspended, 3 deleted). A next run of -1 means none is
 * left: the task has expired. Times are milliseconds; an end of 0 or less means none.
 */
public class ScheduledTask {

    private String uuid = getNextUUID();
    private final String description;
    private final String service;
    private final String target;
    private final String user;
    private final long lateness;
    private final int latenessAction;
    private Time time;
    private long nextRun = -1;
    private int state;
    private String runningOn;
    private String uuidRef;
    private String lastError;
    private IData inputs;
    private boolean pinnable;
    private String pinnedNodes;
    private boolean internalTask;

    /**
     * lateness: how many milliseconds late a run may start before latenessAction applies (0 run
     * anyway, 1 skip to the next run, 2 suspend).
     */
    public ScheduledTask(String description, String service, String target, String user, long lateness,
            int latenessAction) {
        this.description = description;
        this.service = service;
        this.target = target;
        this.user = user;
        this.lateness = lateness;
        this.latenessAction = latenessAction;
    }

    public static String getNextUUID() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** ";a;b;" for the nodes a and b, or null for none. */
    public static String createPinnedNodesString(String[] nodes) {
        if (nodes == null || nodes.length == 0) {
            return null;
        }
        return ";" + String.join(";", nodes) + ";";
    }

    /** Gives the task its times; its next run becomes their first. */
    public void setTime(Time time) throws ServiceException {
        time.check();
        this.time = time;
        nextRun = time.first();
    }

    /** Moves the next run to the first of the task's times after now, or -1 when none is left. */
    public long updateNextRun() throws ServiceException {
        if (time == null) {
            throw new ServiceException("task " + uuid + " has no schedule");
        }
        nextRun = time.next(System.currentTimeMillis());
        return nextRun;
    }

    public boolean isExpired() {
        return nextRun < 0;
    }

    public String getUUID() { return uuid; }
    public void setUUID(String uuid) { this.uuid = uuid; }
    public String getDescription() { return description; }
    public String getService() { return service; }
    public String getTarget() { return target; }
    public String getUser() { return user; }
    public long getLateness() { return lateness; }
    public int getLatenessAction() { return latenessAction; }
    public long getNextRun() { return nextRun; }
    public void setNextRun(long nextRun) { this.nextRun = nextRun; }
    public int getState() { return state; }
    public void setState(int state) { this.state = state; }
    public String getRunningOn() { return runningOn; }
    public void setRunningOn(String runningOn) { this.runningOn = runningOn; }
    public String getUUIDRef() { return uuidRef; }
    public void setUUIDRef(String uuidRef) { this.uuidRef = uuidRef; }
    public String getLastError() { return lastError; }
    public IData getInputs() { return inputs; }
    public void setInputs(IData inputs) { this.inputs = inputs; }
    public boolean isPinnable() { return pinnable; }
    public void setPinnable(boolean pinnable) { this.pinnable = pinnable; }
    public String getPinnedNodesAsString() { return pinnedNodes; }
    public void setPinnedNodes(String pinnedNodes) { this.pinnedNodes = pinnedNodes; }
    public boolean isInternalTask() { return internalTask; }
    public void setInternalTask(boolean internalTask) { this.internalTask = internalTask; }

    /** The last error and its stack trace (the record keeps the message). */
    public void setError(String message, String stackTrace) {
        lastError = message;
    }

    /** 0 one time, 1 every interval, 2 calendar mask. */
    public int getType() { return time == null ? -1 : time.type; }
    public long getStart() { return time == null ? 0 : time.start; }
    public long getEnd() { return time == null ? -1 : time.end; }
    public boolean getRunFromEnd() { return time != null && time.runFromEnd; }
    public long getInterval() { return time instanceof Simple ? ((Simple) time).interval : 0; }
    public long getMinuteMask() { return time instanceof Mask ? ((Mask) time).minutes : 0; }
    public int getHourMask() { return time instanceof Mask ? ((Mask) time).hours : 0; }
    public int getDayMask() { return time instanceof Mask ? ((Mask) time).days : 0; }
    public int getWeekDayMask() { return time instanceof Mask ? ((Mask) time).weekDays : 0; }
    public int getMonthMask() { return time instanceof Mask ? ((Mask) time).months : 0; }

    /** When a task runs. */
    public abstract static class Time {

        final int type;
        final boolean runFromEnd;
        final long start;
        final long end;

        Time(int type, boolean runFromEnd, long start, long end) {
            this.type = type;
            this.runFromEnd = runFromEnd;
            this.start = start;
            this.end = end;
        }

        /** Throws when the times are not valid. */
        void check() throws ServiceException {
        }

        /** The first run, or -1. */
        abstract long first();

        /** The first run after now, or -1. */
        abstract long next(long now);

        long beforeEnd(long t) {
            return end > 0 && t > end ? -1 : t;
        }
    }

    /** One run, at nextRun (its start when new). */
    public static class OneTime extends Time {

        private final long nextRun;

        public OneTime(long start, long nextRun) {
            super(0, false, start, -1);
            this.nextRun = nextRun;
        }

        long first() {
            return nextRun;
        }

        long next(long now) {
            return -1;
        }
    }

    /**
     * A run every interval milliseconds from start until end; run from end: the interval counts
     * from the end of the last run.
     */
    public static class Simple extends Time {

        private final long interval;

        public Simple(long interval, boolean runFromEnd, long start, long end) {
            super(1, runFromEnd, start, end);
            this.interval = interval;
        }

        @Override
        void check() throws ServiceException {
            if (interval <= 0) {
                throw new ServiceException("the interval of the task must be above 0: " + interval);
            }
        }

        long first() {
            return beforeEnd(start);
        }

        long next(long now) {
            if (runFromEnd) {
                return beforeEnd(Math.max(start, now + interval));
            }
            return beforeEnd(start > now ? start : start + ((now - start) / interval + 1) * interval);
        }
    }

    /**
     * A run at each minute, from start until end, whose minute, hour, day of month, day of week
     * and month are all selected by the masks, in the server's time zone: bit m of the minutes
     * (0-59), bit h of the hours (0-23), bit d-1 of the days (1-31), bit w-1 of the week days
     * (1 Sunday to 7 Saturday) and bit m of the months (0 January to 11 December).
     */
    public static class Mask extends Time {

        /** How far ahead the next selected minute is looked for (enough for every February 29). */
        private static final int SEARCH_YEARS = 30;

        private final long minutes;
        private final int hours;
        private final int days;
        private final int weekDays;
        private final int months;

        public Mask(long minutes, int hours, int days, int weekDays, int months, boolean runFromEnd, long start,
                long end) {
            super(2, runFromEnd, start, end);
            this.minutes = minutes;
            this.hours = hours;
            this.days = days;
            this.weekDays = weekDays;
            this.months = months;
        }

        @Override
        void check() throws ServiceException {
            if (match(start) < 0) {
                throw new ServiceException("the masks of the task select no time");
            }
        }

        long first() {
            return beforeEnd(match(start));
        }

        long next(long now) {
            return beforeEnd(match(Math.max(start, now + 1)));
        }

        /** The first selected minute at or after from, or -1. */
        private long match(long from) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(from);
            if (c.get(Calendar.SECOND) != 0 || c.get(Calendar.MILLISECOND) != 0) {
                c.set(Calendar.SECOND, 0);
                c.set(Calendar.MILLISECOND, 0);
                c.add(Calendar.MINUTE, 1);
            }
            Calendar limit = (Calendar) c.clone();
            limit.add(Calendar.YEAR, SEARCH_YEARS);
            while (c.before(limit)) {
                if (!bit(months, c.get(Calendar.MONTH)) || !bit(days, c.get(Calendar.DAY_OF_MONTH) - 1)
                        || !bit(weekDays, c.get(Calendar.DAY_OF_WEEK) - 1)) {
                    c.add(Calendar.DAY_OF_MONTH, 1);
                    c.set(Calendar.HOUR_OF_DAY, 0);
                    c.set(Calendar.MINUTE, 0);
                } else if (!bit(hours, c.get(Calendar.HOUR_OF_DAY))) {
                    c.add(Calendar.HOUR_OF_DAY, 1);
                    c.set(Calendar.MINUTE, 0);
                } else if (!bit(minutes, c.get(Calendar.MINUTE))) {
                    c.add(Calendar.MINUTE, 1);
                } else {
                    return c.getTimeInMillis();
                }
            }
            return -1;
        }

        private static boolean bit(long mask, int i) {
            return (mask >> i & 1) == 1;
        }
    }
}
