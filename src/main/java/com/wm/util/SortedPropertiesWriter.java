/*
 * Copies the properties into an anonymous Properties subclass whose entrySet returns the entries
 * in key order, then stores that copy with the header. The caller's Properties is never changed.
 */
package com.wm.util;

import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

/**
 * Writes properties in the Properties file format, sorted by key.
 */
public class SortedPropertiesWriter {

    private final Properties props;

    public SortedPropertiesWriter(Properties props) {
        this.props = props;
    }

    public void store(OutputStream out, String header) throws IOException {
        Properties sorted = new Properties() {
            private static final long serialVersionUID = 1L;

            @Override
            public Set<Map.Entry<Object, Object>> entrySet() {
                // TreeMap orders the keys by String comparison, so "b.x" sorts before "ba" because
                // '.' comes before 'a'.
                Map<Object, Object> m = new TreeMap<>();
                for (Map.Entry<Object, Object> e : super.entrySet()) {
                    m.put(e.getKey(), e.getValue());
                }
                // LinkedHashSet keeps the TreeMap's iteration order for whoever walks the entry
                // set.
                return new LinkedHashSet<>(m.entrySet());
            }
        };
        sorted.putAll(props);
        sorted.store(out, header);
    }
}
