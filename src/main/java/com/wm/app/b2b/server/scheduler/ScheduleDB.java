/*
 * Stores scheduled tasks as rows of IS_USER_TASKS and runs them when they fall due. init takes the
 * pooled connection, fills SQL_STRINGS with the SQL text for the pool's database type, resets rows
 * this node left in state 1 and, in a cluster, re-expands tasks whose target is $all. After that
 * the scheduler calls runNextTask again and again: it locks the earliest due row, checks it, marks
 * it running and hands it to a ScheduledService thread, which invokes the service and calls
 * completeTask to write the outcome back. Creating or updating a $all task writes one child row
 * per cluster node, linked to the parent through UUIDREF, and getTasks groups those children back
 * under their parent. The static runningTasks set and schedulerThreadCount are shared by the
 * polling thread and the service threads, and together they limit how many tasks run at once.
 */
package com.wm.app.b2b.server.scheduler;

import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.StateManager;
import com.wm.app.b2b.server.ThreadManager;
import com.wm.app.b2b.server.UnknownServiceException;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.cluster.CMException;
import com.wm.app.b2b.server.cluster.ClusterManager;
import com.wm.app.b2b.server.diagnostic.DiagUtil;
import com.wm.app.b2b.server.invoke.InvokeManager;
import com.wm.app.b2b.server.ns.NSDependencyManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.quiesce.framework.QuiesceModeManager;
import com.wm.app.b2b.server.quiesce.handlers.SchedulerQuiesceHandler;
import com.wm.app.b2b.server.scheduler.resources.SchedBundle;
import com.wm.app.jdbc.JDBCConnection;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.jdbc.IJDBCConnPool;
import com.wm.lang.ns.DependencyManager;
import com.wm.lang.ns.NSName;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.coder.IDataBinCoder;
import com.wm.util.lifecycle.LifecycleEvent;
import com.wm.util.lifecycle.LifecycleListener;
import com.wm.util.lifecycle.LifecycleManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicInteger;

import org.joda.time.DateTimeZone;

/**
 * Internal helper class for ScheduleManager
 */
public class ScheduleDB {
	
    /**
     * Time in milliseconds, cast to int, that getConnection(boolean) passes to the pool when it
     * borrows a connection; 30000 lets a caller wait up to 30 seconds before the pool gives up.
     */
    private static long gTimeout = 30000L;

    /**
     * Readable values for the autocommit argument of getConnection. A caller that asks for
     * NOAUTOCOMMIT must commit or roll back itself; releaseConnection turns autocommit back on
     * before the connection goes back to the pool.
     */
    public static final boolean AUTOCOMMIT = true;
    public static final boolean NOAUTOCOMMIT = false;

    // the database type, as reported by the connection pool
    private static int gDBType;

    //keeping a list of running tasks
    private static Set<String> runningTasks = Collections.synchronizedSet(new HashSet<String>());

    // set up the SQL hashes
    private static HashMap<String,String> SQL_STRINGS = new HashMap<String,String>();

    /**
     * Keys into SQL_STRINGS. initializeSQLStrings stores the text for the current database type
     * under these keys and the accessor methods read it back. A key that was not stored for the
     * current type reads back as null.
     */
    public static final String SQL_CREATE = "create";
    public static final String SQL_INSERT = "insert";
    public static final String SQL_UPDATE = "update";
    public static final String SQL_DELSUB = "deletesubtasks";
    public static final String SQL_UPDATESTATUS = "updatestatus";
    public static final String SQL_DUMP = "dump";
    public static final String SQL_DELETE = "delete";
    
    /**
     * Counts the children of a parent. deleteParentTaskFromDb uses this count to delete a parent
     * only once no child rows remain.
     */
    public static final String SQL_SELECT_NOOFCHILDTASKS = "selectNoOfChildTasks";
    /**
     * Both task-id queries take the same internal flag twice; the running variant also requires
     * STATE = 1.
     */
    public static final String SQL_TASKIDS = "taskids";
    public static final String SQL_RUNNING_TASKIDS = "rntaskids";
    /**
     * Deletes one row by UUID. deleteTaskFromDb always follows it with SQL_DELSUB so that the
     * row's children go too.
     */
    public static final String SQL_DELETE_TASK = "deleteTask";
    /**
     * Selects the rows that are in state 1 and have RUNNINGON equal to this node, so that
     * checkTaskForConsistency can reset them at startup.
     */
    public static final String SQL_INCONSISTENT_TASKS_FORUPDATE = "inconsistentTaskForUpdate";
    /**
     * SQL_ALLTASKS lists every row not in state 3. SQL_ALLTASKSTHISIS keeps only rows whose target
     * is $any, $all or this node's name.
     */
    public static final String SQL_ALLTASKS = "alltasks";
    public static final String SQL_ALLTASKSTHISIS = "alltasksthisis";

    /**
     * SQL_SELECTTASK reads one live row. SQL_SELECTMINNEXTRUN and SQL_SELECTFORUPDATE together
     * find and lock the due task in runNextTask.
     */
    public static final String SQL_SELECTTASK = "selecttask";
    public static final String SQL_SELECTMINNEXTRUN = "selectminnextrun";
    public static final String SQL_SELECTFORUPDATE = "selectforupdate";
    
    /**
     * The quiesce queries are split into a head and a tail so that the quiesce handler's condition
     * can be placed between them. Only type 0 stores the MIN(NEXTRUN) pair, and only the other
     * types store the select-for-update pair. This matches the two branches of runNextTask.
     */
    public static final String SQL_SELECTMINNEXTRUN_QUIESCE1= "selectminnextrunquiesce1";
    public static final String SQL_SELECTMINNEXTRUN_QUIESCE2= "selectminnextrunquiesce2";
    public static final String SQL_SELECTFORUPDATE_QUIESCE1= "selectforupdatequiesce1";
    public static final String SQL_SELECTFORUPDATE_QUIESCE2 = "selectforupdatequiesce2";
    
    /**
     * Locks one row by UUID so that completeTask can change it through an updatable result set.
     */
    public static final String SQL_SELECTUUIDFORUPDATE = "selectuuidforupdate";

    /**
     * SQL_SELECTCHILDSTATE reads each child's target, state and next run, and updateTheTaskInTheDB
     * uses it during init. The two pin statements either clear INCLUDECLUSTERNODES or set it.
     */
    public static final String SQL_SELECTCHILDSTATE = "selectchildstate";
    public static final String SQL_UPDATE_NON_PINNABLE = "updateNonPinnableProperty";
    public static final String SQL_UPDATE_PINNABLE_NODES = "updatePinnableNodes";
    
    /**
     * Escape character that escape() inserts, and the one named by ESCAPE '$' in every
     * INCLUDECLUSTERNODES LIKE clause. The two must stay the same character, or a node name
     * containing '_' or '%' would match as a wildcard.
     */
    public static final String LIKE_ESCAPE_CHARACTER = "$";
    /**
     * Number of ScheduledService threads currently inside run(). It goes up when run starts and
     * down in its finally block, and runNextTask compares it with the thread throttle before it
     * starts another task.
     */
    private static AtomicInteger schedulerThreadCount = new AtomicInteger();
    /**
     * Quiesce handler read once when the class loads. runNextTask, completeTask and
     * deleteTaskFromDb report suspended or removed tasks to it; getTaskFromResultSet and
     * addChildTask check it for null before they use it.
     */
    private static SchedulerQuiesceHandler schedulerQuiesceHandler =  ScheduleManager.getSchedulerQuiesceHandler(); 
	 /**
	  * Node name that runNextTask writes on every call. completeTask reads it to prefix errors for
	  * unknown services, so it stays null until runNextTask has run at least once.
	  */
	 private static String logicalHostName = null;
    /**
     * Table name as a constant. The SQL texts in this class spell the table name out rather than
     * using this field.
     */
    public static final String tasks = "IS_USER_TASKS";
    
    
    /**
     * Looks up the message for a numeric code in the SchedBundle resource bundle and fills in the
     * given parameters.
     */
    private static String formatMessage(int code, Object[] params) {
        return BundleUtil.getString(BundleUtil.getBundle(SchedBundle.class.getName()),
                SchedBundle.getBundleCodeAsString(code), params);
    }
    
    /**
     * Same lookup as above, for messages that take no parameters.
     */
    private static String formatMessage(int code) {
        return BundleUtil.getString(BundleUtil.getBundle(SchedBundle.class.getName()),
                SchedBundle.getBundleCodeAsString(code));
    }
   

    /**
     * Accepts only the type values 0 to 4, the same values that initializeSQLStrings switches on.
     * For example, 5 throws IllegalArgumentException with message 21. init later replaces this
     * value with the vendor reported by the pool.
     */
    public static void setDBType(int type) {
        if (type != 0 && type != 1 && type != 2 && type != 3 && type != 4) {
            throw new IllegalArgumentException(formatMessage(21, new Object[] {Integer.valueOf(type)}));
        }
        gDBType = type;
    }

