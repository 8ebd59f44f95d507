/*
 * Stand-in for the messaging realm administration library (com.pcbsys.nirvana.nAdminAPI): the
 * members the server calls, working on an in-JVM realm (InJvmRealm) found by its realm name.
 */
package com.pcbsys.nirvana.nAdminAPI;

import java.util.ArrayList;
import java.util.List;

/**
 * An access control list of a channel.
 */
public class nACL {

    private final List<nChannelACLEntry> entries = new ArrayList<>();

    public void add(nChannelACLEntry entry) throws nBaseAdminException {
        entries.add(entry);
    }

    /** The subject's entry, or null. */
    public nChannelACLEntry find(String subject) {
        for (nChannelACLEntry entry : entries) {
            if (entry.getSubject().equals(subject)) {
                return entry;
            }
        }
        return null;
    }
}
