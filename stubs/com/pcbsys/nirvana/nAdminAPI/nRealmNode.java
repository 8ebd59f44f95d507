/*
 * Stand-in for the messaging realm administration library (com.pcbsys.nirvana.nAdminAPI): declared
 * with the members the server calls; no realm runs behind it yet.
 */
package com.pcbsys.nirvana.nAdminAPI;

import com.pcbsys.nirvana.client.nBaseClientException;
import com.pcbsys.nirvana.client.nChannelAttributes;
import com.pcbsys.nirvana.client.nRealmUnreachableException;
import com.pcbsys.nirvana.client.nSessionAttributes;

/**
 * The administration view of a realm. No realm runs yet, so connecting reports it unreachable.
 */
public class nRealmNode {

    public nRealmNode(nSessionAttributes sa) throws nBaseClientException {
        this(sa, null, null);
    }

    public nRealmNode(nSessionAttributes sa, String user, String password) throws nBaseClientException {
        throw new nRealmUnreachableException("realm " + sa.getRname() + " is not reachable");
    }

    public void waitForEntireNameSpace(long timeout) {
    }

    public void createChannel(nChannelAttributes attributes, long eid, nACL acl) throws nBaseClientException {
    }

    public void close() {
    }
}
