package com.wm.lang.ns;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.util.Name;

/**
 * Finds the document type of an event type name among the server's publishable document types.
 */
public class EventTypeRegistry {

    private static final EventTypeRegistry CURRENT = new EventTypeRegistry();

    public static EventTypeRegistry current() {
        return CURRENT;
    }

    /** The document type published under that event type name, or null. */
    public NSName resolve(Name eventTypeName) {
        for (NSNode node : Namespace.current().getNodes()) {
            EventDescription ed = node instanceof NSRecord ? ((NSRecord) node).getEventDescription() : null;
            if (ed != null && eventTypeName.equals(ed.getBrokerEventTypeName())) {
                return node.getNSName();
            }
        }
        return null;
    }
}
