package com.wm.msg;

import com.wm.lang.ns.NSName;

import java.util.List;
import java.util.Locale;

/**
 * A condition of a trigger: the document types (with filters) it waits for and the service it
 * runs.
 */
public interface ICondition {

    String getName();

    /** "simple" or "join". */
    String getType();

    NSName getServiceName();

    /** Whether the document is of one of the condition's types and passes that type's filter. */
    boolean isSatisfied(IMessage msg, Locale locale);

    boolean isSatisfied(IMessage msg);

    List<MessageTypeFilterPair> getMessageTypeFilterPairs();

    List<MessageTypeFilterPair> getSubscriptionEntryFilterPairs();

    List<String> getMessageTypes();

    List<String> getSubscriptionEntries();
}
