/*
 * Stores pairs in two parallel lists, keys and values, which every changing method keeps the same
 * length, so a pair sits at one index in both. The map-style getters use indexOf and so reach only
 * the first pair of a key; later duplicates are reached through the cursor. The inner Cursor reads
 * and edits the lists in place at its position, which starts before the first pair.
 */
package com.wm.util;

import com.wm.data.IData;
import com.wm.data.IDataCursor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * The one IData implementation: an ordered list of key/value pairs (duplicate keys allowed) with
 * map-style access that works on the first pair of a key.
 */
public class Values implements IData, Serializable {

    private static final long serialVersionUID = 1L;

    private final ArrayList<String> keys = new ArrayList<>();
    private final ArrayList<Object> values = new ArrayList<>();

    public Values() {
    }

    /**
     * Each row is a key and an optional value. A row of length one gives a null value, and a key
     * that is not a String throws ClassCastException.
     */
    public Values(Object[][] keyValuePairs) {
        if (keyValuePairs != null) {
            for (Object[] kv : keyValuePairs) {
                keys.add((String) kv[0]);
                values.add(kv.length > 1 ? kv[1] : null);
            }
        }
    }

    /** The IData itself when it is a Values, else a Values holding a copy of its pairs. */
    public static Values use(IData data) {
        // Null gives null. A Values is returned as itself, so changes made through the result
        // change the argument.
        if (data == null || data instanceof Values) {
            return (Values) data;
        }
        Values v = new Values();
        // Any other IData is copied pair by pair through its cursor, keeping duplicate keys and
        // their order.
        IDataCursor c = data.getCursor();
        while (c.next()) {
            v.keys.add(c.getKey());
            v.values.add(c.getValue());
        }
        c.destroy();
        return v;
    }

    public IData getIData() {
        return this;
    }

    public int size() {
        return keys.size();
    }

    public boolean isEmpty() {
        return keys.isEmpty();
    }

    public boolean containsKey(String key) {
        return keys.indexOf(key) >= 0;
    }

    public Object get(String key) {
        int i = keys.indexOf(key);
        return i < 0 ? null : values.get(i);
    }

    /** The value as a String: non-Strings are given by their toString. */
    public String getString(String key) {
        Object o = get(key);
        return o == null ? null : o.toString();
    }

    /** The value as a String, or null when it is missing or blank. */
    public String getNonEmptyString(String key) {
        String s = getString(key);
        return s == null || s.trim().length() == 0 ? null : s;
    }

    public Values getValues(String key) {
        Object o = get(key);
        // A nested IData of another kind is copied by use, so edits to the result do not reach the
        // stored value.
        return o instanceof IData ? use((IData) o) : null;
    }

    public IData getIData(String key) {
        Object o = get(key);
        return o instanceof IData ? (IData) o : null;
    }

    public String[] getStringArray(String key) {
        Object o = get(key);
        return o instanceof String[] ? (String[]) o : null;
    }

    public int getInt(String key) {
        Object o = get(key);
        // Numbers are truncated, so 3.9 gives 3. Missing or unparsable text gives 0, so 0 cannot
        // tell a stored zero from no value.
        if (o instanceof Number) {
            return ((Number) o).intValue();
        }
        try {
            return o == null ? 0 : Integer.parseInt(o.toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public long getLong(String key) {
        Object o = get(key);
        if (o instanceof Number) {
            return ((Number) o).longValue();
        }
        try {
            return o == null ? 0 : Long.parseLong(o.toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public boolean getBoolean(String key) {
        Object o = get(key);
        // Only a Boolean or text equal to "true" (ignoring case and surrounding space) gives true:
        // " TRUE " is true and "yes" is false.
        return o instanceof Boolean ? (Boolean) o : o != null && Boolean.parseBoolean(o.toString().trim());
    }

    /** Replaces the value of the first pair of that key, or appends a pair; returns the old value. */
    public Object put(String key, Object value) {
        int i = keys.indexOf(key);
        if (i < 0) {
            keys.add(key);
            values.add(value);
            return null;
        }
        // Only the first pair of the key is replaced; later pairs with the same key keep their
        // values.
        return values.set(i, value);
    }

    /** Removes the first pair of that key and returns its value. */
    public Object remove(String key) {
        int i = keys.indexOf(key);
        if (i < 0) {
            return null;
        }
        keys.remove(i);
        return values.remove(i);
    }

    public void clear() {
        keys.clear();
        values.clear();
    }

    public Enumeration<String> keys() {
        return Collections.enumeration(new ArrayList<>(keys));
    }

    public Enumeration<Object> elements() {
        return Collections.enumeration(new ArrayList<>(values));
    }

    /** A new Values with the same pairs (the values themselves are shared). */
    @Override
    public Values clone() {
        Values v = new Values();
        v.keys.addAll(keys);
        v.values.addAll(values);
        return v;
    }

    public IDataCursor getCursor() {
        return new Cursor();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < keys.size(); i++) {
            sb.append(i == 0 ? "" : ", ").append(keys.get(i)).append('=').append(values.get(i));
        }
        return sb.append('}').toString();
    }

    private class Cursor implements IDataCursor {

        /**
         * At -1 the cursor sits before the first pair, so the first next() lands on index 0.
         */
        private int pos = -1;

        private boolean valid() {
            return pos >= 0 && pos < keys.size();
        }

        public boolean first() {
            pos = 0;
            return valid();
        }

        public boolean first(String key) {
            pos = keys.indexOf(key);
            return pos >= 0;
        }

        public boolean next() {
            // pos stops at size, one past the end, so repeated next calls at the end keep
            // returning false.
            if (pos < keys.size()) {
                pos++;
            }
            return valid();
        }

        public boolean next(String key) {
            // Searches only the pairs after the current one. For keys [a,b,a] with pos 0, rest is
            // [b,a], i is 1 and pos becomes 2. When nothing is found, the cursor moves past the
            // end.
            List<String> rest = keys.subList(Math.min(pos + 1, keys.size()), keys.size());
            int i = rest.indexOf(key);
            if (i < 0) {
                pos = keys.size();
                return false;
            }
            pos += 1 + i;
            return true;
        }

        public boolean last() {
            pos = keys.size() - 1;
            return valid();
        }

        public boolean hasMoreData() {
            return pos + 1 < keys.size();
        }

        public void home() {
            pos = -1;
        }

        public String getKey() {
            return valid() ? keys.get(pos) : null;
        }

        public Object getValue() {
            return valid() ? values.get(pos) : null;
        }

        public void setKey(String key) {
            if (valid()) {
                keys.set(pos, key);
            }
        }

        public void setValue(Object value) {
            if (valid()) {
                values.set(pos, value);
            }
        }

        public void insertBefore(String key, Object value) {
            // Clamps pos into 0..size, inserts there, and leaves the cursor on the new pair. From
            // before the start, the pair goes in at index 0.
            pos = Math.max(0, Math.min(pos, keys.size()));
            keys.add(pos, key);
            values.add(pos, value);
        }

        public void insertAfter(String key, Object value) {
            // Inserts after the current pair and moves onto it. From pos -1 it inserts at 0; from
            // past the end it appends.
            pos = Math.max(-1, Math.min(pos, keys.size() - 1)) + 1;
            keys.add(pos, key);
            values.add(pos, value);
        }

        public boolean delete() {
            if (!valid()) {
                return false;
            }
            keys.remove(pos);
            values.remove(pos);
            // Steps back one, so a following next() lands on the pair that moved into the deleted
            // slot.
            pos--;
            return true;
        }

        public void destroy() {
        }
    }
}