    /**
     * Fills SQL_STRINGS for the current gDBType, so gDBType must be set first; init sets it from
     * the pool just before the call. An unknown type falls through to default and leaves the map
     * as it was, so the accessors then return null or stale text.
     */
    public static void initializeSQLStrings() {
        switch (gDBType) {
            case 0:
                // The column list and the placeholders both come from the columns array, giving 26
                // names and 26 question marks. stickTheTaskInTheDB binds them in that same order.
                SQL_STRINGS.put(SQL_INSERT, "INSERT INTO IS_USER_TASKS (" + enumerateColumns() + ") VALUES (" + enumerateValues() + ")");

                // Sets 23 columns and then matches on UUID, so 24 parameters in the order that
                // updateTheTaskInTheDB binds them. LASTERROR and LASTSTACKTRACE are not written by
                // this statement.
                SQL_STRINGS.put(SQL_UPDATE, 
                                "UPDATE IS_USER_TASKS SET                    DESCRIPTION=? ,                    SERVICE=? ,                    TARGET=? ,                    RUNASUSER=? ,                    RUNFROMEND=? ,                    TASKTYPE=? ,                    STARTTIME=? ,                    ENDTIME=? ,                    TIMEINTERVAL=? ,                    MONTHMASK=? ,                    DAYOFWEEKMASK=? ,                    DAYOFMONTHMASK=? ,                    HOURMASK=? ,                    MINUTEMASK=? ,                    STATE=? ,                    RUNNINGON=? ,                    UUIDREF=? ,                    NEXTRUN=? ,                    LATENESS=? ,                    LATENESSACTION=? ,                    INPUTS=? ,                    INCLUDECLUSTERNODES=? ,                    INTERNALTASK=?               WHERE UUID=? ");

                SQL_STRINGS.put(SQL_DELETE_TASK, "DELETE FROM IS_USER_TASKS WHERE UUID=?");

                SQL_STRINGS.put(SQL_SELECT_NOOFCHILDTASKS, "SELECT COUNT(*) FROM IS_USER_TASKS WHERE UUIDREF=?");
                SQL_STRINGS.put(SQL_DELSUB, "DELETE FROM IS_USER_TASKS WHERE UUIDREF=?");

                // Changes the state of the parent row (UUID=?) and of its children (UUIDREF=?) in
                // one statement. Rows already in state 3 keep that state.
                SQL_STRINGS.put(SQL_UPDATESTATUS, "UPDATE IS_USER_TASKS SET STATE=? WHERE (UUID=? OR UUIDREF=?) AND STATE <> 3");

                SQL_STRINGS.put(SQL_DUMP, "SELECT " + ScheduleDB.enumerateColumns() + " FROM IS_USER_TASKS");

                // Deletes every row in state 3; deleteDeleted uses this to purge those rows.
                SQL_STRINGS.put(SQL_DELETE,"DELETE FROM IS_USER_TASKS WHERE STATE = 3");

                // Both placeholders get the same flag. 'Y' matches only rows whose INTERNALTASK is
                // 'Y'. 'N' matches rows whose INTERNALTASK is 'N' or NULL, so rows written without
                // the flag count as non-internal.
                SQL_STRINGS.put(SQL_TASKIDS, "SELECT UUID FROM IS_USER_TASKS WHERE (('Y' = ? AND (INTERNALTASK IS NOT NULL AND INTERNALTASK = 'Y')) OR ('N' = ? AND (INTERNALTASK IS NULL OR INTERNALTASK = 'N')))");

                SQL_STRINGS.put(SQL_RUNNING_TASKIDS, "SELECT UUID FROM IS_USER_TASKS WHERE STATE = 1 AND (('Y' = ? AND (INTERNALTASK IS NOT NULL AND INTERNALTASK = 'Y')) OR ('N' = ? AND (INTERNALTASK IS NULL OR INTERNALTASK = 'N')))");

                SQL_STRINGS.put(SQL_ALLTASKS, "SELECT " + ScheduleDB.enumerateColumns() + " FROM IS_USER_TASKS WHERE STATE <> 3" + " AND (('Y' = ? AND (INTERNALTASK IS NOT NULL AND INTERNALTASK = 'Y')) OR ('N' = ? AND (INTERNALTASK IS NULL OR INTERNALTASK = 'N')))");

                // The node name is pasted into the text at initialization, so a later change of
                // the node name has no effect until this method runs again. This query compares
                // TARGET exactly, while the due-task queries compare UPPER(TARGET).
                SQL_STRINGS.put(SQL_ALLTASKSTHISIS, "SELECT " + ScheduleDB.enumerateColumns() 
                            + " FROM IS_USER_TASKS WHERE STATE <> 3" + " AND (TARGET = '$any' OR TARGET = '$all' OR TARGET = '" + ScheduleManager.safeGetNodeName() + "')" + " AND (('Y' = ? AND (INTERNALTASK IS NOT NULL AND INTERNALTASK = 'Y')) OR ('N' = ? AND (INTERNALTASK IS NULL OR INTERNALTASK = 'N')))");
                
                SQL_STRINGS.put(SQL_SELECTTASK, "SELECT " + ScheduleDB.enumerateColumns() + " FROM IS_USER_TASKS WHERE UUID=? AND STATE <> 3");

                // Parameters: 1 is the node name in upper case, 2 is the current UTC time and 3 is
                // a LIKE pattern '%;node;%'. A row qualifies when its target is $any or this node,
                // it is in state 0 (or state 1 and not TASKTYPE 0), it has not ended, and it is
                // either not pinned or pinned with this node between two semicolons.
                SQL_STRINGS.put(SQL_SELECTMINNEXTRUN, "SELECT MIN(NEXTRUN)        FROM IS_USER_TASKS        WHERE (TARGET='$any'              OR UPPER(TARGET)=?)             AND ( STATE = 0 OR (STATE = 1 AND TASKTYPE <> 0)  )    AND (ENDTIME IS NULL OR ENDTIME > ?) AND (( INCLUDECLUSTERNODES IS NOT NULL AND INCLUDECLUSTERNODES LIKE ? ESCAPE '$')OR   INCLUDECLUSTERNODES IS NULL)");

				// The head stops right after WHERE. Whatever getUpdateTaskQueryQuiesceMode returns
				// is placed straight after it, followed by the tail, so the handler's text must
				// fit in front of the tail's conditions.
				SQL_STRINGS.put(SQL_SELECTMINNEXTRUN_QUIESCE1, "SELECT MIN(NEXTRUN)        FROM IS_USER_TASKS        WHERE ");

				SQL_STRINGS.put(SQL_SELECTMINNEXTRUN_QUIESCE2, " (TARGET='$any'              OR UPPER(TARGET)=?)             AND ( STATE = 0 OR (STATE = 1 AND TASKTYPE <> 0)  )    AND (ENDTIME IS NULL OR ENDTIME > ?) AND (( INCLUDECLUSTERNODES IS NOT NULL AND INCLUDECLUSTERNODES LIKE ? ESCAPE '$')OR   INCLUDECLUSTERNODES IS NULL)");

                // For type 0 this statement takes as parameter 1 the exact NEXTRUN found by
                // SQL_SELECTMINNEXTRUN, and as parameters 2 to 4 the same three filters. It has no
                // FOR UPDATE; runNextTask locks the whole table for type 0 through
                // acquireExclusiveLock.
                SQL_STRINGS.put(SQL_SELECTFORUPDATE, "SELECT " + ScheduleDB.enumerateColumns() +
                                " FROM IS_USER_TASKS "+
                                "       WHERE NEXTRUN=?" +
                                "             AND (TARGET='$any'" +
                                "                  OR UPPER(TARGET)=?)" +
                                "             AND ( STATE = 0 OR (STATE = 1 AND TASKTYPE <> 0)  ) AND (ENDTIME IS NULL OR ENDTIME > ?) " +
                                "AND (( INCLUDECLUSTERNODES IS NOT NULL AND INCLUDECLUSTERNODES LIKE ? ESCAPE '$')" +
                                "OR   INCLUDECLUSTERNODES IS NULL)");

                // Locks the row for completeTask, which then changes its state, next run, running
                // node and error columns.
                SQL_STRINGS.put(SQL_SELECTUUIDFORUPDATE, "SELECT " + ScheduleDB.enumerateColumns() + " FROM IS_USER_TASKS WHERE UUID=? FOR UPDATE");
                
                // Used only when updateTheTaskInTheDB runs with init set, so that re-created
                // children keep their earlier state.
                SQL_STRINGS.put(SQL_SELECTCHILDSTATE, "SELECT TARGET, STATE, NEXTRUN FROM IS_USER_TASKS WHERE UUIDREF=?");
                // FOR UPDATE holds the selected rows while checkTaskForConsistency changes them
                // through the result set.
                SQL_STRINGS.put(SQL_INCONSISTENT_TASKS_FORUPDATE, " SELECT TASKTYPE , STATE, ENDTIME  FROM IS_USER_TASKS  WHERE STATE = 1 AND RUNNINGON=? FOR UPDATE");
                                
                // Pin statements: the first clears the node list, the second stores the string
                // built by pinTaskOnNodes.
                SQL_STRINGS.put(SQL_UPDATE_NON_PINNABLE, "  UPDATE IS_USER_TASKS SET INCLUDECLUSTERNODES = NULL WHERE UUID=?");
                SQL_STRINGS.put(SQL_UPDATE_PINNABLE_NODES, "  UPDATE IS_USER_TASKS SET INCLUDECLUSTERNODES = ? WHERE UUID=?");
                break;
                
            // Types 1 and 3 share their text. Unlike type 0, they find MIN(NEXTRUN) in a subquery
            // and lock the result with FOR UPDATE in one statement, so runNextTask binds six
            // parameters instead of four.
            case 1: 
            case 3: 
                SQL_STRINGS.put(SQL_INSERT, "INSERT INTO IS_USER_TASKS (" + enumerateColumns() + ") VALUES (" + enumerateValues() + ")");

                SQL_STRINGS.put(SQL_UPDATE, 
                                "UPDATE IS_USER_TASKS SET                    DESCRIPTION=? ,                    SERVICE=? ,                    TARGET=? ,                    RUNASUSER=? ,                    RUNFROMEND=? ,                    TASKTYPE=? ,                    STARTTIME=? ,                    ENDTIME=? ,                    TIMEINTERVAL=? ,                    MONTHMASK=? ,                    DAYOFWEEKMASK=? ,                    DAYOFMONTHMASK=? ,                    HOURMASK=? ,                    MINUTEMASK=? ,                    STATE=? ,                    RUNNINGON=? ,                    UUIDREF=? ,                    NEXTRUN=? ,                    LATENESS=? ,                    LATENESSACTION=? ,                    INPUTS=? ,                    INCLUDECLUSTERNODES=? ,                    INTERNALTASK=?               WHERE UUID=? ");

                SQL_STRINGS.put(SQL_DELETE_TASK, "DELETE FROM IS_USER_TASKS WHERE UUID=?");
                
                SQL_STRINGS.put(SQL_SELECT_NOOFCHILDTASKS, "SELECT COUNT(*) FROM IS_USER_TASKS WHERE UUIDREF=?");
                SQL_STRINGS.put(SQL_DELSUB, "DELETE FROM IS_USER_TASKS WHERE UUIDREF=?");

                SQL_STRINGS.put(SQL_UPDATESTATUS, "UPDATE IS_USER_TASKS SET STATE=? WHERE (UUID=? OR UUIDREF=?) AND STATE <> 3");

                SQL_STRINGS.put(SQL_DUMP, "SELECT " + ScheduleDB.enumerateColumns() + " FROM IS_USER_TASKS");

                SQL_STRINGS.put(SQL_DELETE,"DELETE FROM IS_USER_TASKS WHERE STATE = 3");

                SQL_STRINGS.put(SQL_TASKIDS, "SELECT UUID FROM IS_USER_TASKS WHERE (('Y' = ? AND (INTERNALTASK IS NOT NULL AND INTERNALTASK = 'Y')) OR ('N' = ? AND (INTERNALTASK IS NULL OR INTERNALTASK = 'N')))");

                SQL_STRINGS.put(SQL_RUNNING_TASKIDS, "SELECT UUID FROM IS_USER_TASKS WHERE STATE = 1 AND (('Y' = ? AND (INTERNALTASK IS NOT NULL AND INTERNALTASK = 'Y')) OR ('N' = ? AND (INTERNALTASK IS NULL OR INTERNALTASK = 'N')))");

                SQL_STRINGS.put(SQL_ALLTASKS, "SELECT " + ScheduleDB.enumerateColumns() + " FROM IS_USER_TASKS WHERE STATE <> 3" + " AND (('Y' = ? AND (INTERNALTASK IS NOT NULL AND INTERNALTASK = 'Y')) OR ('N' = ? AND (INTERNALTASK IS NULL OR INTERNALTASK = 'N')))");

                SQL_STRINGS.put(SQL_ALLTASKSTHISIS, "SELECT " + ScheduleDB.enumerateColumns() 
                            + " FROM IS_USER_TASKS WHERE STATE <> 3" + " AND (TARGET = '$any' OR TARGET = '$all' OR TARGET = '" + ScheduleManager.safeGetNodeName() + "')" + " AND (('Y' = ? AND (INTERNALTASK IS NOT NULL AND INTERNALTASK = 'Y')) OR ('N' = ? AND (INTERNALTASK IS NULL OR INTERNALTASK = 'N')))"
                            );
                
                SQL_STRINGS.put(SQL_SELECTTASK, "SELECT " + ScheduleDB.enumerateColumns() + " FROM IS_USER_TASKS WHERE UUID=? AND STATE <> 3");

                SQL_STRINGS.put(SQL_SELECTCHILDSTATE, "SELECT TARGET, STATE, NEXTRUN FROM IS_USER_TASKS WHERE UUIDREF=?");

                SQL_STRINGS.put(SQL_INCONSISTENT_TASKS_FORUPDATE, " SELECT TASKTYPE , STATE, ENDTIME  FROM IS_USER_TASKS  WHERE STATE = 1 AND RUNNINGON=? FOR UPDATE");

				// The head stops inside the subquery's WHERE, so the quiesce handler's condition
				// limits only the subquery. The tail closes the subquery, repeats the outer
				// filters and ends with FOR UPDATE.
				SQL_STRINGS.put(SQL_SELECTFORUPDATE_QUIESCE1, "SELECT " + ScheduleDB.enumerateColumns() +
                                " FROM IS_USER_TASKS " +
                                "       WHERE NEXTRUN=(SELECT MIN(NEXTRUN) " +
                                "                             FROM IS_USER_TASKS " +
                                "                             WHERE " );

				SQL_STRINGS.put(SQL_SELECTFORUPDATE_QUIESCE2, " (TARGET='$any'                                    OR UPPER(TARGET)=?)                                AND ( STATE = 0 OR (STATE = 1 AND TASKTYPE <> 0)  )     AND (ENDTIME IS NULL OR ENDTIME > ?)AND (( INCLUDECLUSTERNODES IS NOT NULL AND INCLUDECLUSTERNODES LIKE  ? ESCAPE '$')OR   INCLUDECLUSTERNODES IS NULL)                     )             AND (TARGET='$any'                  OR UPPER(TARGET)=?)             AND ( STATE = 0 OR (STATE = 1 AND TASKTYPE <> 0)  )     AND (ENDTIME IS NULL OR ENDTIME > ?) AND (( INCLUDECLUSTERNODES IS NOT NULL AND INCLUDECLUSTERNODES LIKE  ? ESCAPE '$')OR   INCLUDECLUSTERNODES IS NULL) FOR UPDATE");

                // Parameter order: 1 node name, 2 UTC time and 3 LIKE pattern for the subquery; 4,
                // 5 and 6 are the same three values for the outer query.
                SQL_STRINGS.put(SQL_SELECTFORUPDATE, "SELECT " + ScheduleDB.enumerateColumns() +
                                " FROM IS_USER_TASKS " +
                                "       WHERE NEXTRUN=(SELECT MIN(NEXTRUN) " +
                                "                             FROM IS_USER_TASKS " +
                                "                             WHERE (TARGET='$any'" +
                                "                                    OR UPPER(TARGET)=?)" +
                                "                                AND ( STATE = 0 OR (STATE = 1 AND TASKTYPE <> 0)  )     AND (ENDTIME IS NULL OR ENDTIME > ?)" +
                                "AND (( INCLUDECLUSTERNODES IS NOT NULL AND INCLUDECLUSTERNODES LIKE  ? ESCAPE '$')" +
                                "OR   INCLUDECLUSTERNODES IS NULL)" +
                                "                     )" +
                                "             AND (TARGET='$any'" +
                                "                  OR UPPER(TARGET)=?)" +
                                "             AND ( STATE = 0 OR (STATE = 1 AND TASKTYPE <> 0)  )     AND (ENDTIME IS NULL OR ENDTIME > ?) " +
                                "AND (( INCLUDECLUSTERNODES IS NOT NULL AND INCLUDECLUSTERNODES LIKE  ? ESCAPE '$')" +
                                "OR   INCLUDECLUSTERNODES IS NULL) " +
                                "FOR UPDATE");

                SQL_STRINGS.put(SQL_SELECTUUIDFORUPDATE, "SELECT " + ScheduleDB.enumerateColumns() + " FROM IS_USER_TASKS WHERE UUID=? FOR UPDATE");

                SQL_STRINGS.put(SQL_UPDATE_NON_PINNABLE, "  UPDATE IS_USER_TASKS SET INCLUDECLUSTERNODES = NULL WHERE UUID=?");
                
                SQL_STRINGS.put(SQL_UPDATE_PINNABLE_NODES, "  UPDATE IS_USER_TASKS SET INCLUDECLUSTERNODES = ? WHERE UUID=?");
                break;
                
            // Type 2 uses table hints: UPDLOCK on writes and on the locking selects, NOLOCK on
            // several plain reads. Those reads can therefore see rows that another transaction has
            // not yet committed.
            case 2: 
                SQL_STRINGS.put(SQL_INSERT, "INSERT INTO IS_USER_TASKS (" + enumerateColumns() + ") VALUES (" + enumerateValues() + ")");

                SQL_STRINGS.put(SQL_UPDATE, 
                                "UPDATE IS_USER_TASKS WITH (UPDLOCK) SET                    DESCRIPTION=? ,                    SERVICE=? ,                    TARGET=? ,                    RUNASUSER=? ,                    RUNFROMEND=? ,                    TASKTYPE=? ,                    STARTTIME=? ,                    ENDTIME=? ,                    TIMEINTERVAL=? ,                    MONTHMASK=? ,                    DAYOFWEEKMASK=? ,                    DAYOFMONTHMASK=? ,                    HOURMASK=? ,                    MINUTEMASK=? ,                    STATE=? ,                    RUNNINGON=? ,                    UUIDREF=? ,                    NEXTRUN=? ,                    LATENESS=? ,                    LATENESSACTION=? ,                    INPUTS=? ,                    INCLUDECLUSTERNODES=? ,                    INTERNALTASK=?               WHERE UUID=? ");

                // Deletes, like the updates above, take UPDLOCK so that concurrent writers on this
                // type wait for each other.
                SQL_STRINGS.put(SQL_DELETE_TASK, "DELETE FROM IS_USER_TASKS WITH (UPDLOCK) WHERE UUID=?");
                
                SQL_STRINGS.put(SQL_SELECT_NOOFCHILDTASKS, "SELECT COUNT(*) FROM IS_USER_TASKS WHERE UUIDREF=?");
                SQL_STRINGS.put(SQL_DELSUB, "DELETE FROM IS_USER_TASKS WITH (UPDLOCK) WHERE UUIDREF=?");

                SQL_STRINGS.put(SQL_UPDATESTATUS, "UPDATE IS_USER_TASKS WITH (UPDLOCK) SET STATE=? WHERE (UUID=? OR UUIDREF=?) AND STATE <> 3");

                // The dump and the task-id reads use NOLOCK and so do not wait on rows that
                // runNextTask holds.
                SQL_STRINGS.put(SQL_DUMP, "SELECT " + ScheduleDB.enumerateColumns() + " FROM IS_USER_TASKS WITH (NOLOCK)");

                SQL_STRINGS.put(SQL_DELETE,"DELETE FROM IS_USER_TASKS WITH (UPDLOCK) WHERE STATE = 3");

                SQL_STRINGS.put(SQL_TASKIDS, "SELECT UUID FROM IS_USER_TASKS WITH (NOLOCK) WHERE (('Y' = ? AND (INTERNALTASK IS NOT NULL AND INTERNALTASK = 'Y')) OR ('N' = ? AND (INTERNALTASK IS NULL OR INTERNALTASK = 'N')))");

                SQL_STRINGS.put(SQL_RUNNING_TASKIDS, "SELECT UUID FROM IS_USER_TASKS WITH (NOLOCK) WHERE STATE = 1 AND (('Y' = ? AND (INTERNALTASK IS NOT NULL AND INTERNALTASK = 'Y')) OR ('N' = ? AND (INTERNALTASK IS NULL OR INTERNALTASK = 'N')))");

                SQL_STRINGS.put(SQL_ALLTASKS, "SELECT " + ScheduleDB.enumerateColumns() + " FROM IS_USER_TASKS WHERE STATE <> 3" + " AND (('Y' = ? AND (INTERNALTASK IS NOT NULL AND INTERNALTASK = 'Y')) OR ('N' = ? AND (INTERNALTASK IS NULL OR INTERNALTASK = 'N')))");

                SQL_STRINGS.put(SQL_ALLTASKSTHISIS, "SELECT " + ScheduleDB.enumerateColumns() 
                            + " FROM IS_USER_TASKS WHERE STATE <> 3" + " AND (TARGET = '$any' OR TARGET = '$all' OR TARGET = '" + ScheduleManager.safeGetNodeName() + "')" + " AND (('Y' = ? AND (INTERNALTASK IS NOT NULL AND INTERNALTASK = 'Y')) OR ('N' = ? AND (INTERNALTASK IS NULL OR INTERNALTASK = 'N')))"
                            );
                
                // Reading a single task also uses NOLOCK under this type.
                SQL_STRINGS.put(SQL_SELECTTASK, "SELECT " + ScheduleDB.enumerateColumns() + " FROM IS_USER_TASKS WITH (NOLOCK) WHERE UUID=? AND STATE <> 3");

				// Same split as for types 1 and 3, but the lock comes from WITH (UPDLOCK) on the
				// outer table instead of FOR UPDATE.
				SQL_STRINGS.put(SQL_SELECTFORUPDATE_QUIESCE1, "SELECT " + ScheduleDB.enumerateColumns() +
                                " FROM IS_USER_TASKS WITH (UPDLOCK)" +
                                "       WHERE NEXTRUN=(SELECT MIN(NEXTRUN) " +
                                "                             FROM IS_USER_TASKS " +
                                "                             WHERE " );

				SQL_STRINGS.put(SQL_SELECTFORUPDATE_QUIESCE2, " (TARGET='$any'                                    OR UPPER(TARGET)=?)                                   AND ( STATE = 0 OR (STATE = 1 AND TASKTYPE <> 0)  )                          AND (ENDTIME IS NULL OR ENDTIME > ?)AND (( INCLUDECLUSTERNODES IS NOT NULL AND INCLUDECLUSTERNODES LIKE ? ESCAPE '$')OR   INCLUDECLUSTERNODES IS NULL)                     )             AND (TARGET='$any'                  OR UPPER(TARGET)=?)             AND ( STATE = 0 OR (STATE = 1 AND TASKTYPE <> 0) )      AND (ENDTIME IS NULL OR ENDTIME > ?) AND (( INCLUDECLUSTERNODES IS NOT NULL AND INCLUDECLUSTERNODES LIKE ? ESCAPE '$')OR   INCLUDECLUSTERNODES IS NULL)");

                // Same six parameters as the type 1 and 3 version; the row is locked through the
                // UPDLOCK hint on the outer table.
                SQL_STRINGS.put(SQL_SELECTFORUPDATE, "SELECT " + ScheduleDB.enumerateColumns() +
                                " FROM IS_USER_TASKS WITH (UPDLOCK)" +
                                "       WHERE NEXTRUN=(SELECT MIN(NEXTRUN) " +
                                "                             FROM IS_USER_TASKS " +
                                "                             WHERE (TARGET='$any'" +
                                "                                    OR UPPER(TARGET)=?)" +
                                "                                   AND ( STATE = 0 OR (STATE = 1 AND TASKTYPE <> 0)  )                          AND (ENDTIME IS NULL OR ENDTIME > ?)" +
                                "AND (( INCLUDECLUSTERNODES IS NOT NULL AND INCLUDECLUSTERNODES LIKE ? ESCAPE '$')" +
                                "OR   INCLUDECLUSTERNODES IS NULL)" +
                                "                     )" +
                                "             AND (TARGET='$any'" +
                                "                  OR UPPER(TARGET)=?)" +
                                "             AND ( STATE = 0 OR (STATE = 1 AND TASKTYPE <> 0) )      AND (ENDTIME IS NULL OR ENDTIME > ?) " +
                                "AND (( INCLUDECLUSTERNODES IS NOT NULL AND INCLUDECLUSTERNODES LIKE ? ESCAPE '$')" +
                                "OR   INCLUDECLUSTERNODES IS NULL)");

                // Locks by UUID through UPDLOCK, for completeTask.
                SQL_STRINGS.put(SQL_SELECTUUIDFORUPDATE, "SELECT " + ScheduleDB.enumerateColumns() + " FROM IS_USER_TASKS WITH (UPDLOCK) WHERE UUID=?");
                
                SQL_STRINGS.put(SQL_SELECTCHILDSTATE, "SELECT TARGET, STATE, NEXTRUN FROM IS_USER_TASKS WHERE UUIDREF=?");
                
                // Selects the rows this node left in state 1, locked through UPDLOCK, for
                // checkTaskForConsistency.
                SQL_STRINGS.put(SQL_INCONSISTENT_TASKS_FORUPDATE, " SELECT TASKTYPE , STATE, ENDTIME  FROM IS_USER_TASKS WITH (UPDLOCK) WHERE STATE = 1 AND RUNNINGON=?");

                SQL_STRINGS.put(SQL_UPDATE_NON_PINNABLE, "  UPDATE IS_USER_TASKS SET INCLUDECLUSTERNODES = NULL WHERE UUID=?");
                
                SQL_STRINGS.put(SQL_UPDATE_PINNABLE_NODES, "  UPDATE IS_USER_TASKS SET INCLUDECLUSTERNODES = ? WHERE UUID=?");
                break;

            // Type 4 differs mainly in its UPDATE text, which has an extra LASTERROR=? before
            // WHERE. updateTheTaskInTheDB binds task.getLastError() only when gDBType is 4, which
            // gives 25 parameters here against 24 for the other types.
            case 4: 
                SQL_STRINGS.put(SQL_INSERT, "INSERT INTO IS_USER_TASKS (" + enumerateColumns() + ") VALUES (" + enumerateValues() + ")");

                SQL_STRINGS.put(SQL_UPDATE, 
                                "UPDATE IS_USER_TASKS SET                    DESCRIPTION=? ,                    SERVICE=? ,                    TARGET=? ,                    RUNASUSER=? ,                    RUNFROMEND=? ,                    TASKTYPE=? ,                    STARTTIME=? ,                    ENDTIME=? ,                    TIMEINTERVAL=? ,                    MONTHMASK=? ,                    DAYOFWEEKMASK=? ,                    DAYOFMONTHMASK=? ,                    HOURMASK=? ,                    MINUTEMASK=? ,                    STATE=? ,                    RUNNINGON=? ,                    UUIDREF=? ,                    NEXTRUN=? ,                    LATENESS=? ,                    LATENESSACTION=? ,                    INPUTS=? ,                    INCLUDECLUSTERNODES=? ,                    INTERNALTASK=? ,                    LASTERROR=?               WHERE UUID=? ");

                SQL_STRINGS.put(SQL_DELETE_TASK, "DELETE FROM IS_USER_TASKS WHERE UUID=?");
                
                SQL_STRINGS.put(SQL_SELECT_NOOFCHILDTASKS, "SELECT COUNT(*) FROM IS_USER_TASKS WHERE UUIDREF=?");
                SQL_STRINGS.put(SQL_DELSUB, "DELETE FROM IS_USER_TASKS WHERE UUIDREF=?");

                SQL_STRINGS.put(SQL_UPDATESTATUS, "UPDATE IS_USER_TASKS SET STATE=? WHERE (UUID=? OR UUIDREF=?) AND STATE <> 3");

                SQL_STRINGS.put(SQL_DUMP, "SELECT " + ScheduleDB.enumerateColumns() + " FROM IS_USER_TASKS");

                SQL_STRINGS.put(SQL_DELETE,"DELETE FROM IS_USER_TASKS WHERE STATE = 3");

                SQL_STRINGS.put(SQL_TASKIDS, "SELECT UUID FROM IS_USER_TASKS WHERE (('Y' = ? AND (INTERNALTASK IS NOT NULL AND INTERNALTASK = 'Y')) OR ('N' = ? AND (INTERNALTASK IS NULL OR INTERNALTASK = 'N')))");

                SQL_STRINGS.put(SQL_RUNNING_TASKIDS, "SELECT UUID FROM IS_USER_TASKS WHERE STATE = 1 AND (('Y' = ? AND (INTERNALTASK IS NOT NULL AND INTERNALTASK = 'Y')) OR ('N' = ? AND (INTERNALTASK IS NULL OR INTERNALTASK = 'N')))");

                SQL_STRINGS.put(SQL_ALLTASKS, "SELECT " + ScheduleDB.enumerateColumns() + " FROM IS_USER_TASKS WHERE STATE <> 3" + " AND (('Y' = ? AND (INTERNALTASK IS NOT NULL AND INTERNALTASK = 'Y')) OR ('N' = ? AND (INTERNALTASK IS NULL OR INTERNALTASK = 'N')))");

                SQL_STRINGS.put(SQL_ALLTASKSTHISIS, "SELECT " + ScheduleDB.enumerateColumns() 
                            + " FROM IS_USER_TASKS WHERE STATE <> 3" + " AND (TARGET = '$any' OR TARGET = '$all' OR TARGET = '" + ScheduleManager.safeGetNodeName() + "')" + " AND (('Y' = ? AND (INTERNALTASK IS NOT NULL AND INTERNALTASK = 'Y')) OR ('N' = ? AND (INTERNALTASK IS NULL OR INTERNALTASK = 'N')))"
                            );
                
                SQL_STRINGS.put(SQL_SELECTTASK, "SELECT " + ScheduleDB.enumerateColumns() + " FROM IS_USER_TASKS WHERE UUID=? AND STATE <> 3");

				// Type 4 has no lock hint and no FOR UPDATE in these queries. runNextTask and
				// completeTask lock the whole table first through acquireExclusiveLock, which runs
				// for types 4 and 0.
				SQL_STRINGS.put(SQL_SELECTFORUPDATE_QUIESCE1, "SELECT " + ScheduleDB.enumerateColumns() +
                                " FROM IS_USER_TASKS" +
                                "       WHERE NEXTRUN=(SELECT MIN(NEXTRUN) " +
                                "                             FROM IS_USER_TASKS " +
                                "                             WHERE " );

				SQL_STRINGS.put(SQL_SELECTFORUPDATE_QUIESCE2, " (TARGET='$any'                                    OR UPPER(TARGET)=?)                                   AND ( STATE = 0 OR (STATE = 1 AND TASKTYPE <> 0)  )                          AND (ENDTIME IS NULL OR ENDTIME > ?)AND (( INCLUDECLUSTERNODES IS NOT NULL AND INCLUDECLUSTERNODES LIKE ? ESCAPE '$')OR   INCLUDECLUSTERNODES IS NULL)                     )             AND (TARGET='$any'                  OR UPPER(TARGET)=?)             AND ( STATE = 0 OR (STATE = 1 AND TASKTYPE <> 0) )      AND (ENDTIME IS NULL OR ENDTIME > ?) AND (( INCLUDECLUSTERNODES IS NOT NULL AND INCLUDECLUSTERNODES LIKE ? ESCAPE '$')OR   INCLUDECLUSTERNODES IS NULL)");

                SQL_STRINGS.put(SQL_SELECTFORUPDATE, "SELECT " + ScheduleDB.enumerateColumns() +
                                " FROM IS_USER_TASKS" +
                                "       WHERE NEXTRUN=(SELECT MIN(NEXTRUN) " +
                                "                             FROM IS_USER_TASKS " +
                                "                             WHERE (TARGET='$any'" +
                                "                                    OR UPPER(TARGET)=?)" +
                                "                                   AND ( STATE = 0 OR (STATE = 1 AND TASKTYPE <> 0)  )                          AND (ENDTIME IS NULL OR ENDTIME > ?)" +
                                "AND (( INCLUDECLUSTERNODES IS NOT NULL AND INCLUDECLUSTERNODES LIKE ? ESCAPE '$')" +
                                "OR   INCLUDECLUSTERNODES IS NULL)" +
                                "                     )" +
                                "             AND (TARGET='$any'" +
                                "                  OR UPPER(TARGET)=?)" +
                                "             AND ( STATE = 0 OR (STATE = 1 AND TASKTYPE <> 0) )      AND (ENDTIME IS NULL OR ENDTIME > ?) " +
                                "AND (( INCLUDECLUSTERNODES IS NOT NULL AND INCLUDECLUSTERNODES LIKE ? ESCAPE '$')" +
                                "OR   INCLUDECLUSTERNODES IS NULL)");

                // Selects by UUID without a row lock; the table lock taken in completeTask covers
                // it.
                SQL_STRINGS.put(SQL_SELECTUUIDFORUPDATE, "SELECT " + ScheduleDB.enumerateColumns() + " FROM IS_USER_TASKS WHERE UUID=?");
                
                SQL_STRINGS.put(SQL_SELECTCHILDSTATE, "SELECT TARGET, STATE, NEXTRUN FROM IS_USER_TASKS WHERE UUIDREF=?");
                
                SQL_STRINGS.put(SQL_INCONSISTENT_TASKS_FORUPDATE, " SELECT TASKTYPE , STATE, ENDTIME  FROM IS_USER_TASKS  WHERE STATE = 1 AND RUNNINGON=?");
                                
                SQL_STRINGS.put(SQL_UPDATE_NON_PINNABLE, "  UPDATE IS_USER_TASKS SET INCLUDECLUSTERNODES = NULL WHERE UUID=?");
                
                SQL_STRINGS.put(SQL_UPDATE_PINNABLE_NODES, "  UPDATE IS_USER_TASKS SET INCLUDECLUSTERNODES = ? WHERE UUID=?");

                break;

            // Unknown types store nothing.
            default:
                break;
        }
    }
    
