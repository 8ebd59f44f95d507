package com.wm.app.jdbc;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

/**
 * The record of a file of config/jdbc (function, pool or driver), read from its XML form.
 */
public class JDBCBasicData {

    private IData data;

    public void setFromData(IData data) {
        this.data = data;
    }

    /** The value of key as text, or null. */
    protected String getString(String key) {
        if (data == null) {
            return null;
        }
        IDataCursor c = data.getCursor();
        Object v = IDataUtil.get(c, key);
        c.destroy();
        return v == null ? null : v.toString();
    }
}
