package com.wm.util;

import java.io.Serializable;

/**
 * A name in the messaging layer, such as a broker event type name ("wm::is::orders::New"). Two
 * names are equal when their text is.
 */
public final class Name implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    private Name(String name) {
        this.name = name;
    }

    /** The name with that text, or null for null. */
    public static Name create(String name) {
        return name == null ? null : new Name(name);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Name && ((Name) o).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