    /**
     * Each accessor returns what initializeSQLStrings stored for the current type, or null if
     * nothing was stored under that key.
     */
    public static final String insertString() {
        return SQL_STRINGS.get(SQL_INSERT);
    }
    
    public static final String updateString() {
        return SQL_STRINGS.get(SQL_UPDATE);
    }
    public static final String deleteTaskString() {
        return SQL_STRINGS.get(SQL_DELETE_TASK);
    }
    /**
     * Returns the child-count query used by deleteParentTaskFromDb.
     */
    public static final String CountNoOfChildTasksString() {
        return SQL_STRINGS.get(SQL_SELECT_NOOFCHILDTASKS);
    }
    
    public static final String deletesubtasksString() {
        return SQL_STRINGS.get(SQL_DELSUB);
    }
    
    public static final String updatestatusString() {
        return SQL_STRINGS.get(SQL_UPDATESTATUS);
    }
    
    public static final String dumpString() {
        return SQL_STRINGS.get(SQL_DUMP);
    }
    
    public static final String deleteDeletedString() {
        return SQL_STRINGS.get(SQL_DELETE);
    }

    /**
     * running=true selects only rows in state 1; otherwise every row with the matching internal
     * flag.
     */
    public static final String taskidsString(boolean running) {
        return running ? SQL_STRINGS.get(SQL_RUNNING_TASKIDS) : 
            						SQL_STRINGS.get(SQL_TASKIDS);
    }
    
    public static final String alltasksString() {
        return SQL_STRINGS.get(SQL_ALLTASKS);
    }
    
    public static final String alltasksThisISString() {
        return SQL_STRINGS.get(SQL_ALLTASKSTHISIS);
    }
    
    public static final String selecttaskString() {
        return SQL_STRINGS.get(SQL_SELECTTASK);
    }
    
    /**
     * Only type 0 stores this key. The other types return null here and use selectforupdateString
     * alone.
     */
    public static final String selectminnextrunString() {
        return SQL_STRINGS.get(SQL_SELECTMINNEXTRUN);
    }
    
    /**
     * Returns the two-step lock query for type 0 and the single-statement version for the other
     * types.
     */
    public static final String selectforupdateString() {
        return SQL_STRINGS.get(SQL_SELECTFORUPDATE);
    }
    
    public static final String selectuuidforupdateString() {
        return SQL_STRINGS.get(SQL_SELECTUUIDFORUPDATE);
    }


    public static final String inconsistentTaskForUpdateString() {
        return SQL_STRINGS.get(SQL_INCONSISTENT_TASKS_FORUPDATE);
    }
    
    public static final String selectChildState() {
        return SQL_STRINGS.get(SQL_SELECTCHILDSTATE);
    }
    
    public static final String unPinString() {
      return SQL_STRINGS.get(SQL_UPDATE_NON_PINNABLE);
    }
    public static final String updatePinnableNodesString() {
    	return SQL_STRINGS.get(SQL_UPDATE_PINNABLE_NODES);
      }
    
    /**
     * Builds head, then the quiesce handler's current condition, then tail. The handler is fetched
     * again from ScheduleManager on each call rather than taken from the cached field, so every
     * call reflects the current quiesce filter.
     */
    public static final String selectminnextrunQuiesceString()
    {
    	StringBuffer query = new StringBuffer( SQL_STRINGS.get(SQL_SELECTMINNEXTRUN_QUIESCE1));
    	query.append(ScheduleManager.getSchedulerQuiesceHandler().getUpdateTaskQueryQuiesceMode());
    	query.append(SQL_STRINGS.get(SQL_SELECTMINNEXTRUN_QUIESCE2));
    	
    	return query.toString();
    }
    
    /**
     * Same assembly for the single-statement lock query that the types other than 0 use in quiesce
     * mode.
     */
    public static final String selectforupdateQuiesceString()
    {
    	StringBuffer query = new StringBuffer( SQL_STRINGS.get(SQL_SELECTFORUPDATE_QUIESCE1));
    	query.append(ScheduleManager.getSchedulerQuiesceHandler().getUpdateTaskQueryQuiesceMode());
    	query.append(SQL_STRINGS.get(SQL_SELECTFORUPDATE_QUIESCE2));
    	
    	return query.toString();
    }

     
    /**
     * This order defines the SELECT list, the INSERT placeholders and the 1-based COL_ positions
     * below. getTaskFromResultSet, stickTheTaskInTheDB and the SQL_UPDATE texts bind by position,
     * so adding or moving a column means changing all of them together.
     */
    public static final String[] columns = {
        "UUID",                 //  0
        "DESCRIPTION",          //  1
        "SERVICE",              //  2
        "TARGET",               //  3
        "RUNASUSER",            //  4
        "RUNFROMEND",           //  5
        "TASKTYPE",             //  6
        "STARTTIME",            //  7
        "ENDTIME",              //  8
        "TIMEINTERVAL",         //  9
        "MONTHMASK",            // 10
        "DAYOFWEEKMASK",        // 11
        "DAYOFMONTHMASK",       // 12
        "HOURMASK",             // 13
        "MINUTEMASK",           // 14
        "STATE",                // 15
        "RUNNINGON",            // 16
        "UUIDREF",              // 17
        "NEXTRUN",              // 18
        "LATENESS",             // 19
        "LATENESSACTION",       // 20
        "LASTERROR",            // 21
        "LASTSTACKTRACE",       // 22
        "INPUTS",               // 23
        "INCLUDECLUSTERNODES",  // 24
        "INTERNALTASK",         // 25
    };
    
    // 1-based JDBC column indexes into the columns above
    public static final int COL_STRING_UUID =  1;
    /**
     * Each constant is its column's array index plus one. For example, STATE at array index 15 is
     * JDBC column 16, which is the value of COL_INT_STATE.
     */
    public static final int COL_STRING_DESC =  2;
    public static final int COL_STRING_SVC =  3;
    public static final int COL_STRING_TARGET =  4;
    public static final int COL_STRING_USER =  5;
    public static final int COL_INTEGER_RFE =  6;
    public static final int COL_INT_TYPE =  7;
    public static final int COL_TIMESTAMP_START =  8;
    public static final int COL_TIMESTAMP_END =  9;
    public static final int COL_LONG_INTERVAL = 10;
    public static final int COL_INT_MONTHMASK = 11;
    public static final int COL_INT_DOWMASK = 12;
    public static final int COL_INT_DOMMASK = 13;
    public static final int COL_INT_HOURMASK = 14;
    public static final int COL_LONG_MINMASK = 15;
    public static final int COL_INT_STATE = 16;
    public static final int COL_STRING_ON = 17;
    public static final int COL_STRING_UUIDREF = 18;
    public static final int COL_TIMESTAMP_NEXTRUN = 19;
    public static final int COL_LONG_LATENESS = 20;
    public static final int COL_INT_ACTION = 21;
    public static final int COL_STRING_LASTERROR = 22; 
    public static final int COL_STRING_LASTSTACKTRACE = 23; 
	/**
	 * INPUTS is array index 23, so its JDBC index is 24.
	 */
	public static final int COL_BIN_INPUTS = 24;
    public static final int COL_INCLUDE_CLUSTER_NODES = 25; 
    public static final int COL_INTERNAL_TASK = 26; 
    
    
    /**
     * Joins all 26 names with ", ", giving "UUID, DESCRIPTION, ..., INTERNALTASK". It relies on
     * the array being non-empty because it appends element 0 before the loop.
     */
    public static final String enumerateColumns( ) {

        StringBuffer sb = new StringBuffer();
        sb.append(ScheduleDB.columns[0]);
        for ( int i=1; i<ScheduleDB.columns.length; i++ )
            sb.append(", ").append(ScheduleDB.columns[i]);
        return sb.toString();
    }
    
    /**
     * Produces one "?" per column, joined with ", ", so the INSERT always has as many placeholders
     * as columns.
     */
    public static final String enumerateValues( ) {
        StringBuffer sb = new StringBuffer();
        sb.append('?');
        for (int i = 1; i < ScheduleDB.columns.length; i++)
            sb.append(", ").append('?');
        return sb.toString();
    }
    
    /**
     * Connection pool that init sets. getConnection throws SQLException while it is still null,
     * and releaseConnection and removeConnection hand connections back to it.
     */
    private static IJDBCConnPool gPool = null;
    
    /** Set up the connection pool and SQL strings, then repair tasks left
     * running on this node and, in a cluster, refresh the tasks targeted at all nodes.
     */
    public static boolean init() throws SQLException, IOException, ServiceException {

        // DriverManager's login timeout applies to the whole JVM, so it is set only when nobody
        // has set it yet. The default is 10 seconds and the property can override it; a value such
        // as "abc" fails to parse and leaves 10.
        if (DriverManager.getLoginTimeout() == 0) {
            int timeout = 10;	// 10 second timeout by default
            try {
                String sTimeout = Config.getProperty("watt.server.jdbc.loginTimeout");
                if ( sTimeout != null && sTimeout.length() > 0 )
                    timeout = Integer.parseInt(sTimeout);
            } catch (NumberFormatException nfe) {
                // do nothing, just use the default
            }
            DriverManager.setLoginTimeout(timeout);
        }
        
        // A failed pool lookup is only logged here; the null check that follows turns it into
        // IllegalStateException with message 22.
        try {
                gPool = JDBCConnectionManager.getConnPool("ISInternal");
        } catch (Exception e) {
                JournalLogger.logWarning(2, 137);
                Server.logError(e);
        }

        if (gPool == null)
            throw new IllegalStateException(formatMessage(22));

        // Gives the pool a query to run when it needs to test whether a connection still works.
        gPool.setTestConnStatement("SELECT COUNT(*) FROM IS_OAUTH_SCOPE");
    
        // The pool's vendor replaces any value set through setDBType and must be known before
        // initializeSQLStrings runs.
        gDBType = gPool.getDBVendor();
        Connection conn = null;
        try {
            // This connection uses autocommit, so the repairs below commit row by row unless they
            // call commit or rollback themselves.
            conn = getConnection();
            
            initializeSQLStrings();
            
            // correct any inconsistent tasks
            checkTaskForConsistency(conn);

            //if ScheduleManager.isClusterAware() then update task for target $all
            if(ClusterManager.isClusterAware())
                updateAllTargetTask(conn, true);
            
        } catch (Exception e) {
            // Any failure removes the connection from the pool rather than returning it, and init
            // reports false instead of throwing.
            removeConnection(conn);
            conn = null;
            JournalLogger.logError(6, 137, e.getMessage());
            Server.logError(e);
            return false;
        } finally {
            if (conn != null) {
                releaseConnection(conn);
            }
        }
        return true;
    }

