/*
 * Reads and writes IData through cursors. Every getter goes through get, which moves the cursor to
 * the first pair of the key, so later pairs with the same key are never seen. The typed getters
 * turn a missing or mismatched value into null or the caller's default. copy appends pairs, and
 * deepClone copies through Java serialization.
 */
package com.wm.data;

import com.wm.util.Values;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Helpers over an IDataCursor. Getters look the key up from the first pair.
 */
public class IDataUtil {

    public static Object get(IDataCursor cursor, String key) {
        // A null cursor or an absent key both give null, so a stored null value cannot be told
        // from a missing key.
        return cursor != null && cursor.first(key) ? cursor.getValue() : null;
    }

    /** Replaces the first pair of that key, or appends one. */
    public static void put(IDataCursor cursor, String key, Object value) {
        if (cursor.first(key)) {
            cursor.setValue(value);
        } else {
            // Moving to the last pair first makes the new pair the last one.
            cursor.last();
            cursor.insertAfter(key, value);
        }
    }

    public static boolean remove(IDataCursor cursor, String key) {
        // Deletes only the first pair of that key; returns false when there is none.
        return cursor.first(key) && cursor.delete();
    }

    public static String getString(IDataCursor cursor, String key) {
        Object o = get(cursor, key);
        return o == null ? null : o.toString();
    }

    public static IData getIData(IDataCursor cursor, String key) {
        Object o = get(cursor, key);
        return o instanceof IData ? (IData) o : null;
    }

    public static IData[] getIDataArray(IDataCursor cursor, String key) {
        Object o = get(cursor, key);
        return o instanceof IData[] ? (IData[]) o : null;
    }

    public static int getInt(IDataCursor cursor, String key, int defValue) {
        Object o = get(cursor, key);
        // A Number is truncated, so 3.9 gives 3; text is trimmed and parsed, so " 12 " gives 12,
        // while "abc" or "2.5" give defValue.
        if (o instanceof Number) {
            return ((Number) o).intValue();
        }
        try {
            return o == null ? defValue : Integer.parseInt(o.toString().trim());
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    public static boolean getBoolean(IDataCursor cursor, String key, boolean defValue) {
        Object o = get(cursor, key);
        if (o instanceof Boolean) {
            return (Boolean) o;
        }
        // The default applies only when the key is absent: any text other than "true" in any case,
        // such as "yes", gives false.
        return o == null ? defValue : Boolean.parseBoolean(o.toString().trim());
    }

    /** Appends every pair of src to dst. */
    public static void copy(IData src, IData dst) {
        if (src == null || dst == null) {
            return;
        }
        IDataCursor s = src.getCursor();
        IDataCursor d = dst.getCursor();
        // A new source cursor stands before the first pair, so next visits every pair; each
        // insertAfter stands on the pair it added, which keeps the source order.
        d.last();
        while (s.next()) {
            d.insertAfter(s.getKey(), s.getValue());
        }
        s.destroy();
        d.destroy();
    }

    /** A copy that shares no mutable state with the original (through serialization). */
    public static IData deepClone(IData data) throws IOException {
        if (data == null) {
            return null;
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Every value must be serializable, or writeObject throws an IOException here.
        try (ObjectOutputStream oos = new ObjectOutputStream(bos)) {
            oos.writeObject(Values.use(data));
        }
        try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray()))) {
            return (IData) ois.readObject();
        } catch (ClassNotFoundException e) {
            throw new IOException(e);
        }
    }
}
