package com.wm.util;

import java.util.LinkedHashSet;

/**
 * A set of strings kept in the order they were added, such as the service nodes of a port's
 * access list in listeners.cnf.
 */
public class StringSet extends LinkedHashSet<String> {

    private static final long serialVersionUID = 1L;
}