    /**
     * Opens the embedded database URL directly through DriverManager instead of the pool, sets the
     * requested autocommit mode and fails with message 23 when no connection is returned.
     */
    static Connection getDerbyConnection(boolean autocommit) throws SQLException {
		Connection conn = null;
        try {
			conn = DriverManager.getConnection("jdbc:derby:embedded", new Properties());
			
			if(conn == null){
				ScheduleManager.debug("ScheduleDB.getConnection() Couldn't get connection to Derby");
			}
		
			if(conn !=null) {
				conn.setAutoCommit(autocommit);
			}
			
            
		} catch(SQLException e) { 
			ScheduleManager.debug("ScheduleDB.getConnection() Exception: " + e.getMessage());
			Server.logError(e);
			throw e;
		}
		
		if(conn == null) {
			throw new SQLException(formatMessage(23));
		}

		return conn;
	}
    /**
     * Same as getConnection(AUTOCOMMIT).
     */
    static Connection getConnection() throws SQLException {
        return getConnection(AUTOCOMMIT);
    }
    /**
     * Borrows from the pool with gTimeout, changes autocommit only when it differs from the
     * request, and turns a null result into SQLException with message 23. If the pool throws, the
     * connection (possibly null) is removed and the exception is rethrown.
     */
    static Connection getConnection(boolean autocommit) throws SQLException {
		
		if (gPool == null){
            throw new SQLException(formatMessage(22));
        }

        Connection conn = null;
            
		try {
			conn = gPool.getConnection((int) gTimeout);

			if(conn == null){
				ScheduleManager.debug("ScheduleDB.getConnection() Couldn't get connection from Pool");
			}
			
			if(conn !=null) {
				if (autocommit != conn.getAutoCommit()) {
					conn.setAutoCommit(autocommit);
				}
			}
		} catch(SQLException e) { 
			ScheduleManager.debug("ScheduleDB.getConnection() Exception: " + e.getMessage());
            Server.logError(e);
            removeConnection(conn);
            throw e;
		}
		
		if(conn == null) {
			throw new SQLException(formatMessage(23));
        }

        return conn;
    }

    /**
     * Runs only for types 4 and 0, and only when autocommit is off; under autocommit the lock
     * would be released as soon as its statement committed. The table lock lasts until the caller
     * commits or rolls back, so it makes runNextTask and completeTask on nodes sharing the table
     * wait for each other.
     */
    private static void acquireExclusiveLock(Connection con) throws SQLException {
        PreparedStatement stmt = null; 
        try{
            if((gDBType == 4 || gDBType == 0) && (! con.getAutoCommit() ) ) {
                stmt = con.prepareStatement("LOCK TABLE IS_USER_TASKS IN EXCLUSIVE MODE");
                stmt.executeUpdate();
            }
        }
        finally {
            if(stmt != null) {
                stmt.close();
            }
        }
    }
    
    
    
    /**
     * Turns autocommit back on so that the next borrower gets the default mode. For type 0 this is
     * skipped when the connection reports itself dirty, which needs the cast to JDBCConnection. If
     * any step fails, the connection is removed from the pool instead of being returned.
     */
    static void releaseConnection(Connection conn) {
		try {
			if(gDBType != 0) {

				if(! conn.isClosed() ) {
					 conn.setAutoCommit(true); 
				}
				
			} else {

				if( (! conn.isClosed()) && (! ((JDBCConnection)conn).isDirty())) {
					 conn.setAutoCommit(true); 
				}

			}

			gPool.releaseConnection(conn);
			ScheduleManager.debug("ScheduleDB.releaseConnection() done" );
		} catch(SQLException e) {
			ScheduleManager.debug("ScheduleDB.releaseConnection() Exception: " + e.getMessage());
			Server.logError(e);
			removeConnection(conn);
		}
	}

	/**
	 * A null connection is ignored, so catch blocks can call this before a connection was ever
	 * obtained. An open connection without autocommit is rolled back first, which drops
	 * uncommitted changes and locks, and then the pool drops it. A failure in either step is only
	 * logged.
	 */
	static void removeConnection(Connection conn) {
		if (conn == null) 
			return;
		
		try {
			if(! conn.isClosed() && ! conn.getAutoCommit() ) {
				conn.rollback(); 
			}
		} catch(SQLException e) {
			ScheduleManager.debug("ScheduleDB.removeConnection() Rollback Exception: " + e.getMessage());
			Server.logError(e);
		}
		
		try{
			gPool.removeConnection(conn);
                        ScheduleManager.debug("ScheduleDB.removeConnection() done: " );
		}
		catch(SQLException e) {
			ScheduleManager.debug("ScheduleDB.removeConnection() Close Exception: " + e.getMessage());
			Server.logError(e);
		}
	}

    /**
     * Rewrites every non-internal task and then every internal task through updateTheTaskInTheDB.
     * That writes the start, end and next-run times through getUTCTime, after getTaskFromResultSet
     * read them through getLocalTime. The first failure stops both loops and is logged, not
     * thrown.
     */
    public static void migrateAllTargetTaskToUTCTimeZone() {
        Connection conn = null;

        try {
            ScheduledTask []  tasks = ScheduleDB.getTasks(false, false);
            for(ScheduledTask task:tasks){
                ScheduleDB.updateTheTaskInTheDB(task);
                
            }
			
			tasks = ScheduleDB.getTasks(true, false);
            for(ScheduledTask task:tasks){
                ScheduleDB.updateTheTaskInTheDB(task);
            }
			
        } catch (Exception e) {
            removeConnection(conn);
            conn = null;
            JournalLogger.logError(35, 137, e.getMessage());
            Server.logError(e);
            return;
        } finally {
            if (conn != null) {
                releaseConnection(conn);
            }
        }
        
    }
    
    /**
     * Runs on the caller's connection for the non-internal tasks and then for the internal tasks.
     */
    private static void updateAllTargetTask(Connection conn,boolean init) throws SQLException, IOException, ServiceException {
        ScheduledTask [] tasks = ScheduleDB.getTasks(false, false);
		updateAllTargetTask(conn, init, tasks);
		
        tasks = ScheduleDB.getTasks(true, false);
		updateAllTargetTask(conn, init, tasks);
    }
    
	
	/**
	 * Only rows whose target equals $all, ignoring case, are rewritten. getTasks also returns
	 * child rows, but their targets are node names, so they are skipped.
	 */
	private static void updateAllTargetTask(Connection conn, boolean init, ScheduledTask [] tasks)
			throws SQLException, IOException, ServiceException {
		for (int i = 0; i < tasks.length; ++i) {
			
			if ( tasks[i].getTarget().equalsIgnoreCase("$all")) {
                updateTheTaskInTheDB(tasks[i], conn, init);
			}
		}
	}
    
     
    /**
     * Resets rows that this node left in state 1. A TASKTYPE 0 row goes to state 2. Any other row
     * goes to state 0 when it has no end time or its end time is later than the current clock, and
     * to state 2 otherwise. For example, ENDTIME 10:00 read at 11:00 gives state 2.
     */
    private static void checkTaskForConsistency(Connection conn) throws SQLException,CMException, java.net.UnknownHostException {
        PreparedStatement s = null;
        try {
            String localhost = ScheduleManager.getNodeName();
            
            String query = inconsistentTaskForUpdateString();
            s = conn.prepareStatement(query,ResultSet.TYPE_FORWARD_ONLY,ResultSet.CONCUR_UPDATABLE);
            s.setString(1, localhost);
            ResultSet rs = s.executeQuery();
            while (rs.next()) {
                // Columns are read and updated by name (TASKTYPE, STATE, ENDTIME), so these names
                // must stay in the select list of SQL_INCONSISTENT_TASKS_FORUPDATE.
                int taskType = rs.getInt(ScheduleDB.columns[6]);
                if(taskType == 0) {
                    rs.updateInt(ScheduleDB.columns[15], 2);
                } else {
                    Timestamp endTime = rs.getTimestamp(ScheduleDB.columns[8]); 
                    if(endTime != null) {
                        Timestamp now = new Timestamp(System.currentTimeMillis());
                        if(endTime.getTime() > now.getTime() ) 
                            rs.updateInt(ScheduleDB.columns[15], 0);
                        else
                            rs.updateInt(ScheduleDB.columns[15], 2);
                    } else {
                        rs.updateInt(ScheduleDB.columns[15], 0);
                    }
                }   
                // Each row is written back at once. On the autocommit connection that init passes
                // in, every row commits on its own.
                rs.updateRow();
            }
            rs.close();
            s.close();
        } catch( SQLException ex) {
            ScheduleManager.debug("ScheduleDB.checkTaskForConsistency: exception: " + ex.getMessage());
            throw ex;
        }
    }
    
    /**
     * Prints every column of every row, including state-3 rows, to standard output and to the
     * debug log. Errors are logged and never thrown.
     */
    public static void dumpDatabase() {
        Connection conn = null;
        Statement s = null;
        try {
            conn = getConnection();
            s = conn.createStatement();
            ResultSet rs = s.executeQuery(ScheduleDB.dumpString());
            int r = 0;
            while (rs.next()) {
                for (int i = 1; i <= ScheduleDB.columns.length; ++i) {
                    Object o = rs.getObject(i);
                    System.out.println("Row[" + r + "]['" + ScheduleDB.columns[i-1] + "']=" + o);
                    ScheduleManager.debug("Row[" + r + "]['" + ScheduleDB.columns[i-1] + "']=" + o);
                }
                ++r;
            }
            if( rs != null) {
                rs.close();
            }
        }
        catch (Exception e) {
            ScheduleManager.debug("ScheduleDB.dumpDatabase: exception: " + e.getMessage());
            Server.logError(e);
        }
        finally {
            if (conn != null) {
                releaseConnection(conn);
                try {
                    s.close();
                } catch (SQLException ex) {
                    ScheduleManager.debug("ScheduleDB.dumpDatabase: exception: " + ex.getMessage());
                    Server.logError(ex);
                }
            }
        }            
    }
    
    /**
     * Deletes only child rows, meaning those with UUIDREF set whose target exactly equals this
     * node's name, together with their own children. Parents and other nodes' children stay. Only
     * non-internal tasks are looked at. A cluster or host error is logged for that task and the
     * loop continues; an SQLException ends the method and is rethrown.
     */
    static void deleteAllTaskFromDb() throws SQLException {
        Connection conn = null;
        try {
            conn = getConnection();
            ScheduledTask[] tasks = ScheduleDB.getTasks(conn,false);
            for ( ScheduledTask task: tasks ) { 
                try {
                	if ((task.getUUIDRef() != null) 
                			&& ScheduleManager.getNodeName().equals(task.getTarget())) {  
							deleteTaskFromDb(task.getUUID(),conn);
                		}
                	
                } catch (CMException e) {
                    Server.logError(e);
                } catch (java.net.UnknownHostException e) {
                    Server.logError(e);
                }
                
            }
        } catch (SQLException e) {
            removeConnection(conn);
            conn = null;
            JournalLogger.logError(14, 137, e.getMessage());
            Server.logError(e);
            throw(e);
        } finally {
            if (conn != null) {
                releaseConnection(conn);
            }
        }
    }
    
    
    
    /**
     * Purges every state-3 row on an autocommit connection and logs success or failure; failures
     * are not thrown.
     */
    public static void deleteDeleted() {
        Connection conn = null;
        Statement s = null;
        try {
            conn = getConnection();
            s = conn.createStatement();
            s.execute(ScheduleDB.deleteDeletedString());
            JournalLogger.logInfo(8, 137);
        } catch (Exception e) {
            JournalLogger.logInfo(9, 137, e.getMessage());
            Server.logError(e);
            removeConnection(conn);
            conn = null;
        }   
        finally {
            if (conn != null) {
                releaseConnection(conn);
                try {
                    s.close();
                } catch (SQLException ex) {
                    ScheduleManager.debug("ScheduleDB.dumpDatabase: exception: " + ex.getMessage());
                    Server.logError(ex);
                }
            }
        }            
    }
    
    /*
     * Walks the dependency tree of the given service and collects the names
     * of unresolved references into invalidRefs. Throws if dependency
     * checking is not available.
     */
     private static void checkDependency(String sName, List<String> invalidRefs)
     		throws Exception {
     	
         // If the dependency manager is missing or disabled, this throws with message 24.
         // runNextTask catches that, rolls back and returns 0, so the row keeps its previous
         // values.
         Object node = Namespace.current().getNode(NSName.create(sName));  
         DependencyManager dm =  NSDependencyManager.current();
         if(dm == null || !dm.isEnabled()) {
         	throw new Exception(formatMessage(24));		
         }
      
         // Builds the filter input for NSFilter.create: a single key "package" bound to null.
         IData in = IDataFactory.create();
         IDataCursor cur = in.getCursor();
         cur.insertAfter("package", null);
         cur.destroy();
         
         NSDependencyManager.NSFilter filter = NSDependencyManager.NSFilter.create(in);
         IData referenced= dm.getReferenced(node, filter);
     	
         // Nothing referenced means nothing unresolved, so invalidRefs stays as it is.
         if(referenced == null) {
     		return; 
     	}
         
         // The result is put under the service name and then read back, so the walk below starts
         // from the service's own dependency record.
         IData result = IDataFactory.create(1);
         IDataUtil.put(result.getCursor(), sName, referenced);
     	
     	cur.destroy();
         
         cur =result.getCursor();
         if(!cur.first(sName)) {
         	return;
         }
         IData srv = (IData) cur.getValue();
         cur.destroy();
         String status;
         
         // Walks depth first with a stack. A record whose status is "reference" has a "reference"
         // array. Entries marked "unresolved" add their name to invalidRefs, and entries marked
         // "reference" are pushed to be walked in turn. For example, A references B (reference)
         // and C (unresolved), and B references D (unresolved): popping A pushes B and adds C,
         // popping B adds D, so the result is [C, D].
         Stack<IData> stack = new Stack<IData>();
             
         stack.push(srv);
             
         IData ref;
         IData []refs;
         String svcName;
             
         // walk the dependency tree
         while (!stack.isEmpty()) {
         	srv = stack.pop();
         	cur = srv.getCursor();
         	if(cur.first("status")) {
         		status = (String) cur.getValue();
         		if(status.equalsIgnoreCase("reference")) {
                     cur.first("reference");
                     
		                refs =(IData[]) cur.getValue();
		                cur.destroy();
		                for(int i=0; i<refs.length; i++) {
		                	ref = refs[i];
		                	cur = ref.getCursor();
		                	// The name is read before the status, because the status check moves
		                	// the cursor back to the first field.
		                	cur.next("name");
		                	svcName = (String) cur.getValue();
		                	if(cur.first("status")) {
		                		status =(String) cur.getValue();
		                		if(status.equalsIgnoreCase("unresolved")) {
		                			invalidRefs.add(svcName);
		                		} else if(status.equalsIgnoreCase("reference")) {
		                			stack.add(ref);
		                		}
		                	}
		                	cur.destroy();
		                }
         		}
         	}
         	
         }
     }
    
