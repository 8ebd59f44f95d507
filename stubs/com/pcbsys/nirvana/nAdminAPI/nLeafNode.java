/*
 * Stand-in for the messaging realm administration library (com.pcbsys.nirvana.nAdminAPI): declared
 * with the members the server calls; no realm runs behind it yet.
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
