/*
 * Stand-in for the messaging realm administration library (com.pcbsys.nirvana.nAdminAPI): the
 * members the server calls, working on an in-JVM realm (InJvmRealm) found by its realm name.
 */
package com.pcbsys.nirvana.nAdminAPI;

import com.pcbsys.nirvana.client.InJvmRealm;
import com.pcbsys.nirvana.client.nBaseClientException;
import com.pcbsys.nirvana.client.nChannelAttributes;
import com.pcbsys.nirvana.client.nSessionAttributes;

/**
 * The administration view of a realm: it creates channels.
 */
public class nRealmNode {

    private final InJvmRealm realm;

    public nRealmNode(nSessionAttributes sa) throws nBaseClientException {
        this(sa, null, null);
    }

    public nRealmNode(nSessionAttributes sa, String user, String password) throws nBaseClientException {
        realm = InJvmRealm.admin(sa.getRname(), user, password);
    }

    public void waitForEntireNameSpace(long timeout) {
    }

    /** Creates the channel with the attributes and ACL; nChannelAlreadyExistsException when it exists. */
    public void createChannel(nChannelAttributes attributes, long eid, nACL acl) throws nBaseClientException {
        realm.createChannel(attributes, acl);
    }

    public void close() {
    }
}
