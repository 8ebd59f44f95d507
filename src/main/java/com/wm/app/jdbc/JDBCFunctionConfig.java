package com.wm.app.jdbc;

import com.wm.jdbc.IJDBCFunctionConfig;

/**
 * A functional alias as config/jdbc/function/&lt;alias&gt;.xml holds it: "alias" and "connPoolAlias".
 */
public class JDBCFunctionConfig extends JDBCBasicData implements IJDBCFunctionConfig {

    public String getName() {
        return getString("alias");
    }

    public String getConnPoolAlias() {
        return getString("connPoolAlias");
    }
}
