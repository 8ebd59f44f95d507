package wm.server;

import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.jdbc.IJDBCConnPool;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * The server's own services for triggers.
 */
public class triggers {

    /**
     * The resource monitoring service of a trigger suspended for a failure of the message history:
     * isAvailable "true" when a connection to the internal database can be had, else "false".
     */
    public static void monitorHistoryDB(IData pipeline) {
        boolean available;
        try {
            IJDBCConnPool pool = JDBCConnectionManager.getInternalPool();
            Connection conn = pool.getConnection(30000);
            pool.releaseConnection(conn);
            available = true;
        } catch (SQLException e) {
            available = false;
        }
        IDataCursor c = pipeline.getCursor();
        IDataUtil.put(c, "isAvailable", String.valueOf(available));
        c.destroy();
    }
}
