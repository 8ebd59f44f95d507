package com.wm.data;

/**
 * An ordered list of key/value pairs (keys may repeat), read and written through a cursor.
 */
public interface IData {

    IDataCursor getCursor();
}
