/*
 * When the source server was not cluster aware, retargets scheduled tasks in the destination's
 * ISInternal database from $all to $any. migrate reads the source server.cnf through
 * getSourceProperties. modifyTaskTargets then opens an offline JDBC connection for the destination
 * directory, deletes the subtask rows that reference each $all task, and rewrites the $all
 * targets. The connection and prepared statement are held in static fields, which the finally
 * block closes.
 */
package com.wm.app.b2b.server.migrate;

import com.wm.app.b2b.server.jdbc.JDBCOfflineConnectionMgr;
import com.wm.app.b2b.server.migrate.util.DirectoryProvider;
import com.wm.app.b2b.server.scheduler.ScheduleDB;
import com.wm.data.IData;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Properties;

public class ScheduledTaskMigrator extends MigrationBase {
	private static final String JDBC_ALIAS = "ISInternal";

	private static Connection _conn = null;
	private static PreparedStatement _stmt = null;
	

	private static String SELECT_TARGET_ALL = "SELECT UUID FROM IS_USER_TASKS WHERE TARGET='$all'";
	private static String DELETE_ALL_SUBTASKS = "DELETE FROM IS_USER_TASKS WHERE UUIDREF=?";
	private static String UPDATE_ALL_TO_ANY = "UPDATE IS_USER_TASKS SET TARGET='$any' WHERE TARGET='$all'";
		
	public ScheduledTaskMigrator() {
	}

	public String getJDBCAlias() {

		return JDBC_ALIAS;
	}

	public void migrate(IData input) throws Exception {
		Properties props = getSourceProperties();
		
		// The old server's setting decides: it was cluster aware only when it is set to "true",
		// ignoring case.
		if (!Boolean.parseBoolean(props.getProperty("watt.server.cluster.aware"))) {
			// change all $all targets to $any
			modifyTaskTargets();
		}
		
	}
	
	/**
	 * Any failure other than a MigrationException is rethrown as one, with the original message
	 * and stack trace. A missing connection manager only produces a warning.
	 */
	private void modifyTaskTargets() throws MigrationException {
		
		try {
			JDBCOfflineConnectionMgr.init(getDestinationDirectory(), false, MigrationUtil.getBufferedReader());
			JDBCOfflineConnectionMgr connMgr = JDBCOfflineConnectionMgr.getConnectionMgr(JDBC_ALIAS, false);
			if (connMgr == null) {
				MigrationUtil.recordWarning("scheduledTaskMigratorNoConnectionMgr", new Object[] { JDBC_ALIAS });
				return;
			}		
			_conn = connMgr.getConnection();
			if (_conn == null) {
				// no pooled connection available, get a embedded one
				_conn = connMgr.getEmbeddedConnection();
			}
			// an instance whose server never started has no task table, so no task to retarget
			if (!ScheduleDB.tableExists("IS_USER_TASKS", _conn)) {
				return;
			}

			// UUIDs are collected before the update, because once the targets read $any the SELECT
			// could no longer find the parent tasks whose UUIDREF rows must be deleted.
			ArrayList<String> uuids = new ArrayList<String>();
			ResultSet  rs = null;
			
			rs = _conn.createStatement().executeQuery(SELECT_TARGET_ALL);
			
			while (rs.next()) {
				uuids.add(rs.getString(1));
			}
			rs.getStatement().close();

			_stmt = _conn.prepareStatement(DELETE_ALL_SUBTASKS);
			for (String uuid : uuids) {
				_stmt.setString(1, uuid);
				_stmt.executeUpdate();
				// Each deletion is committed on its own, so a failure partway through leaves the
				// earlier deletions in place.
				_conn.commit();
			}
			
			Statement update = _conn.createStatement();
			int count = update.executeUpdate(UPDATE_ALL_TO_ANY);
			update.close();
			_conn.commit();
			// count is the number of retargeted tasks. A warning is recorded only when at least
			// one changed, so three tasks give the warning with "3".
			if(count > 0) {
				MigrationUtil.recordWarning("scheduledTaskMigratorTargetAllChangedToAny", new Object[] { String.valueOf(count) });
			}
		
		} catch (Exception e) {
			if (e instanceof MigrationException)
				throw (MigrationException) e;
			MigrationException me = new MigrationException(e.getLocalizedMessage());
			StackTraceElement[] ste = e.getStackTrace();
			me.setStackTrace(ste);
			throw me;
		} finally {
			// This runs on every path, including the early returns, so the connection is closed
			// even when no task table exists.
			try {
				if (_stmt != null)
					_stmt.close();
				if (_conn != null)
					_conn.close();
			} catch (SQLException sqle) {
				// ignore
			}	
		}
	}

	
	/**
	 * If server.cnf is missing or unreadable, its IOException propagates out of migrate and no
	 * retargeting happens.
	 */
	private Properties getSourceProperties() throws IOException {
		UserFeedbackProvider ufp = MigrationApp.getUserFeedbackProvider();
		InstallationData installationData = ufp.getInstallationData();
		File srcDir = new File(installationData.getSrcDir());

		File cfgDir = DirectoryProvider.getConfigDir(srcDir);
		File srcCfg = new File(cfgDir, "server.cnf");
		Properties props = new Properties();
		try (FileInputStream in = new FileInputStream(srcCfg)) {
			props.load(in);
		} catch (IOException e) {
			throw e;
		}
		return props;
	}
	
	private String getDestinationDirectory() throws IOException {
		UserFeedbackProvider ufp = MigrationApp.getUserFeedbackProvider();
		InstallationData installationData = ufp.getInstallationData();
		return installationData.getDestDir();
	}
}