    /** return the number of milliseconds to wait for the next task. */
    public static long runNextTask() {
        // Returns how long the caller should wait. 0 means call again at once; a positive value is
        // a sleep in milliseconds, at most getMaxWait; a run-from-end task found still running can
        // also give zero or a negative value. Each path either commits a change to the chosen row
        // or rolls back, and the connection is released in finally unless it was already removed.
        Connection conn = null;
        PreparedStatement s = null;
        boolean svcAdded = false;
		ScheduledTask task = null;
		ResultSet rs = null;

            try {
                // Autocommit is off so that the row or table lock taken below lasts until the
                // claim is committed or rolled back.
                conn = getConnection(NOAUTOCOMMIT);
                if(gDBType == 4 || gDBType == 0) {
                    acquireExclusiveLock(conn);
                }

				// The node name is read again on every call and stored in the shared static field,
				// which completeTask also reads.
				logicalHostName = ScheduleManager.getNodeName();
				ScheduleManager.debug("ScheduleDB.runNextTask():Node:" + logicalHostName );

				// Type 0 works in two steps: first find the smallest eligible NEXTRUN, then select
				// the rows that have exactly that value.
				if (gDBType == 0) {


					String selectmin = "";
					// In quiesce mode, if the handler reports no enabled tasks, nothing is queried
					// and the caller waits the maximum time.
					if (QuiesceModeManager.getInstance().isQuiesceMode()) {

						Set<String> output = ScheduleManager.getSchedulerQuiesceHandler()
								.getAllEnabledTask();

						if (output == null || output.size() == 0) {
                            ScheduleManager.debug("ScheduleDB.runNextTask(): no tasks scheduled");
                            conn.rollback();
							return ScheduleManager.getMaxWait();
						}

						selectmin = ScheduleDB.selectminnextrunQuiesceString();
					} else {
						selectmin = ScheduleDB.selectminnextrunString();
					}

					s = conn.prepareStatement(selectmin);
					// Upper-cased with the default locale to match UPPER(TARGET). The pattern puts
					// the escaped name between semicolons; for example, node "is_1" becomes
					// "%;is$_1;%", so the underscore matches only itself.
					s.setString(1,logicalHostName.toUpperCase(Locale.getDefault()));
					// Stored times are UTC (the write paths convert through getUTCTime), so the
					// "not yet ended" test compares them with the current time converted the same
					// way.
					s.setTimestamp(2, new Timestamp(getUTCTime(System
							.currentTimeMillis())));
					s.setString(3, "%;"
							+ ScheduleDB.escape(logicalHostName,
									ScheduleDB.LIKE_ESCAPE_CHARACTER) + ";%");

					rs = s.executeQuery();
					Timestamp nextrun = null;
                    try {
                        // MIN returns one row even when nothing qualifies; that case arrives as a
                        // null timestamp and is handled after the finally block.
                        if (!rs.next()) {
                            ScheduleManager.debug("ScheduleDB.runNextTask(): no tasks scheduled");
                            conn.rollback();
                            return ScheduleManager.getMaxWait();
                        }

                        // The statement and result set are closed before the lock query reuses the
                        // same variables.
                        nextrun = rs.getTimestamp(1);
                    } finally {
                    	if(rs != null) {
                    		rs.close();
                    	}
                    	if(s != null) {
                    		s.close();
                    	}
                    }

					// No eligible row at all: release the lock and wait the maximum time.
					if (nextrun == null) {
						conn.rollback();
						return ScheduleManager.getMaxWait();
					}
					String su = ScheduleDB.selectforupdateString();

					s = conn.prepareStatement(su, ResultSet.TYPE_FORWARD_ONLY,ResultSet.CONCUR_UPDATABLE);

					// Parameter 1 pins the lock query to the minimum just found; 2 to 4 repeat the
					// filters of the first query.
					s.setTimestamp(1, nextrun);
					s.setString(2, logicalHostName.toUpperCase(Locale.getDefault()));

					s.setTimestamp(3, new Timestamp(getUTCTime(System
							.currentTimeMillis())));
					s.setString(4, "%;"
							+ ScheduleDB.escape(logicalHostName,
									ScheduleDB.LIKE_ESCAPE_CHARACTER) + ";%");
				} else { 

					// The other types use one statement that finds the minimum in a subquery and
					// locks it. Its filters appear twice, so they are bound twice.
					String su = null;
					if (QuiesceModeManager.getInstance().isQuiesceMode()) {

						Set<String> output = ScheduleManager.getSchedulerQuiesceHandler()
								.getAllEnabledTask();

						if (output == null || output.size() == 0) {
							ScheduleManager.debug("ScheduleDB.runNextTask(): no tasks scheduled");
                            conn.rollback();
							return ScheduleManager.getMaxWait();
						}

						su = ScheduleDB.selectforupdateQuiesceString();
					} else {
						su = ScheduleDB.selectforupdateString();
					}

					s = conn.prepareStatement(su, ResultSet.TYPE_FORWARD_ONLY,ResultSet.CONCUR_UPDATABLE);

					// Parameters 1 to 3 belong to the subquery and 4 to 6 to the outer query; both
					// sets use the same node name, time and pattern.
					s.setString(1, logicalHostName.toUpperCase(Locale.getDefault()));

					s.setTimestamp(2, new Timestamp(getUTCTime(System
							.currentTimeMillis())));
					s.setString(3, "%;"
							+ ScheduleDB.escape(logicalHostName,
									ScheduleDB.LIKE_ESCAPE_CHARACTER) + ";%");

					s.setString(4, logicalHostName.toUpperCase(Locale.getDefault()));
					s.setTimestamp(5, new Timestamp(getUTCTime(System
							.currentTimeMillis())));
					s.setString(6, "%;"
							+ ScheduleDB.escape(logicalHostName,
									ScheduleDB.LIKE_ESCAPE_CHARACTER) + ";%");

				}

				// Local wall-clock time, compared with the task's next run, which
				// getTaskFromResultSet converted back through getLocalTime.
				Timestamp ts = new Timestamp(System.currentTimeMillis());

				rs = s.executeQuery();

				// For type 0 a minimum was found a moment ago, so the method returns 0 to be
				// called again at once. For the other types an empty result means nothing is
				// eligible, and the caller waits the maximum time.
				if (!rs.next()) {
					ScheduleManager.debug("ScheduleDB.runNextTask():No tasks scheduled");
					conn.rollback();

					if (gDBType == 0) {
						return 0;

					} else {
						return ScheduleManager.getMaxWait();
					}
				}

                // Only the first row is handled. Any further rows are only counted later for the
                // debug log, and they stay eligible for later calls.
                task = getTaskFromResultSet(rs);

                // An expired task is set to state 2, committed and reported to the quiesce
                // handler; returning 0 lets the next due task be picked at once.
                if (task.isExpired()) {
                    ScheduleManager.debug("ScheduleDB.runNextTask():Expired Task " + task.getUUID() + " endTime: " + new Date(task.getEnd()));

                    rs.updateInt(ScheduleDB.COL_INT_STATE, 2);
                    rs.updateRow();
                    conn.commit();

                    schedulerQuiesceHandler.suspendTaskQuiesceMode(task.getUUID());

                    return 0;
                }

                if (task.getState() == 2) {

                    // the task is suspended: persist that state and its last error, then move on
                    rs.updateInt(ScheduleDB.COL_INT_STATE, 2);
                    // The error already held by the task object is written along with state 2.
                    rs.updateString(ScheduleDB.COL_STRING_LASTERROR, task.getLastError());
                    rs.updateRow();
                    conn.commit();

                    schedulerQuiesceHandler.suspendTaskQuiesceMode(task.getUUID());

                    return 0;
                }

                // Unless the property turns it off, a task is suspended when its service is not
                // loaded (message 34) or when the service has unresolved references (message 25).
                // In both cases the state and the message are stored in the row.
                boolean ignoreReferenceValidationErrors = Config.getBooleanProperty(false, "watt.server.scheduler.ignoreReferenceValidationErrors");
                if (!ignoreReferenceValidationErrors) {
                    String topLevelService = task.getService();
                    if (!Namespace.current().nodeExists(NSName.create(topLevelService))) { // the task refers to a service that is not loaded
                        task.setState(2);
                        String message = formatMessage(34, new Object[] {topLevelService});
                        task.setError(message, "");
                        rs.updateInt(ScheduleDB.COL_INT_STATE, 2);
                        rs.updateString(ScheduleDB.COL_STRING_LASTERROR, message);
                        rs.updateRow();
                        conn.commit();
                        schedulerQuiesceHandler.suspendTaskQuiesceMode(task.getUUID());

                        return 0;
                    } else {
                        // the service exists, so check for its dependencies
                        try {
                            List<String> unresolvedRefs = new ArrayList<String>();
                            checkDependency(topLevelService, unresolvedRefs);
                            if (unresolvedRefs.size() > 0) {
                                // Unresolved names are joined with commas and the message is cut
                                // to 256 characters; for example, [C, D] becomes "C,D".
                                StringBuffer tmp = new StringBuffer();
                                for (int i = 0; i < unresolvedRefs.size(); i++) {
                                    tmp.append(unresolvedRefs.get(i));
                                    if ((i + 1) != unresolvedRefs.size()) {
                                        tmp.append(",");
                                    }
                                }
                                task.setState(2);
                                String message = formatMessage(25, new Object[] {tmp.toString()});
                                message = ScheduleUtil.truncate(message, 256);
                                task.setError(message, "");
                                rs.updateInt(ScheduleDB.COL_INT_STATE, 2);
                                rs.updateString(ScheduleDB.COL_STRING_LASTERROR, message);
                                rs.updateRow();
                                conn.commit();
                                schedulerQuiesceHandler.suspendTaskQuiesceMode(task.getUUID());
                                return 0;
                            }
                        } catch(Exception e) {
                            // A failure during the dependency check rolls back and leaves the row
                            // as it was; the same task can be selected again on the next call.
                            Server.logError(e);
                            conn.rollback();
                            return 0;
                        }
                    }
                }

				// The run-as user must exist and be enabled. A disabled user gives message 26 and
				// an unknown user gives message 27; either way the task is suspended.
				User user = UserManager.getUser(task.getUser());
				if (user != null) {
					if (user.isEnabled() == false) {
						task.setState(2);
						task.setError(formatMessage(26, new Object[]{task.getUser()}), "");
						rs.updateInt(ScheduleDB.COL_INT_STATE, 2);
						rs.updateString(ScheduleDB.COL_STRING_LASTERROR, formatMessage(26, new Object[]{task.getUser()}));
                        rs.updateRow();
						conn.commit();
						schedulerQuiesceHandler.suspendTaskQuiesceMode(task.getUUID());

						return 0;
					} else {
						ScheduleManager.debug("ScheduleDB.runNextTask():" + task);
					}
				}
				else {
                                        task.setState(2);
                                        task.setError(formatMessage(27, new Object[]{task.getUser()}), "");
                                        rs.updateInt(ScheduleDB.COL_INT_STATE, 2);
                                        rs.updateString(ScheduleDB.COL_STRING_LASTERROR, formatMessage(27, new Object[]{task.getUser()}));
                                        rs.updateRow();
					conn.commit();
                                        schedulerQuiesceHandler.suspendTaskQuiesceMode(task.getUUID());

					return 0;
					}
				// delta is the number of milliseconds until the task is due. For example, a next
				// run 5000 ms ahead gives delta 5000; the lock is released and the caller sleeps
				// 5000 ms, or getMaxWait if that is smaller.
				long delta = task.getNextRun() - ts.getTime();
				
				if (delta > 0) {

                    ScheduleManager.debug("ScheduleDB.runNextTask(): sleeping for "
                            + Math.min(delta, ScheduleManager.getMaxWait()));
                    conn.rollback();
                    return Math.min(delta, ScheduleManager.getMaxWait());
                }
				
				// A run-from-end task that is still marked as running goes here:
                if (task.getState() == 1 && task.getRunFromEnd()) {
					
					try {
						
						// A run-from-end task still in state 1 is treated in one of four ways. It
						// is reset to state 0 with message 28 and a new next run when no thread on
						// this node holds it, it is overdue by more than getMaxWait, and it
						// belongs to no node or to this node. When this node is still running it,
						// only its next run moves on. When its owning node is up, nothing changes.
						// When its owning node is down, it is reset as in the first case.
						if (!runningTasks.contains(task.getUUID())
								&& -delta > ScheduleManager.getMaxWait()
								&& (task.getRunningOn() == null
										|| "".equalsIgnoreCase(task.getRunningOn())
										|| logicalHostName.equalsIgnoreCase(task.getRunningOn()))) {
							ScheduleManager
									.debug("ScheduleDB.runNextTask():Task could not complete last run");
							// updateNextRun computes the next run, and it is stored as UTC so that
							// the due-task queries find it.
							long nextrun = task.updateNextRun();
							task.setState(0);
							task.setError(formatMessage(28), "");
							rs.updateTimestamp(ScheduleDB.COL_TIMESTAMP_NEXTRUN,
									new Timestamp(getUTCTime(nextrun)));
							rs.updateInt(ScheduleDB.COL_INT_STATE, 0);
							rs.updateString(ScheduleDB.COL_STRING_LASTERROR, formatMessage(28));
							rs.updateRow();
							conn.commit();
						
						} else if (runningTasks.contains(task.getUUID())) {
							/*
							 * The task is still running in this node's memory, so just update its nextRun time
							 */
							ScheduleManager
									.debug("ScheduleDB.runNextTask():Task still running on current node");
							long nextrun = task.updateNextRun();
							ScheduleManager
							.debug("ScheduleDB.runNextTask(): HB updating nextrun to: "
									+ nextrun);
							// Moving NEXTRUN forward while the run is still going stops this row
							// from being picked again straight away.
							task.setNextRun(nextrun);
								rs.updateTimestamp(ScheduleDB.COL_TIMESTAMP_NEXTRUN,
										new Timestamp(
												getUTCTime(nextrun)));
		
							rs.updateRow();
							conn.commit();
						
						} else if(ClusterManager.isNodeAvailable(task.getRunningOn())) {
								ScheduleManager
								.debug("ScheduleDB.runNextTask():Task is running on other node (UP) : "
										+ task.getRunningOn());
								// Another node that is still available owns the run, so the lock
								// is released without changes.
								conn.rollback();
								
						} else {
									ScheduleManager
									.debug("ScheduleDB.runNextTask():Task is running on other node (DOWN): "
											+ task.getRunningOn());
				                    // The owning node is not available, so the run is treated as
				                    // lost and the task is made runnable again.
				                    long nextrun = task.updateNextRun();
				                    // The owning node is unavailable, so the run is treated as
				                    // lost: the state goes back to 0 and message 28 is stored.
				                    task.setState(0);
				                    task.setError(formatMessage(28), "");
				                    rs.updateTimestamp(ScheduleDB.COL_TIMESTAMP_NEXTRUN,
										new Timestamp(
												getUTCTime(nextrun)));
				                    rs.updateInt(ScheduleDB.COL_INT_STATE, 0);
				                    rs.updateString(ScheduleDB.COL_STRING_LASTERROR, formatMessage(28));
									
				                    rs.updateRow();
				                    conn.commit();
						}
					} catch (ServiceException se) {
	                    // A ServiceException from computing the next run or from the cluster check
	                    // suspends the task and stores its localized message.
	                    rs.updateInt(ScheduleDB.COL_INT_STATE, 2);
	                    rs.updateString(ScheduleDB.COL_STRING_LASTERROR, se.getLocalizedMessage());
	                    rs.updateRow();
	                    conn.commit();
	                }
					// delta is zero or negative here, so this returns delta itself; for example, a
					// task 30000 ms late gives -30000.
					return Math.min(delta, ScheduleManager.getMaxWait());
				}

				/*
				 * A task that is late beyond its allowed lateness is handled
				 * according to its lateness action
				 */
				long lateness = task.getLateness();

				try {
					long nextRun = 0;
					// The lateness action applies only when the lateness is positive and the task
					// is later than that. For example, lateness 60000 and delta -90000: 90000 >
					// 60000. Action 0 runs the task anyway, action 1 skips this run, and action 2
					// suspends the task.
					if (-delta > lateness && lateness > 0) {
						switch (task.getLatenessAction()) {
						case 0:
							ScheduleManager
									.debug("ScheduleDB.runNextTask() task is late, but we just don't care");
							break;

						case 1:
							ScheduleManager
									.debug("ScheduleDB.runNextTask() task is late, rescheduling it for later");

							nextRun = task.updateNextRun();
							rs.updateTimestamp(ScheduleDB.COL_TIMESTAMP_NEXTRUN, 
								   new Timestamp(getUTCTime(nextRun)));
							
							// Skipping a run of a TASKTYPE 0 task (built as ScheduledTask.OneTime
							// in getTaskFromResultSet) leaves it nothing more to run, so it moves
							// to state 3 and is removed from the quiesce handler after the commit.
							if (task.getType() == 0) {
								rs.updateInt(ScheduleDB.COL_INT_STATE, 3);
								task.setState(3);
							}

							rs.updateRow();
							conn.commit();

							if (task.getType() == 0) {
								schedulerQuiesceHandler.removeAsset(task.getUUID(), task.getUUIDRef());
							}

							return 0;

						case 2:
							ScheduleManager
									.debug("ScheduleDB.runNextTask() task is late, suspending it for admin intervention");
							task.setState(2);
							
							rs.updateInt(ScheduleDB.COL_INT_STATE, 2);
	
							rs.updateRow();

							conn.commit();

							schedulerQuiesceHandler.suspendTaskQuiesceMode(task.getUUID());

							return 0;

						default:
							break;
						}
					}
					// Claims the row for this node. A task that is not run-from-end gets its next
					// run moved forward now; a run-from-end task has its next run computed in
					// completeTask after the run.
					task.setState(1);
					task.setRunningOn(logicalHostName);
					rs.updateInt(ScheduleDB.COL_INT_STATE, 1);
					rs.updateString(ScheduleDB.COL_STRING_ON, logicalHostName);
					if(!task.getRunFromEnd()){
					long newNextRun = task.updateNextRun();
					rs.updateTimestamp(ScheduleDB.COL_TIMESTAMP_NEXTRUN, new Timestamp(getUTCTime(newNextRun)));
					}
				} catch (ServiceException se) {
	                rs.updateInt(ScheduleDB.COL_INT_STATE, 2);
	                rs.updateString(ScheduleDB.COL_STRING_LASTERROR,
	                        se.getLocalizedMessage());
	                rs.updateRow();
	                conn.commit();
					schedulerQuiesceHandler.suspendTaskQuiesceMode(task.getUUID());

	                return 0;
	            }

				// The claim is written to the row but not committed yet, so a rollback for the
				// thread throttle below undoes it completely.
				rs.updateRow();

				// Counts the remaining rows for the debug log only; a count above 1 means several
				// rows share the same next run.
				int resultCount = 1;

				try {
					while (rs.next()) {
						++resultCount;
					}
				} catch (SQLException ex) {
					JournalLogger.logError(11, 137, ex.getMessage());
					Server.logError(ex);
				}

				if (resultCount > 1) {
					ScheduleManager
							.debug("ScheduleDB.runNextTask() Uh oh, got too many results: "
									+ resultCount);
				} else {
					ScheduleManager
							.debug("ScheduleDB.runNextTask(): got the right number of results");
				}

				try {
					
					// The number of allocatable pool threads is only logged; the limit actually
					// enforced is the scheduler throttle below.
					int allocable = ThreadManager.getThreadPool().allocatable();
					ScheduleManager.debug("ScheduleDB.runNextTask(): allocable threads="
                        + allocable);
                    int svcCount = runningTasks.size();
                    // Refuses to start another task when one more thread would exceed the
                    // throttle. For example, with throttle 10 and 10 threads running, 11 > 10: the
                    // claim is rolled back and the caller waits the maximum time. The number
                    // logged is the size of runningTasks, not the thread count.
                    if ((getRunningTaskThreadCount() + 1) > ScheduleManager.getThreadThrottle()) {
                        ScheduleManager.debug("Rolling back due to scheduler thread throttle reached:" + svcCount);
                        JournalLogger.logError(10, 137, formatMessage(29, new Object[] {Integer.valueOf(svcCount)}));
                        conn.rollback();
                        return ScheduleManager.getMaxWait();
                            }
					// remember the task as running on this node
                        runningTasks.add(task.getUUID());
                        // The UUID is put into runningTasks before the thread starts, so a later
                        // call sees the task as running on this node. svcAdded tells the error
                        // paths that completeTask has to take it out again.
                        svcAdded = true;
					// The task runs on a pool thread through ScheduledService, which writes the
					// outcome back with completeTask on its own connection.
					ThreadManager.runTarget(
							new ScheduledService(task), Math
									.min(delta, ScheduleManager.getMaxWait()));// Run the
					                                   // service
                } catch (ISRuntimeException e) {
                    // If the thread cannot be started, the claim is rolled back, and completeTask
                    // clears the runningTasks entry and updates the row. The commit that follows
                    // then has nothing left to commit.
                    ScheduleManager.debug("ScheduleDB.runNextTask(): ISRuntimeException running:" + e.getMessage());
                    JournalLogger.logError(10, 137, e.getMessage());
                    conn.rollback();
                    Server.logError(e);
	                if (svcAdded) {
	                    ScheduleManager.debug("ScheduleDB.runNextTask(): ISRuntimeException running completeTask");
	                    completeTask(task, e);
		                }
				}
				// Commits the claim and releases the lock; until then, a completeTask from the new
				// thread can wait on the lock held here.
				conn.commit();
				ScheduleManager.debug("ScheduleDB.runNextTask():Task end: " + task.getUUID());
				return 0;
            } catch(SQLException sqle)  {
                // On an SQL failure the connection is removed, which rolls it back. A task already
                // added to runningTasks is completed with the exception, and 0 asks for an
                // immediate retry.
                ScheduleManager.debug("ScheduleDB.runNextTask(): SQLException running:" + sqle.getMessage());
                JournalLogger.logError(11, 137, sqle.getMessage());
                try {
                	if(rs != null) {
                		rs.close();	
                	}		
                    if(s != null)
                   	{
                       	s.close();
                   	}
                } catch(SQLException e) {
                    ScheduleManager.debug("ScheduleDB.runNextTask():Exception in ResultSet/Statement close: " + e.getMessage());
                    Server.logError(e);
                }
                removeConnection(conn);
                conn = null;
                Server.logError(sqle);
                if (svcAdded) {
                    ScheduleManager.debug("ScheduleDB.runNextTask(): SQLException running completeTask");
                    completeTask(task, sqle);
                }
                return 0;
            } catch (Exception e) {
				// Any other failure also removes the connection, but the caller is told to wait
				// the maximum time.
				try {
                	if(rs != null) {
                		rs.close();	
                	}		
                    if(s != null)
                    {
                       	s.close();
                    }
                   	
				} catch (SQLException sqe) {
					ScheduleManager
							.debug("ScheduleDB.runNextTask():Exception in ResultSet/Statement close:"
									+ sqe.getMessage());
                    Server.logError(sqe);
                }
                removeConnection(conn);
                conn = null;
                JournalLogger.logError(11, 137, e.getMessage());
                Server.logError(e);

                return ScheduleManager.getMaxWait();
            } finally {
				// A removed connection has already been set to null, so this cleanup runs only for
				// a connection that is still borrowed.
				if (conn != null) {
					try {
					if(rs != null) {
						rs.close();	
                	}		
						if(s != null)
						{
						s.close();
						}
		    				
					} catch(Exception ex) {
						ScheduleManager.debug("ScheduleDB.runNextTask():Exception in finally: " + ex.getMessage());
						Server.logError(ex);
					}
					releaseConnection(conn);
				}
			}
		
		
    }
    
    
    
    
    /**
     * Writes the outcome of a run. It is called from ScheduledService after the service returns,
     * from its lifecycle listener, and from runNextTask when starting the thread fails. Whatever
     * happens, the UUID leaves runningTasks and the scheduler is woken up.
     */
    private static void completeTask(ScheduledTask task, Exception e) {
        ScheduleManager.debug(Thread.currentThread().hashCode() + "-ScheduleDB.completeTask(): task: " + task);
        Connection conn = null;
        PreparedStatement s = null;
        ResultSet rs = null;
        try {

            // The property defaults to true.
            boolean deleteCompletedTasks = Config.getBooleanProperty(true, "watt.server.scheduler.deleteCompletedTasks"); 
                  
            // An expired TASKTYPE 0 task is deleted, together with its children, on an autocommit
            // connection instead of being updated. If it was a child, its parent is deleted too
            // once no children remain.
            if (task.isExpired() && task.getType() == 0 && deleteCompletedTasks ) {
						deleteTaskFromDb(task.getUUID());
                	
                	boolean parentDeleted = false;
                	if(task.getUUIDRef() != null ) {
                		parentDeleted = deleteParentTaskFromDb(task.getUUIDRef());
                		if(!parentDeleted){
                			ScheduleManager.debug(Thread.currentThread().hashCode() + "ScheduleDB.completeTask() Parent task doesnot " +
                				 								"exist or NotDeleted ");
                		}
                	}
            } else {
            
            // Autocommit is off and the table is locked for types 4 and 0, so the row update below
            // is committed in one step.
            conn = getConnection(ScheduleDB.NOAUTOCOMMIT);
            if(gDBType == 4 || gDBType == 0) {
                acquireExclusiveLock(conn);
            }
            s = conn.prepareStatement(selectuuidforupdateString(), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
            s.setString(1, task.getUUID());
            rs = s.executeQuery();
            // The row disappeared while the task ran, for example because it was deleted, so there
            // is nothing to update.
            if (!rs.next()) {
                ScheduleManager.debug(Thread.currentThread().hashCode() + "-ScheduleDB.completeTask(): select uuid for update didn't return anything (that's bad)");
                conn.rollback();
            } else {
                ScheduleManager.debug(Thread.currentThread().hashCode() + "-ScheduleDB.completeTask(): updating task");
                // A TASKTYPE 0 task that is not in state 3 becomes suspended with no running node.
                // TASKTYPE 1 and 2 tasks go back to state 0 from state 1, or to state 2 once
                // expired. A row already in state 3 keeps that state.
                switch (task.getType()) {
		       case 0:
                    // The state is read from the locked row rather than from the task object, so a
                    // change made while the service ran, such as a move to state 3, is kept.
                    if (rs.getInt(ScheduleDB.COL_INT_STATE) != 3) {
                        task.setState(2);
                        task.setRunningOn(null);
                        rs.updateInt(ScheduleDB.COL_INT_STATE, 2);
                        rs.updateNull(ScheduleDB.COL_STRING_ON);
                        schedulerQuiesceHandler.suspendTaskQuiesceMode(task.getUUID());
                    }
                    break;
                case 1:
                case 2:
                    if (task.getRunFromEnd()) {
                        // Run-from-end tasks get their next run only now that the run is over, and
                        // it is computed before the expiry check. For example, with the end at
                        // 12:00 and a new next run after 12:00, the task counts as expired and is
                        // suspended.
                        long nr = task.updateNextRun();

                        if (task.isExpired() && rs.getInt(ScheduleDB.COL_INT_STATE) != 3) {
                            ScheduleManager.debug(Thread.currentThread().hashCode() + "-ScheduleDB.completeTask(): suspending expired task: nextrun="+ new Date(task.getNextRun()) + ", end=" + new Date(task.getEnd()));

                            task.setState(2);
                            rs.updateInt(ScheduleDB.COL_INT_STATE, 2);
                            schedulerQuiesceHandler.suspendTaskQuiesceMode(task.getUUID());
                        } else if (rs.getInt(ScheduleDB.COL_INT_STATE) == 1) {
                            task.setState(0);
                            rs.updateInt(ScheduleDB.COL_INT_STATE, 0);
                        }

                        task.setRunningOn(null);
                        rs.updateNull(ScheduleDB.COL_STRING_ON);
                        rs.updateTimestamp(ScheduleDB.COL_TIMESTAMP_NEXTRUN, new Timestamp(
                                getUTCTime(nr)));
                    } else {
                        if (task.isExpired() && rs.getInt(ScheduleDB.COL_INT_STATE) != 3) {
                            ScheduleManager.debug(Thread.currentThread()
                                    .hashCode()
                                    + "-ScheduleDB.completeTask(): suspending expired task: nextrun="
                                    + new Date(task.getNextRun()) + ", end="
                                    + new Date(task.getEnd()));

                            task.setState(2);
                            rs.updateInt(
                                    ScheduleDB.COL_INT_STATE,
                                    2);
                            schedulerQuiesceHandler
                                    .suspendTaskQuiesceMode(task.getUUID());
                        } else if (rs.getInt(ScheduleDB.COL_INT_STATE) == 1) {
                            task.setState(0);
                            rs.updateInt(
                                    ScheduleDB.COL_INT_STATE,
                                    0);
                        }

                        // Tasks that are not run-from-end had their next run moved forward in
                        // runNextTask, so only the running node is cleared here.
                        rs.updateNull(ScheduleDB.COL_STRING_ON);
                    }

                    break;
                default:
                    ScheduleManager.debug(Thread.currentThread().hashCode() + "-ScheduleDB.completeTask(): task.getType() returned nonsense: " + task.getType());
                    break;
                }

                // Stores the error message, cut to 256 characters, and the stack trace, cut to
                // 4000 characters. For an unknown service the message is prefixed with
                // "(node:port)", for example "(isnode1:5555)" followed by the original text.
                if (e != null) {
                    String errorMsg = e.getLocalizedMessage();
                    // prefix the node's host:port to the message for unknown services
                    if (e instanceof UnknownServiceException) {
                        String hostPort = logicalHostName + ":" + Config.getProperty("watt.server.port");
                        errorMsg = "(" + hostPort + ")" + errorMsg;
                    }
                    errorMsg = ScheduleUtil.truncate(errorMsg, 256);
                    String lastStackTrace = DiagUtil.getStackTrace(e);
                    lastStackTrace = ScheduleUtil.truncate(lastStackTrace, 4000);
                    task.setError(errorMsg, lastStackTrace);
                    rs.updateString(ScheduleDB.COL_STRING_LASTERROR, errorMsg);
                    rs.updateString(ScheduleDB.COL_STRING_LASTSTACKTRACE, lastStackTrace);
                } else if (task.getLastError() != null) {
                    task.setError(null, null);
                    rs.updateNull(ScheduleDB.COL_STRING_LASTERROR);
                    rs.updateNull(ScheduleDB.COL_STRING_LASTSTACKTRACE);
                }

                rs.updateRow();
                conn.commit();

                ScheduleManager.debug(Thread.currentThread().hashCode() + "-ScheduleDB.completeTask(): task before return: " + task);
            }
		  }
        } catch (Exception sqle) {
            // Any failure closes the statement, removes the connection and is only logged; the
            // caller is never told.
            try {
            	if(rs!=null) {
            		rs.close();
            }	
                if(s!= null) {
                	s.close();
                }
            } catch (Exception e1) {
                ScheduleManager.debug(Thread.currentThread().hashCode() + "ScheduleDB.completeTask() Exception: " + e1.getMessage());
                Server.logError(e1);
            }
            removeConnection(conn);
            conn = null;
            ScheduleManager.debug("ScheduleDB.completeTask() Exception: "+ sqle.getMessage());
            Server.logError(sqle);
		} finally
		{
			// Always takes the task out of runningTasks, on the delete path, the update path and
			// failure alike, so runNextTask no longer treats it as running here.
			runningTasks.remove(task.getUUID());
			if(conn != null)
			{
				try{
					if(rs!=null) 
						rs.close();
					if(s!= null)
						s.close();
				} catch(Exception e1) {
					ScheduleManager.debug("ScheduleDB.completeTask() Exception: " + e1.getMessage());
					Server.logError(e1);
				}
				
				releaseConnection(conn);	
			}
			//wakeup the thread regardless of what happens.
			ScheduleManager.wakeup();
		}
	}
    
    /**
     * Runs the insert on a connection without autocommit; the inner method commits. An
     * SQLException removes the connection, which rolls it back, and is rethrown.
     */
    static void stickTheTaskInTheDB (ScheduledTask task) throws SQLException, IOException, ServiceException {
        Connection conn = null;
        try {
            conn = getConnection(NOAUTOCOMMIT);
			stickTheTaskInTheDB(task, conn);
        } catch(SQLException e) {
            removeConnection(conn);
            conn = null;
            JournalLogger.logError(12, 137, e.getMessage());
            Server.logError(e);
            throw e;
        } finally {
            if (conn != null) {
                releaseConnection(conn);
            }
        }
    }
    
    /**
     * Converts a stored UTC time to local time only once the migratedToUTC property is true;
     * before that, stored values are returned unchanged. For example, with a default zone of
     * UTC+2, 10:00 read from the table becomes 12:00.
     */
    static long getLocalTime(long ts) {
    	
    	boolean isMigratedtoUTC = Config.getBooleanProperty(false,"watt.server.scheduler.migratedToUTC");
    	
    	if(!isMigratedtoUTC) {
    		return ts;
    	}
    	
    	DateTimeZone tz = DateTimeZone.getDefault();
        return tz.convertUTCToLocal(ts);
        
    }
    
    /**
     * Always converts local time to UTC with the default zone, whatever the migration property
     * says; for example, 12:00 in UTC+2 becomes 10:00.
     */
    static long getUTCTime(long ts) {
    	DateTimeZone tz = DateTimeZone.getDefault();
    	return tz.convertLocalToUTC(ts, false);
    }
    
    // when in a cluster, we want a separate entry in the table for each
    // node on which the task might be required (default=all nodes)
    // we establish the new uuid's as children
    
    static void stickTheTaskInTheDB (ScheduledTask task, Connection conn) throws SQLException, IOException, ServiceException {
    	
		String uuid = task.getUUID();
		String desc = task.getDescription();
		String svc = task.getService();
		String target = task.getTarget().trim(); // delete spaces both ends first
		String user = task.getUser();
		boolean rfe = task.getRunFromEnd();
		int type = task.getType();
		
		// Start, end and next run are stored as UTC. An end value of 0 or less means no end, which
		// is stored as NULL.
		Timestamp start = new Timestamp(getUTCTime(task.getStart()));
		long endTime = task.getEnd();
		Timestamp end = null;
		if (endTime > 0)
			end = new Timestamp(getUTCTime(endTime));
		
		long interval = task.getInterval();
		int monthmask = task.getMonthMask();
		int dowmask = task.getWeekDayMask();
		int dommask = task.getDayMask();
		int hourmask = task.getHourMask();
		long minmask = task.getMinuteMask();
		int state = task.getState();
		String on = task.getRunningOn();
		String uuidref = task.getUUIDRef();
		Timestamp nextrun = new Timestamp(getUTCTime(task.getNextRun()));
		long lateness = task.getLateness();
		int action = task.getLatenessAction();
        IData inputs = task.getInputs();
        // The node list is stored only for pinnable tasks; the other tasks get NULL, which the
        // due-task queries treat as allowed on any node.
        String includeClusterNodes = task.isPinnable() ? task.getPinnedNodesAsString() : null;
        boolean internalTask = task.isInternalTask();
		// The statement is prepared before the try, so the finally block also closes it when
		// validation fails.
		PreparedStatement s = conn.prepareStatement(ScheduleDB.insertString());

        Map<String, ArrayList<String>> tempParentChildList = null;
		try {
			String nodes[];
			// If the target is ALL, then expand the target to each node in
			// the cluster.
			if ("$all".equals(target)) {
				// A $all target becomes one child row per cluster host name; any other target
				// writes only the one row.
				nodes = ClusterManager.getClusterHostNames();
			} else {
				// Don't remap, just use one row with target
				nodes = new String[0];
			}

			// If its not a valid machine, it will throw an ServiceException
			try {
				// A target that fails validation raises ServiceException with message 31. That
				// exception, like any other thrown here, is wrapped again in a ServiceException,
				// so no row is inserted.
				if (!validate(target)) {
					throw new ServiceException(
							formatMessage(31, new Object[] { target }));
				}
			} catch (Exception e) {
				throw new ServiceException(e);
			}

			/*
			 * Add the task to the db - j ranges over a list of nodes, one per
			 * iteration. -1 means the original node to insert into DB i ranges
			 * over a list of fields of the original task to insert
			 */

			/* Create temp variables */
			String t = target;
			String u = uuid;
			String r = uuidref;
			tempParentChildList = new HashMap<String, ArrayList<String>>();
			
			// The pass with j = -1 inserts the task itself with its own UUID, target and UUIDREF.
			// Each later pass inserts a child with a new UUID, a node name as target and the
			// parent's UUID as UUIDREF. For example, 3 cluster nodes give 4 rows.
			for (int j = -1; j < nodes.length; j++) {
				if (j != -1) // we're inserting children on the remote nodes
				{
					t = nodes[j];
					u = ScheduledTask.getNextUUID();
					r = uuid; // as defined above
				} else // j -1 is the original task
				{
					tempParentChildList.put(uuid, new ArrayList<String>());
					
				}

				int i = 1;

				// Bound in the order of the columns array, 26 parameters in all.
				s.clearParameters();
				s.setString(i++, u);
				s.setString(i++, desc);
				s.setString(i++, svc);
				s.setString(i++, t);
				s.setString(i++, user);
				s.setInt(i++, rfe ? 1 : 0);
				s.setInt(i++, type);
				s.setTimestamp(i++, start);
				if (end != null)
					s.setTimestamp(i++, end);
				else 
					s.setNull(i++, java.sql.Types.TIMESTAMP);
				s.setLong(i++, interval);
				s.setInt(i++, monthmask);
				s.setInt(i++, dowmask);
				s.setInt(i++, dommask);
				s.setInt(i++, hourmask);
				s.setLong(i++, minmask);
				s.setInt(i++, state);
				s.setString(i++, on);
				s.setString(i++, r);
				s.setTimestamp(i++, nextrun);
				s.setLong(i++, lateness);
				s.setInt(i++, action);

				// We don't set the last error (null)
				s.setNull(i++, java.sql.Types.VARCHAR);
				s.setNull(i++, java.sql.Types.VARCHAR);

                // A new stream is made on every pass because binding consumes it. Type 0 binds a
                // binary stream with its available length; the other types bind it as a BLOB
                // object.
                InputStream bais = blobify(inputs);
                if (bais == null) {
                    s.setNull(i++, java.sql.Types.BLOB);
                } else {
                    if (ScheduleDB.gDBType == 0) {
                        s.setBinaryStream(i++, bais, bais.available());
                    } else {
                        s.setObject(i++, bais, java.sql.Types.BLOB);
                    }
                }

				if (includeClusterNodes != null) {
					s.setString(i++, includeClusterNodes);
				} else {
					s.setNull(i++, java.sql.Types.VARCHAR);
				}

				// Writes 'Y' or 'N', the values the internal-flag queries test for.
				if (internalTask) {
					s.setString(i++, "Y");
				} else {
					s.setString(i++, "N");
				}

				// An insert that changes no row is only logged.
				int count = s.executeUpdate();
				if (count < 1) {
					ScheduleManager.debug("ScheduleDB.stickTheTaskInTheDB() insert statement didn't do anything!");
				}
				if (j != -1) {
					tempParentChildList.get(r).add(u);
				}
			}

			// One commit covers the parent and all its children. A failure before this point
			// leaves nothing behind, because the caller removes the connection, which rolls it
			// back.
			conn.commit();

		} finally {
			if (s != null)
				s.close();
		}

        // only now that DB synchronization has been done should you examine the subtasks....
        if (tempParentChildList != null) {
            // The quiesce handler is told about the new rows only after they are committed.
            addChildTask(tempParentChildList, task,true);
        }

    }
    
    // returns true if valid target
    public static boolean validate(String target) throws java.net.UnknownHostException,
            com.wm.app.b2b.server.cluster.CMException {
        // $all and $any are always accepted. Any other target must be this node's name, a host
        // name that is already its own canonical form, one of the cluster host names, or a name
        // whose canonical form is in that list. For example, 'nodeB' passes when it appears in
        // getClusterHostNames.
        if (!"$all".equals(target) && !"$any".equals(target)) {
            String logicalHostName = ScheduleManager.getNodeName();

            if (logicalHostName.equals(target)) {
                return true;
            }

            try {
                // This check passes for any host name that resolves to itself as its canonical
                // name, whether or not that host is in the cluster. A name that cannot be resolved
                // just falls through to the next check.
                if (target.equals(InetAddress.getByName(target).getCanonicalHostName())) {
                    return true;
                }
            } catch (java.net.UnknownHostException e) {
            }

            String[] logicalHostNames = ClusterManager.getClusterHostNames();
            int i;
            for (i = 0; i < logicalHostNames.length; i++) {
                if (target.equals(logicalHostNames[i])) {
                    return true;
                }
            }

            try {
                target = InetAddress.getByName(target).getCanonicalHostName();

                for (i = 0; i < logicalHostNames.length; i++) {
                    if (target.equals(logicalHostNames[i])) {
                        return true;
                    }
                }
            } catch (java.net.UnknownHostException e) {
            }

            return false;
        } else {
            return true;
        }
    }
    
    /**
     * Runs the update on a connection without autocommit. An SQLException removes the connection
     * and is rethrown; a ServiceException is logged and rethrown.
     */
    static void updateTheTaskInTheDB (ScheduledTask task) throws SQLException, IOException, ServiceException {
        Connection conn = null;
        try {
            conn = getConnection(NOAUTOCOMMIT);
            updateTheTaskInTheDB(task, conn);
        } catch(SQLException sqe) {
            removeConnection(conn);
            conn = null;
            Server.logError(sqe);
            throw sqe;
        }
        catch(ServiceException se) {
            Server.logError(se);
            throw se;
        }
        finally {
            if (conn != null) {
                releaseConnection(conn);
            }
        }
    }
    
    /**
     * Updates outside initialization replace the children with fresh ones in the parent's state.
     */
    static void updateTheTaskInTheDB (ScheduledTask task, Connection conn) throws SQLException, IOException, ServiceException {
        updateTheTaskInTheDB(task, conn, false);
    }
    
    // The init flag marks an update made during initialization: the states and
    // nextrun of existing children of a task targeted at all nodes are kept
    static void updateTheTaskInTheDB (ScheduledTask task, Connection conn, boolean init) throws SQLException, IOException, ServiceException {
	
		// These values come from the task object. Start, end and next run are converted to UTC as
		// in stickTheTaskInTheDB.
		String uuid = task.getUUID();
		String desc = task.getDescription();
		String svc = task.getService();
		String target = task.getTarget();
		String user = task.getUser();
		boolean rfe = task.getRunFromEnd();
		int type = task.getType();
		
		Timestamp start = new Timestamp(getUTCTime(task.getStart()));
		long endTime = task.getEnd();
		Timestamp end = null;
		if (endTime > 0)
			end = new Timestamp(getUTCTime(endTime));
		
		long interval = task.getInterval();
		int monthmask = task.getMonthMask();
		int dowmask = task.getWeekDayMask();
		int dommask = task.getDayMask();
		int hourmask = task.getHourMask();
		long minmask = task.getMinuteMask();
		int state = task.getState();
		String on = task.getRunningOn();
		String uuidref = task.getUUIDRef();
		Timestamp nextrun = new Timestamp(getUTCTime(task.getNextRun()));
		long lateness = task.getLateness();
		int action = task.getLatenessAction();


		String includeClusterNodes = task.isPinnable() ? task.getPinnedNodesAsString() : null;
        // Validation runs before any SQL, so a bad target leaves the rows untouched.
        try {
            // If its not a valid machine, it will throw an ServiceException
            if (!validate(target)) {
                throw new ServiceException(formatMessage(31, new Object[] {target}));
            }
        } catch (Exception e) {
            throw new ServiceException(e);
        }
        
        PreparedStatement s = null;
        Map<String, ArrayList<String>> tempParentChildList = null;
        try {
			// remember the previous state of each child, keyed by target node
			Map<String, Integer> targetStateMap = new HashMap<String, Integer>();
			ResultSet rs;
			// During init, each child's state is remembered under its target. The next run is
			// taken from each child row in turn, so the last child read decides the NEXTRUN
			// written to the parent and to every re-created child. For example, children nodeA in
			// state 2 and nodeB in state 0 come back with those same states.
			if(init) {
				s = conn.prepareStatement(ScheduleDB.selectChildState());
				s.setString(1,uuid);
				rs = s.executeQuery();
				while(rs.next()) {
					String childNode = rs.getString(1);
					Integer childState = new Integer(rs.getInt(2));
					nextrun = rs.getTimestamp(3); // Modify nextrun too
					targetStateMap.put(childNode,childState);
				}
				s.close();
			}

			// The old children are deleted first and re-created below, so children get new UUIDs
			// on every update. It all happens in the same transaction as the parent update.
			s = conn.prepareStatement(ScheduleDB.deletesubtasksString());
			s.setString(1, uuid);
			s.executeUpdate();
            s.close();

            // Bound in the order of the SQL_UPDATE text for the current type.
            s = conn.prepareStatement(ScheduleDB.updateString());

            int i = 1;
            s.setString(i++, desc);
            s.setString(i++, svc);
            s.setString(i++, target);
            s.setString(i++, user);
            s.setInt(i++, rfe ? 1 : 0);
            s.setInt(i++, type);
            s.setTimestamp(i++, start);
            if (end != null)
                s.setTimestamp(i++, end);
            else 
                s.setNull(i++, java.sql.Types.TIMESTAMP);
            s.setLong(i++, interval);
            s.setInt(i++, monthmask);
            s.setInt(i++, dowmask);
            s.setInt(i++, dommask);
            s.setInt(i++, hourmask);
            s.setLong(i++, minmask);
            s.setInt(i++, state);
            s.setString(i++, on);
            s.setString(i++, uuidref);
            s.setTimestamp(i++, nextrun);
            s.setLong(i++, lateness);
            s.setInt(i++, action);

            InputStream bais = blobify(task.getInputs());
            if (bais == null) {
                s.setNull(i++, java.sql.Types.BLOB);
            } else {
                if (ScheduleDB.gDBType == 0) {
                 s.setBinaryStream(i++, bais, bais.available());
                } else {
                s.setObject(i++, bais, java.sql.Types.BLOB);
                }   
            }
            
            //This is ensure the existing task is pinnable in the database as well
            //when the task is updated
            if(includeClusterNodes != null)
                s.setString(i++, includeClusterNodes);
            else
                s.setNull(i++, java.sql.Types.VARCHAR);
            
            if(task.isInternalTask())
                s.setString(i++, "Y");
            else
                s.setString(i++, "N");
            
            // Only type 4's UPDATE has a LASTERROR placeholder; the UUID for WHERE is always last.
            if (gDBType == 4) {
                s.setString(i++, task.getLastError());
            }
            s.setString(i++, uuid);
            
            int count = s.executeUpdate();
			s.close();
            
            // No row matched the UUID, so the child deletion is rolled back as well and the
            // quiesce handler is not told anything.
            if (count < 1) {
                ScheduleManager.debug("ScheduleDB.updateTheTaskInTheDB() no tasks updated");
                conn.rollback();
                return;
            }

            tempParentChildList = new HashMap<String, ArrayList<String>>();
            tempParentChildList.put(uuid, new ArrayList<String>());

            // A $all parent gets one new child per cluster host, with the state remembered for
            // that node or else the parent's state.
            if ("$all".equals(target)) {
                s = conn.prepareStatement(ScheduleDB.insertString());
                String nodes[] = ClusterManager.getClusterHostNames();
                for (int j = 0; j < nodes.length; j++) {
                    String t = nodes[j];
                    String u = ScheduledTask.getNextUUID();

                    i = 1;

                    s.setString(i++, u);
                    s.setString(i++, desc);
                    s.setString(i++, svc);
                    s.setString(i++, t);
                    s.setString(i++, user);
                    s.setInt(i++, rfe ? 1 : 0);
                    s.setInt(i++, type);
                    s.setTimestamp(i++, start);
                    if (end != null)
                        s.setTimestamp(i++, end);
                    else 
                        s.setNull(i++, java.sql.Types.TIMESTAMP);
                    s.setLong(i++, interval);
                    s.setInt(i++, monthmask);
                    s.setInt(i++, dowmask);
                    s.setInt(i++, dommask);
                    s.setInt(i++, hourmask);
                    s.setLong(i++, minmask);
					if(targetStateMap.containsKey(t)) {
						Integer childState = targetStateMap.get(t);
						s.setInt(i++, childState.intValue());
					} else
	                    s.setInt(i++, state);
                    s.setString(i++, on);
                    s.setString(i++, uuid);
                    s.setTimestamp(i++, nextrun);
                    s.setLong(i++, lateness);
                    s.setInt(i++, action);

						// We don't set the last error (null)
					s.setNull(i++, java.sql.Types.VARCHAR);
					s.setNull(i++, java.sql.Types.VARCHAR);

                    bais = blobify(task.getInputs());
                    if (bais == null) {
                        s.setNull(i++, java.sql.Types.BLOB);

                    } else {

                        if (ScheduleDB.gDBType == 0) {
                            s.setBinaryStream(i++, bais, bais.available());
                        } else {
                            s.setObject(i++, bais, java.sql.Types.BLOB);
                        }
                            
                    }

						// Re-created children get NULL for INCLUDECLUSTERNODES and INTERNALTASK.
						// The internal-flag queries read a NULL INTERNALTASK as 'N'.
						s.setNull(i++, java.sql.Types.VARCHAR);
						s.setNull(i++, java.sql.Types.CHAR);

                    count = s.executeUpdate();
                    if (count < 1) {
                        ScheduleManager.debug("ScheduleDB.stickTheTaskInTheDB() insert statement didn't do anything!");
                    }

                    tempParentChildList.get(uuid).add(u);
                }
            }

            // One commit covers the child deletion, the parent update and the new children.
            conn.commit();
        } catch (SQLException e) {
            // On failure the quiesce handler is not updated and the exception goes to the caller,
            // whose removal of the connection rolls it back.
            JournalLogger.logError(13, 137, e.getMessage());
            Server.logError(e);
            tempParentChildList = null;
			throw e;
        } finally {
            if (s != null)
                s.close();
        }

        // only now that DB synchronization has been done should you examine the subtasks....
        if (tempParentChildList != null) {
            // Under quiesce mode the handler drops its old child entries and registers the new
            // ones.
            addChildTask(tempParentChildList, task,false);
        }

    }
    
    /**
     * Uses an autocommit connection; returns true when at least one row changed and throws
     * otherwise.
     */
    static boolean setTaskStatusInDB (String uuid, int state) throws SQLException {
        Connection conn = null;
        try {
            conn = getConnection();
            setTaskStatusInDB(conn, uuid, state);
        } catch(SQLException e) {
            removeConnection(conn);
            conn = null;
            JournalLogger.logError(14, 137, e.getMessage());
            Server.logError(e);
            throw(e);
        } finally {
            if (conn != null) {
                releaseConnection(conn);
            }
        }
        return true;
    }
    
    /**
     * Stores the node list for a task. When createPinnedNodesString returns null, ";" is stored
     * instead. That value is not NULL, so the task still reads back as pinnable, but no '%;node;%'
     * pattern matches it, so no node runs the task. Returns true when a row changed.
     */
    static boolean pinTaskOnNodes (String uuid, String nodes[]) throws SQLException {
        Connection conn = null;
        int count = 0;
        PreparedStatement ps = null;
        try {
            conn = getConnection();
            String query = ScheduleDB.updatePinnableNodesString();
            ps = conn.prepareStatement(query);
            String nodesStr = ScheduledTask.createPinnedNodesString(nodes);
            if(nodesStr == null) {
            	nodesStr = ";";
            }
            ps.setString(1, nodesStr);
            ps.setString(2,uuid);
            count = ps.executeUpdate();
        
        } catch(SQLException e) {
            removeConnection(conn);
            conn = null;
            JournalLogger.logError(14, 137, e.getMessage());
            Server.logError(e);
            throw(e);
        } finally {
            if (conn != null) {
                releaseConnection(conn);
            }
            if( ps != null ) {
                ps.close();
            }
        }
        return count > 0;

    }
    
    /**
     * Reads the task through getTaskFromDB on a second pooled connection, which throws if the task
     * is missing or in state 3. Only a pinnable task has its list cleared; the return value says
     * whether a row changed.
     */
    public static boolean unpinTask(String uuid) throws SQLException, ServiceException {
        Connection conn = null;
            int count = 0;
        PreparedStatement s = null;
        try {
            conn = getConnection();
            ScheduledTask task = ScheduleDB.getTaskFromDB(uuid);
            if(task != null) {
                if(task.isPinnable()) {
                    String query = ScheduleDB.unPinString();
                    s = conn.prepareStatement(query);
                    s.setString(1,uuid);
                    count = s.executeUpdate();
                    s.close();
                }
            }
        } catch(SQLException e) {
            removeConnection(conn);
            conn = null;
            JournalLogger.logError(14, 137, e.getMessage());
            Server.logError(e);
            throw(e);
        } finally {
            if (conn != null) {
                releaseConnection(conn);
            }
            if( s != null ) {
                s.close();
            }
        }
        return count > 0;
    }
    
    
    /** delete any entries inside the db with the given uuid
     *
     * @return false if specified uuid is not found.
     */
	
	static boolean deleteTaskFromDb(String uuid,Connection conn) throws SQLException {
		
		// Deletes the row and then its children on the caller's connection and leaves commit to
		// the caller. Children are deleted even when no parent row matched. Only an existing row
		// is removed from the quiesce handler.
		PreparedStatement s = null;
		s = conn.prepareStatement(ScheduleDB.deleteTaskString());
		s.setString(1, uuid);
		int count = s.executeUpdate();
		s.close();
		
		/* Delete children, if any */
		s = conn.prepareStatement(ScheduleDB.deletesubtasksString());
		s.setString(1, uuid);
		s.executeUpdate();
		s.close();
		
		if (count < 1)
			return false;
		
		schedulerQuiesceHandler.removeAsset(uuid);
		
		return true;
	}
	
	/**
	 * Deletes the parent only once it has no children left, counting and deleting in the same
	 * transaction. It returns true only when the parent row existed and was deleted. With children
	 * remaining it rolls back and returns false.
	 */
	static boolean deleteParentTaskFromDb (String uuid) throws SQLException {
		PreparedStatement s = null;
		int no_of_childTasks = 0;
		Connection conn = null;
		try {
			conn = getConnection(ScheduleDB.NOAUTOCOMMIT);
			if( conn != null ) {
				s = conn.prepareStatement(ScheduleDB.CountNoOfChildTasksString());
				s.setString(1, uuid);
				ResultSet rs = s.executeQuery();
				if(rs.next()) {
					no_of_childTasks = rs.getInt(1);
				}
				rs.close();
				s.close();
				
				if(no_of_childTasks == 0) {
					boolean deleted = deleteTaskFromDb(uuid,conn);
					conn.commit();
					return deleted;
				}
				else {
					conn.rollback();
				}
			}
		}
		catch(SQLException e) {
			removeConnection(conn);
            conn = null;
            JournalLogger.logError(14, 137, e.getMessage());
            Server.logError(e);
            throw(e);
		}
		finally  {
			if (conn != null) {
                releaseConnection(conn);
            }
		}
		return false;
	}

	/**
	 * Autocommit wrapper; failures remove the connection and are rethrown.
	 */
	static boolean deleteTaskFromDb(String uuid) throws SQLException {

        Connection conn = null;
		boolean isDeleted = false;
		try {
			conn = getConnection();
			isDeleted = deleteTaskFromDb(uuid,conn);
        } catch(SQLException sqe) {
            removeConnection(conn);
            conn = null;
            JournalLogger.logError(14, 137, sqe.getMessage());
            Server.logError(sqe);   
            throw sqe;
        } finally {
            if (conn != null) {
                releaseConnection(conn);
            }
        }
        return isDeleted;
	}

    /**
     * The UUID is bound twice, so the parent and all its children change together. For example, a
     * parent with 3 children, none in state 3, updates 4 rows. Zero rows changed raises
     * SQLException with message 32.
     */
    private static void setTaskStatusInDB (Connection c, String uuid, int state) throws SQLException {
        PreparedStatement s = null;
        int count;
        try {
            s = c.prepareStatement(ScheduleDB.updatestatusString());
            int i = 1;
            s.setInt(i++, state);
            s.setString(i++, uuid);
            s.setString(i++, uuid);
            count = s.executeUpdate();
        } finally {
            s.close();
        }
        if (count < 1) {
            ScheduleManager.debug("ScheduleDB.setTaskStatusInDB() strangely, no updates made");
            throw new SQLException(formatMessage(32, new Object[] {uuid}));
        }
    }
    
    /**
     * A null UUID returns null. A missing row, or one in state 3, raises SQLException with message
     * 32, a null SQLState and a fixed vendor code.
     */
    static ScheduledTask getTaskFromDB (String uuid) throws SQLException {
        if (uuid == null)
            return null;
        Connection conn = null;
	
		PreparedStatement s = null;
		ResultSet rs = null;
        try {
            conn = getConnection();
            s = conn.prepareStatement(selecttaskString());
            s.setString(1, uuid);
            rs = s.executeQuery();
            if (!rs.next()) {
		String sqlState = null;
		String message = formatMessage(32, new Object[] {uuid});
                throw new SQLException( message, sqlState, 2147483510);
            }
            return getTaskFromResultSet(rs);
        } catch (SQLException e) {
            removeConnection(conn);
            conn = null;
            throw e;
		} finally {
            if (conn != null) {
				rs.close();
				s.close();
                releaseConnection(conn);
            }
        }
    }
    
    /**
     * prepare and return an array of taskID's to this host. You cannot assume 
     * that they're currently running, just that they're for this host.
     * @return String[] the uuid's
     * @param      running true if the resulting set should contain only 
     *             timetasks currently executing on this host.
     */
    static String[] getTaskIDs (boolean running, boolean internalTasksOnly) throws SQLException {
        Connection conn = null;
        PreparedStatement s = null;
        ResultSet rs = null;
        try {
            conn = ScheduleDB.getConnection();
            s = conn.prepareStatement(taskidsString(running));
            // Both placeholders of the internal-flag condition get the same value.
            if (internalTasksOnly) {
                s.setString(1, "Y");
                s.setString(2, "Y");
			} else {
                s.setString(1, "N");
                s.setString(2, "N");
            }
            rs = s.executeQuery();

            ArrayList<String> al = new ArrayList<String>();
            while (rs.next()) {
                al.add(rs.getString(1));
            }
            String[] ret = new String[al.size()];
            return al.toArray(ret);
        } catch (SQLException e) {
            removeConnection(conn);
            conn = null;
            JournalLogger.logError(16, 137, e.getMessage());
            Server.logError(e);
            throw e;
        } finally {
            if (conn != null) {
				rs.close();
				s.close();
                releaseConnection(conn);
            }
        }
    }
    
    
    /**
     * create an array of tasks destined for this host. 
     */
    static ScheduledTask[] getTasks(boolean internalTasksOnly, boolean thisISOnly) throws SQLException {
        // Autocommit wrapper around the connection-based version; failures remove the connection
        // and are rethrown.
        Connection conn = null;
        try {
            conn = getConnection();

            return getTasks(conn,internalTasksOnly, thisISOnly);

        } catch(SQLException e) {
            removeConnection(conn);
            conn = null;
            JournalLogger.logError(17, 137, e.getMessage());
            Server.logError(e);
            throw(e);
        } finally {
            if (conn != null) {
                releaseConnection(conn);
            }
        }
    }
	
		/**
		 * Lists every live row, not only this node's.
		 */
		static ScheduledTask[] getTasks(Connection conn, boolean internalTasksOnly) throws SQLException {
		return getTasks(conn, internalTasksOnly, false);
	    }
		/**
		 * A null connection gives an empty array. thisISOnly limits the list to rows targeted at
		 * $any, $all or this node's exact name.
		 */
		static ScheduledTask[] getTasks(Connection conn, boolean internalTasksOnly, boolean thisISOnly) throws SQLException {
		PreparedStatement s = null;
		ResultSet rs = null;
		try{

			if (conn == null) {
				return new ScheduledTask[0];
			}
			
			if (thisISOnly) {
				s = conn.prepareStatement(ScheduleDB.alltasksThisISString());
			} else {
				s = conn.prepareStatement(ScheduleDB.alltasksString());
			}
			if (internalTasksOnly) {
				s.setString(1, "Y");
                s.setString(2, "Y");
			} else {
				s.setString(1, "N");
                s.setString(2, "N");
			}
			rs = s.executeQuery();
			
			ArrayList<ScheduledTask> al = new ArrayList<ScheduledTask>();
			while (rs.next()) {
				al.add(getTaskFromResultSet(rs));
			}
			ScheduledTask[] ret = new ScheduledTask[al.size()];
			// Rows go through reArrangeRows, which orders them and writes the parents' states
			// back.
			return reArrangeRows(al.toArray(ret),conn);
			
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (s != null) {
				s.close();
			}
		}
		
	}
    
    
    
    /**
     * Builds the output as each parent (UUIDREF null) followed by its children; a child whose
     * parent is not in the input is left out. For a parent with children, the state becomes 2 when
     * every child is suspended and not expired. When every child is expired, only the next run
     * becomes -1. Otherwise the state becomes 0. The state is then written back on the caller's
     * connection.
     */
    private static ScheduledTask[] reArrangeRows(ScheduledTask[] ip,Connection conn) throws SQLException {
        
        List<ScheduledTask> opList = new ArrayList<ScheduledTask>();
        
        String query = "UPDATE IS_USER_TASKS SET STATE=? WHERE UUID=?";
        
        /* synchronize parent-child task state */
        PreparedStatement pStmt =  conn.prepareStatement(query);
        
        for(int i = 0; i < ip.length; i++) {
            
            
            ScheduledTask task1 = ip[i];
            String uuid = task1.getUUID();
            
            if(task1.getUUIDRef() == null) {
                opList.add(task1);
                boolean allSuspended = true;
                boolean allExpired = true;
                boolean hasChild = false;
                for(int j=0; j< ip.length; j++) {
                    ScheduledTask task2 = ip[j];
                    String uuidref = task2.getUUIDRef();
                    if(uuidref != null) {
                        if(uuidref.equals(uuid)) {
                            hasChild = true;
                            opList.add(task2);
                            // A child in state 0 or 1 rules out both outcomes. An expired child
                            // rules out "all suspended", and a suspended child that has not
                            // expired rules out "all expired". For example, one child in state 2
                            // that is not expired plus one expired child leaves both flags false,
                            // so the parent gets state 0.
                            if(task2.getState() == 1
                            || task2.getState() == 0) {
                                allSuspended = false;
                                allExpired = false;
                            } else {
                                if(task2.isExpired())
                                    allSuspended = false;
                                else if(task2.getState() == 2)
                                    allExpired = false;
                            }
                        }
                    }
                }
                if(hasChild) {
                    if(allSuspended) {
                        task1.setState(2);
                    } else if(allExpired) {
                        task1.setNextRun(-1);
                    } else {
                        task1.setState(0);
                    }
                    pStmt.clearParameters();
                    pStmt.setInt(1, task1.getState());
                    pStmt.setString(2, task1.getUUID());
                    pStmt.executeUpdate();
                }
            }
        }
        if(pStmt != null) {
            pStmt.close();
        }
        
        ScheduledTask op [] = new ScheduledTask[opList.size()];
        return opList.toArray(op);
        
    }
    
    
    /**
     * Reads columns by position 1 to 26 in the order of the columns array, so the result set must
     * come from a query that selects enumerateColumns(). Lateness is read as an int and widened to
     * long.
     */
    public static ScheduledTask getTaskFromResultSet(ResultSet rs) throws SQLException {


        int i=1;
        String uuid = rs.getString(i++);
        String desc = rs.getString(i++);
        String svc = rs.getString(i++);
        String target = rs.getString(i++);
        String user = rs.getString(i++);
        boolean rfe = (rs.getInt(i++) == 1);
        int type = rs.getInt(i++);
        Timestamp start = rs.getTimestamp(i++);
        Timestamp end = rs.getTimestamp(i++);
        long interval = rs.getLong(i++);
        int monthmask = rs.getInt(i++);
        int dowmask = rs.getInt(i++);
        int dommask = rs.getInt(i++);
        int hourmask = rs.getInt(i++);
        long minmask = rs.getLong(i++);
        int state = rs.getInt(i++);
        String on = rs.getString(i++);
        String uuidref = rs.getString(i++);
        Timestamp nextrun = rs.getTimestamp(i++);
        long lateness = rs.getInt(i++);
        int action = rs.getInt(i++);
        String er = rs.getString(i++);
        String st = rs.getString(i++);

        byte[] inputBytes = rs.getBytes(i++);
        IData inputs = unblobify(inputBytes);
        String includeClusterNodes = rs.getString(i++);
        String internalTask = rs.getString(i++);

        // A non-null INCLUDECLUSTERNODES makes the task pinnable. INTERNALTASK 'Y', in either
        // case, makes it internal; anything else, including NULL, does not.
        ScheduledTask task = new ScheduledTask(desc, svc, target, user,
                                                    lateness, action);
        task.setUUID(uuid);        

        if(includeClusterNodes != null) {
        	task.setPinnable(true);
            task.setPinnedNodes(includeClusterNodes);
        }
        	
        if ("Y".equalsIgnoreCase(internalTask)) {
            task.setInternalTask(true);
        } else {
            task.setInternalTask(false);
        }
        		
        // -1 stands for a NULL ENDTIME.
        long endTime = -1;

        task.setRunningOn(on);
        task.setUUIDRef(uuidref);
        task.setInputs(inputs);
       
        try {
            if (end != null)
                endTime = getLocalTime(end.getTime());
            // TASKTYPE picks the time model: 0 is OneTime from start and next run, 1 is Simple
            // with an interval, and 2 is Mask with the month, day, hour and minute masks. Any
            // other value sets no time.
            switch (type) {
                case 0:
			task.setTime(new ScheduledTask.OneTime(getLocalTime(start
					.getTime()), getLocalTime(nextrun.getTime())));
			break;
            case 1:
			task.setTime(new ScheduledTask.Simple(interval, rfe, getLocalTime(start
					.getTime()), endTime));
			break;
		case 2:
			task.setTime(new ScheduledTask.Mask(minmask, hourmask, dommask, dowmask, monthmask, rfe, getLocalTime(start
					.getTime()), endTime));
			break;
		default:
			break;
		}

		// a suspended task whose stored nextrun is the epoch gets -1 as its next run
        task.setNextRun((state == 2 &&  nextrun.getTime() == 0) ? -1 :getLocalTime(nextrun.getTime()));

        // The state is set after the next run, and the stored error and stack trace are copied
        // back.
        task.setState(state);
        task.setError(er,st);
		// a task suspended in quiesce mode stays suspended
				if(schedulerQuiesceHandler != null &&  schedulerQuiesceHandler.getScheduleTaskStatus(task) != null 
						&& schedulerQuiesceHandler.getScheduleTaskStatus(task).intValue() == 2) {
					task.setState(2);
		}

        } catch (com.wm.app.b2b.server.ServiceException ex) {
            // A ServiceException while setting up the time model does not stop the read; the task
            // is returned suspended with the exception's message.
            JournalLogger.logError(17, 137, ex.getMessage());
            Server.logError(ex);
            task.setState(2);
            task.setError(ex.getMessage(),ex.toString());
        }
        
        return task;
    }

    /**
     * Searches the database metadata for a table of type TABLE with exactly the given name. For
     * each match, the first five metadata columns go to the debug log. Returns true if any match
     * exists.
     */
    public static boolean tableExists(String tableName, Connection conn) throws SQLException {
        
        DatabaseMetaData metadata = conn.getMetaData();
        
        String prod = metadata.getDatabaseProductName();
        ScheduleManager.debug("Scheduler database is " + prod);
        String[] tableTypes = { "TABLE" };
        
        ResultSet tables = null;
        boolean ret = false;
        try {
            tables = metadata.getTables(null, null, tableName, tableTypes);

            int r = 0;
            while (tables.next()) {
                // has at least one line
                ret = true;
                for (int i = 1; i <= 5; ++i) {
                    Object o = tables.getObject(i);
                    ScheduleManager.debug("IS_USER_TASKS[" + r + "][" + (i - 1) + "]=" + o);
                }
                ++r;
            }
            
        }
        
        finally {
            tables.close();
        }
        
        return ret;
    }
    
    // escapes the LIKE wildcards '_' and '%' with '$'

    public static String escape(String input, String escapeChar) {
        // Puts '$' before every '_' and '%'; for example, "a_b%c" becomes "a$_b$%c". The
        // escapeChar argument is not read: '$' is written directly, which equals
        // LIKE_ESCAPE_CHARACTER. A '$' already in the input is left unescaped.
        if (input == null)
            return null;
        input = input.replace("_", "$_");
        input = input.replace("%", "$%");
        return input;
    }
    
    
    // Class ScheduledService runs the service of a due task and then completes it

    private static final class ScheduledService implements Runnable, LifecycleListener {
        /**
         * Task to run; the session is created in run() and also used by cleanupTask.
         */
        ScheduledTask task = null;
		Session session = null;

        /**
         * Only stores the task; the user, session and thread name are set up in run().
         */
        public ScheduledService(ScheduledTask task) {
            ScheduleManager.debug("ScheduledService(): ready to run " + task.getService());
            this.task = task;
        }
            
        /**
         * Deletes the session context and records the run as finished with the given error; it
         * needs the session that run() created.
         */
        private void cleanupTask(Exception lastError ) {
            StateManager.deleteContext(session.getSessionID());
            ScheduleDB.completeTask(task, lastError);
        }

        @Override
        public void update(LifecycleEvent e) {
            // Only event type 2 ends the task here, through cleanupTask with the event's message
            // as the error; types 1 and 3 are only logged.
            if (e.getEventType() == 1) {
                JournalLogger.logDebugPlus(5, 142);
            	JournalLogger.logDebugPlus(0, 142);
            } else if(e.getEventType() == 2) {
                JournalLogger.logDebugPlus(6, 142);
            	JournalLogger.logDebugPlus(11, 142);
                // complete the task so that its running-on value gets reset
                cleanupTask(new Exception((e.getMessage())));
            } else if(e.getEventType() == 3){
                JournalLogger.logDebugPlus(17, 142);
            	JournalLogger.logDebugPlus(0, 142);         
            } 
        }

			@Override
			public void run() {

            // Counted from the start of run, so the thread counts toward the throttle in
            // runNextTask for as long as it runs.
            schedulerThreadCount.incrementAndGet();
            
            // Registered so that lifecycle events during the run reach update().
            LifecycleManager.registerLifecycleListener(this);

            // set the current thread name for recognizability purposes
            String currentThreadName = Thread.currentThread().getName();
            // The thread is renamed to show the task's description; the old name comes back only
            // on the normal completion path.
            Thread.currentThread().setName( currentThreadName + " - Scheduler - " + task.getDescription() );
            
            boolean runCompletedTask = true;
            User user = UserManager.getUser(task.getUser());
            // A session context with Integer.MAX_VALUE as its timeout is created for the task's
            // user.
            session = StateManager.createContext(Integer.MAX_VALUE, "system", user);                
            Exception lastError = null;
            
                NSName svcName = NSName.create(task.getService());
                // The invoke state carries the task's user and session into the service call; a
                // session without a user is given the task's user.
                InvokeState.setCurrentUser(user);
                InvokeState.setCurrentSession(session);
                if (session != null) {
                    User u = session.getUser();
                    if (u == null)
                        session.setUser(user);
                }
				
               try { 
					   // The service is invoked only while the scheduler is running; otherwise
					   // nothing is invoked.
					   if(ScheduleManager.isRunning()) {
							InvokeManager invokeManager = InvokeManager.getDefault(); 
							invokeManager.invoke(svcName, task.getInputs(),false);
					   }
					
               } 
               catch (Exception e) {
                    // A failure becomes lastError for completeTask; an unknown service is also
                    // written to the server error log.
                    JournalLogger.logError(18, 137, task.getService(), e.getMessage());
					if(e instanceof UnknownServiceException) {
							Server.logError(e);
					}
                    lastError = e;
               }
               finally {
               	
                   // completeTask runs only when the lifecycle handler does not report a kill and
                   // the scheduler is still running. Otherwise the row keeps state 1 and this node
                   // as its running node, which checkTaskForConsistency resets on the next init.
                   runCompletedTask = !LifecycleManager.getLifecycleHandler().isKilled();

                   	if (ScheduleManager.isRunning() && runCompletedTask) {

							StateManager.deleteContext(session.getSessionID());

                       		ScheduleDB.completeTask(task, lastError);
                            Thread.currentThread().setName(currentThreadName);
                    	}
                        // Unregistering and decrementing the counter happen on every path, so the
                        // throttle count drops even when completion was skipped.
                        LifecycleManager.unregisterLifecycleListener(this);
                        schedulerThreadCount.decrementAndGet();
               }
			}
    }
   
    /*
     * utility method to encode an IData object into a stream for a blob column,
     * using IDataBinCoder.
     */

    private static InputStream blobify(IData data) {
		// Returns null for null input, or when encoding fails, in which case the failure is only
		// logged. Callers bind null as a SQL NULL BLOB, so the task's inputs are then lost from
		// the row.
		InputStream is = null;
		if (data != null) {
			try {
				IDataBinCoder theCoder = new IDataBinCoder();
				ByteArrayOutputStream baos = new ByteArrayOutputStream( 4096);
				theCoder.encode(baos, data);
				byte bytes[] = baos.toByteArray();
				is = new ByteArrayInputStream(bytes);
			} catch (Exception e) {
                ScheduleManager.debug("ScheduleDB.blobify() Exception: " + e.getMessage());
                Server.logError(e);
			}
		}
        return is;
    }
    
    
    /**
     * Null bytes or a decode failure give null inputs; the failure is logged and the task still
     * loads.
     */
    private static IData unblobify(byte[] bytes) {
        IData  data = null;
        if (bytes != null) {
            /*
             * utility method to decode an IData object from the blob column
             */
            try {
                IDataBinCoder theCoder = new IDataBinCoder();
                data = theCoder.decode(new ByteArrayInputStream(bytes));
            } catch (Exception e) {
                ScheduleManager.debug("ScheduleDB.unblobify() Exception: " + e.getMessage());
                Server.logError(e);
            }
        }
        return data;
    }
    
    /**
     * Current value of the counter kept by ScheduledService.run; runNextTask compares it with the
     * thread throttle.
     */
    public static int getRunningTaskThreadCount() {
        return schedulerThreadCount.get();
    }
    
    
    /**
     * Acts only when a quiesce handler exists and quiesce mode is on. On create it registers the
     * parent; on update it first removes all the parent's old children. Then each new child UUID
     * is registered with the parent's state and linked to the parent.
     */
    private static void addChildTask(Map<String, ArrayList<String>> tempParentChildList, ScheduledTask task,boolean isCreate) {
        
        if(schedulerQuiesceHandler !=  null && QuiesceModeManager.getInstance().isQuiesceMode()) {	

            if(isCreate) {
                schedulerQuiesceHandler.createAssetQuiesceMode(task.getUUID(), task.getState());	
            }else {
                schedulerQuiesceHandler.removeAllChildTask(task.getUUID());
            }

			ArrayList<String> listChild = tempParentChildList.get(task.getUUID());
		
			if(listChild != null) {

				Iterator<String> iterator = listChild.iterator();
				
				while(iterator.hasNext()) {
					String childTask = iterator.next();
					schedulerQuiesceHandler.createAssetQuiesceMode(childTask, task.getState());
					schedulerQuiesceHandler.addParentChildScheduledTask(childTask,task.getUUID());
				}
			}
		}
		
	}
}
