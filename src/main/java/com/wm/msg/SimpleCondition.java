/*
 * Builds a condition from its data once. Each messageTypeFilterPairs record becomes a
 * MessageTypeFilterPair, and its type is kept in a parallel list. A message is then matched
 * against those pairs in order, and the subscription views return the same pairs and types.
 */
package com.wm.msg;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * A condition that runs its service for each document of one of its types that passes that type's
 * filter. Its data: name, serviceName and messageTypeFilterPairs (records of messageType, filter,
 * umFilter (the messaging realm's filter) and hints, names of {@link Hint}s).
 */
public class SimpleCondition implements ICondition {

    private final String name;
    private final NSName serviceName;
    private final List<MessageTypeFilterPair> pairs = new ArrayList<>();
    private final List<String> types = new ArrayList<>();

    public SimpleCondition(IData data) {
        IDataCursor c = data.getCursor();
        name = IDataUtil.getString(c, "name");
        serviceName = NSName.create(IDataUtil.getString(c, "serviceName"));
        IData[] pairData = IDataUtil.getIDataArray(c, "messageTypeFilterPairs");
        c.destroy();
        // A missing pair array gives a condition with no types, which no message satisfies.
        for (IData p : pairData == null ? new IData[0] : pairData) {
            IDataCursor pc = p.getCursor();
            Set<Hint> hints = EnumSet.noneOf(Hint.class);
            Object h = IDataUtil.get(pc, "hints");
            // Hints are read only when stored as a String array, and any other value means no
            // hints. A name that is not a Hint constant makes valueOf throw
            // IllegalArgumentException.
            for (String hint : h instanceof String[] ? (String[]) h : new String[0]) {
                hints.add(Hint.valueOf(hint));
            }
            String type = IDataUtil.getString(pc, "messageType");
            pairs.add(new MessageTypeFilterPair(type, new Filter(IDataUtil.getString(pc, "filter"), hints),
                    IDataUtil.getString(pc, "umFilter")));
            // types keeps the order and any duplicates of the pairs.
            types.add(type);
            pc.destroy();
        }
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return "simple";
    }

    public NSName getServiceName() {
        return serviceName;
    }

    public boolean isSatisfied(IMessage msg, Locale locale) {
        for (MessageTypeFilterPair p : pairs) {
            // A type listed in several pairs passes when any of its filters matches. An exception
            // from a filter propagates to the caller.
            if (p.getMessageType().equals(msg.getType()) && p.getFilter().matches((IData) msg.getData(), locale)) {
                return true;
            }
        }
        return false;
    }

    public boolean isSatisfied(IMessage msg) {
        // Uses the JVM default locale for text comparisons.
        return isSatisfied(msg, Locale.getDefault());
    }

    public List<MessageTypeFilterPair> getMessageTypeFilterPairs() {
        // Returns read-only views over the internal lists, not copies.
        return Collections.unmodifiableList(pairs);
    }

    public List<MessageTypeFilterPair> getSubscriptionEntryFilterPairs() {
        return getMessageTypeFilterPairs();
    }

    public List<String> getMessageTypes() {
        return Collections.unmodifiableList(types);
    }

    public List<String> getSubscriptionEntries() {
        return getMessageTypes();
    }
}
