/*
 * Stand-in for the messaging realm administration library (com.pcbsys.nirvana.nAdminAPI): the
 * members the server calls, working on an in-JVM realm (InJvmRealm) found by its realm name.
 */
package com.pcbsys.nirvana.nAdminAPI;

/**
 * A subject's rights on a channel.
 */
public class nChannelACLEntry {

    private final String subject;
    private boolean fullPrivileges;

    public nChannelACLEntry(String subject) throws nBaseAdminException {
        this.subject = subject;
    }

    public void setFullPrivileges(boolean full) throws nBaseAdminException {
        this.fullPrivileges = full;
    }

    public String getSubject() {
        return subject;
    }

    public boolean getFullPrivileges() {
        return fullPrivileges;
    }
}
