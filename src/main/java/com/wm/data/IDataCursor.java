package com.wm.data;

/**
 * A position in an IData. A new cursor stands before the first pair.
 */
public interface IDataCursor {

    boolean first();

    boolean first(String key);

    boolean next();

    boolean next(String key);

    boolean last();

    boolean hasMoreData();

    void home();

    String getKey();

    Object getValue();

    void setKey(String key);

    void setValue(Object value);

    /** Inserts a pair before the current one and stands on it. */
    void insertBefore(String key, Object value);

    /** Inserts a pair after the current one and stands on it. */
    void insertAfter(String key, Object value);

    /** Removes the current pair; the cursor stands before the one that followed it. */
    boolean delete();

    void destroy();
}
