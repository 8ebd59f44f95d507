package com.wm.app.b2b.server.indoubtresolver.impl;

import com.wm.app.b2b.server.dispatcher.um.trigger.UMMessage;
import com.wm.app.b2b.server.indoubtresolver.exceptions.InDoubtException;

import java.util.HashMap;

/**
 * Decides by its delivery count and the message history whether a document of the messaging
 * realm is to be processed. Declared for the triggers fed by the realm, which this server does not
 * run yet.
 */
public class RedeliveryCountInDoubtResolver {

    private static final RedeliveryCountInDoubtResolver INSTANCE = new RedeliveryCountInDoubtResolver();

    public static RedeliveryCountInDoubtResolver getInstance() {
        return INSTANCE;
    }

    public boolean resolveDocument(UMMessage msg, HashMap<String, Object> conditions) {
        throw new UnsupportedOperationException("realm documents are not resolved yet");
    }

    public void markComplete(UMMessage msg, HashMap<String, String> information) throws InDoubtException {
        throw new UnsupportedOperationException("realm documents are not resolved yet");
    }
}
