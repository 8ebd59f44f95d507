package com.zallador.util;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A map-style view of an IData, in the order of its pairs. Reads and writes go to the IData itself,
 * so getIData (or the IData given to the constructor) shows every later put and remove. Where a
 * key repeats, the first pair stands for it.
 */
public class IDataMap {

    private final IData data;

    /** A map over a new, empty IData. */
    public IDataMap() {
        this.data = IDataFactory.create();
    }

    /** A map over that IData (a new, empty one for null). */
    public IDataMap(IData data) {
        this.data = data == null ? IDataFactory.create() : data;
    }

    /** A map over a new IData holding a copy of the other map's pairs. */
    public IDataMap(IDataMap other) {
        this.data = IDataFactory.create();
        IDataCursor from = other.data.getCursor();
        IDataCursor to = data.getCursor();
        while (from.next()) {
            to.insertAfter(from.getKey(), from.getValue());
        }
        from.destroy();
        to.destroy();
    }

    /** A map over a new IData of these {key, value} pairs. */
    public IDataMap(Object[][] keyValuePairs) {
        this.data = IDataFactory.create(keyValuePairs);
    }

    public IData getIData() {
        return data;
    }

    /** Sets the value of the key's first pair, or adds a pair at the end; returns the old value. */
    public Object put(String key, Object value) {
        IDataCursor c = data.getCursor();
        try {
            if (c.first(key)) {
                Object old = c.getValue();
                c.setValue(value);
                return old;
            }
            c.last();
            c.insertAfter(key, value);
            return null;
        } finally {
            c.destroy();
        }
    }

    /** Removes every pair of the key; returns the value the first one held. */
    public Object remove(Object key) {
        if (!(key instanceof String)) {
            return null;
        }
        IDataCursor c = data.getCursor();
        try {
            Object old = null;
            boolean found = false;
            while (c.first((String) key)) {
                if (!found) {
                    old = c.getValue();
                    found = true;
                }
                c.delete();
            }
            return old;
        } finally {
            c.destroy();
        }
    }

    public boolean containsKey(Object key) {
        if (!(key instanceof String)) {
            return false;
        }
        IDataCursor c = data.getCursor();
        try {
            return c.first((String) key);
        } finally {
            c.destroy();
        }
    }

    /** The keys, each once, in the order of their first pairs; a copy. */
    public Set<String> keySet() {
        return new LinkedHashSet<>(firstPairs().keySet());
    }

    /** The key of each first pair with its value, in order; a copy. */
    public Set<Map.Entry<String, Object>> entrySet() {
        Set<Map.Entry<String, Object>> entries = new LinkedHashSet<>();
        for (Map.Entry<String, Object> e : firstPairs().entrySet()) {
            entries.add(new AbstractMap.SimpleImmutableEntry<>(e.getKey(), e.getValue()));
        }
        return entries;
    }

    /** The number of distinct keys. */
    public int size() {
        return firstPairs().size();
    }

    /** The value as a String (non-Strings by their toString); null when missing. */
    public String getAsString(String key) {
        Object o = value(key);
        return o == null ? null : o.toString();
    }

    /** The value as a String; dflt when it is missing or null (an empty value stays ""). */
    public String getAsString(String key, String dflt) {
        String s = getAsString(key);
        return s == null ? dflt : s;
    }

    /** The value as a String; null when it is missing or "". */
    public String getAsNonEmptyString(String key) {
        String s = getAsString(key);
        return s == null || s.length() == 0 ? null : s;
    }

    /**
     * The value as a String array: a String[] as it is, another array or a collection item by
     * item, a single value as an array of one; null when missing.
     */
    public String[] getAsStringArray(String key) {
        Object o = value(key);
        if (o == null || o instanceof String[]) {
            return (String[]) o;
        }
        Object[] items = o instanceof Object[] ? (Object[]) o
                : o instanceof Collection ? ((Collection<?>) o).toArray() : new Object[] { o };
        String[] strings = new String[items.length];
        for (int i = 0; i < items.length; i++) {
            strings[i] = items[i] == null ? null : items[i].toString();
        }
        return strings;
    }

    /** The value when it is an IData; null otherwise. */
    public IData getAsIData(String key) {
        Object o = value(key);
        return o instanceof IData ? (IData) o : null;
    }

    /**
     * The value as an IData array: an IData[] as it is, an array whose items are all IData (or
     * null, such as an empty array) copied, a single IData as an array of one; null otherwise.
     */
    public IData[] getAsIDataArray(String key) {
        Object o = value(key);
        if (o instanceof IData[]) {
            return (IData[]) o;
        }
        if (o instanceof IData) {
            return new IData[] { (IData) o };
        }
        if (o instanceof Object[]) {
            Object[] items = (Object[]) o;
            IData[] records = new IData[items.length];
            for (int i = 0; i < items.length; i++) {
                if (items[i] != null && !(items[i] instanceof IData)) {
                    return null;
                }
                records[i] = (IData) items[i];
            }
            return records;
        }
        return null;
    }

    /**
     * The value as a Boolean: a Boolean as it is, else true for the text "true" in any case; null
     * when missing.
     */
    public Boolean getAsBoolean(String key) {
        Object o = value(key);
        if (o == null || o instanceof Boolean) {
            return (Boolean) o;
        }
        return Boolean.valueOf(o.toString().trim());
    }

    /**
     * The value as an Integer: a Number by its int value, a String parsed; null when missing or
     * blank. A String that is not a number throws NumberFormatException.
     */
    public Integer getAsInteger(String key) {
        Object o = value(key);
        if (o == null || o instanceof Integer) {
            return (Integer) o;
        }
        if (o instanceof Number) {
            return Integer.valueOf(((Number) o).intValue());
        }
        String s = o.toString().trim();
        return s.length() == 0 ? null : Integer.valueOf(s);
    }

    private Object value(String key) {
        IDataCursor c = data.getCursor();
        try {
            return c.first(key) ? c.getValue() : null;
        } finally {
            c.destroy();
        }
    }

    private Map<String, Object> firstPairs() {
        Map<String, Object> pairs = new LinkedHashMap<>();
        IDataCursor c = data.getCursor();
        while (c.next()) {
            if (!pairs.containsKey(c.getKey())) {
                pairs.put(c.getKey(), c.getValue());
            }
        }
        c.destroy();
        return pairs;
    }
}
