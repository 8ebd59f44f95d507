/*
 * Stand-in for the messaging realm administration library (com.pcbsys.nirvana.nAdminAPI): the
 * members the server calls, working on an in-JVM realm (InJvmRealm) found by its realm name.
 */
package com.pcbsys.nirvana.nAdminAPI;

/**
 * A node of the realm's namespace: makes access control lists.
 */
public class nLeafNode {

    public static nACL createACL() throws nBaseAdminException {
        return new nACL();
    }
}
