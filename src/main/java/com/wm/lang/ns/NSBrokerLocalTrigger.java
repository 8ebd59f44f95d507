/*
 * Holds a trigger node's parsed state. setFromData keeps the node data, takes its record "trigger"
 * as settings, builds the conditions through ConditionFactory and reads the delivery and execution
 * flags into fields. Most getters parse their setting from the string settings on each call, and
 * fall back to a default when it is absent or empty, so a change to the settings shows at once.
 * getAsData hands out a deep copy with the current flags written back into it.
 */
package com.wm.lang.ns;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.msg.ConditionFactory;
import com.wm.msg.ICondition;
import com.wm.util.Values;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A trigger node: its conditions and settings. Its data (node.ndf): node_nsName, conditions (records
 * read by ConditionFactory) and the record "trigger" of settings, all strings: deliveryEnabled,
 * executeEnabled, isConcurrent, maxConcurrentThreads, docsPrefetchMax (store capacity, 0 = no
 * limit), docsPrefetchMin, joinTimeOut (ms, -1 = never), ackSize, executeUser, retrievalSuspended,
 * processingSuspended, resourceMonitoringSvcName, resolverServiceName, and the settings of triggers
 * fed by the messaging realm.
 */
public abstract class NSBrokerLocalTrigger extends NSNode {

    protected boolean initialized;
    protected ICondition[] conditions;

    private Namespace namespace;
    private Values data;
    private Values settings;
    /**
     * Kept apart from settings so setters can change them without touching data; getAsData writes
     * them back.
     */
    private boolean deliveryEnabled;
    private boolean executeEnabled;
    /**
     * Not read from the node data; it stays 0 until setOrderingMode.
     */
    private int orderingMode;

    protected NSBrokerLocalTrigger(Namespace ns, IData data) {
        // init runs first so a null data still leaves an empty trigger with both flags on.
        init();
        if (data != null) {
            setFromData(data);
        }
    }

    /** An empty trigger: no conditions, delivery and execution enabled. */
    protected void init() {
        conditions = new ICondition[0];
        data = new Values();
        settings = new Values();
        deliveryEnabled = true;
        executeEnabled = true;
    }

    public void setNamespace(Namespace ns) {
        this.namespace = ns;
    }

    public String getNodeTypeName() {
        return "trigger";
    }

    /** A copy of the node's data with its current flags. */
    public IData getAsData() {
        try {
            // A deep copy, so callers cannot change this node's data through it; an IOException
            // from a value that cannot be serialized becomes an IllegalStateException.
            Values copy = Values.use(IDataUtil.deepClone(data));
            Values trigger = copy.getValues("trigger");
            if (trigger == null) {
                trigger = new Values();
                copy.put("trigger", trigger);
            }
            // Stored as "true"/"false" text so that setFromData on the copy reads the same flags
            // back.
            trigger.put("deliveryEnabled", String.valueOf(deliveryEnabled));
            trigger.put("executeEnabled", String.valueOf(executeEnabled));
            return copy;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Reads the name, the conditions and the settings from the node's data. */
    public void setFromData(IData in) {
        // The given data is wrapped, not copied.
        data = Values.use(in);
        String name = data.getString("node_nsName");
        if (name != null) {
            setNSName(NSName.create(name));
        }
        // Without a "trigger" record the settings are empty and every getter returns its default.
        settings = data.getValues("trigger") == null ? new Values() : data.getValues("trigger");
        Object conds = data.get("conditions");
        // Anything other than an IData[] under "conditions" gives a trigger with no conditions.
        IData[] condData = conds instanceof IData[] ? (IData[]) conds : new IData[0];
        conditions = new ICondition[condData.length];
        for (int i = 0; i < condData.length; i++) {
            conditions[i] = ConditionFactory.create(condData[i]);
        }
        // Resets both flags from the data, replacing what earlier setters stored.
        deliveryEnabled = flag("deliveryEnabled", true);
        executeEnabled = flag("executeEnabled", true);
    }

    public ICondition[] getConditions() {
        return conditions;
    }

    public void setConditions(ICondition[] conditions) {
        this.conditions = conditions;
    }

    public boolean getDeliveryEnabled() {
        return deliveryEnabled;
    }

    public void setDeliveryEnabled(boolean b) {
        deliveryEnabled = b;
    }

    public boolean getExecuteEnabled() {
        return executeEnabled;
    }

    public void setExecuteEnabled(boolean b) {
        executeEnabled = b;
    }

    public boolean allowsConcurrent() {
        return flag("isConcurrent", false);
    }

    public int getMaxConcurrentThreads() {
        // Parsed as a long and cast, so a value beyond the int range wraps; unset gives 1.
        return (int) number("maxConcurrentThreads", 1);
    }

    public int getOrderingMode() {
        return orderingMode;
    }

    public void setOrderingMode(int mode) {
        orderingMode = mode;
    }

    public int getMaxDocsPrefetch() {
        return (int) number("docsPrefetchMax", 0);
    }

    public int getMinDocsPrefetch() {
        return (int) number("docsPrefetchMin", 0);
    }

    public long getJoinTimeout() {
        return number("joinTimeOut", -1);
    }

    public int getTransportAckSize() {
        return (int) number("ackSize", 1);
    }

    public boolean isBatchTransportAck() {
        // Unset or "1" gives false; "10" gives true.
        return getTransportAckSize() > 1;
    }

    public String getExecuteUser() {
        return settings.getString("executeUser");
    }

    public boolean isRetrievalSuspended() {
        return flag("retrievalSuspended", false);
    }

    public void setRetrievalSuspended(boolean b) {
        // Stored as text in settings, so isRetrievalSuspended reads it back through flag.
        settings.put("retrievalSuspended", String.valueOf(b));
    }

    public boolean isProcessingSuspended() {
        return flag("processingSuspended", false);
    }

    public void setProcessingSuspended(boolean b) {
        settings.put("processingSuspended", String.valueOf(b));
    }

    public NSName getResourceMonitoringSvcName() {
        // NSName.create returns null for null, so an unset or empty setting gives null.
        return NSName.create(settings.getNonEmptyString("resourceMonitoringSvcName"));
    }

    public NSName getResolverServiceName() {
        return NSName.create(settings.getNonEmptyString("resolverServiceName"));
    }

    /** The document types of the conditions. */
    public String[] getDocumentNames() {
        // The linked set drops repeats and keeps the order first seen: conditions on A,B and B,C
        // give A, B, C.
        Set<String> names = new LinkedHashSet<>();
        for (ICondition c : conditions) {
            names.addAll(c.getMessageTypes());
        }
        return names.toArray(new String[0]);
    }

    public int getMaxDeliveryAttempts() {
        return (int) number("maxDeliveryAttempts", 0);
    }

    public long getRedeliveryDelay() {
        return number("redeliveryDelay", 0);
    }

    public int getRedeliveryFailureAction() {
        return (int) number("redeliveryFailureAction", 0);
    }

    public boolean getSerialSuspendOnError() {
        return flag("serialSuspendOnError", false);
    }

    public boolean getInDoubtDetection() {
        return flag("inDoubtDetection", false);
    }

    public boolean getResolveWithHistory() {
        return flag("resolveWithHistory", false);
    }

    public long getResolutionHistoryTTL() {
        return number("resolutionHistoryTTL", 0);
    }

    /** The trigger's id in the message history: its uniqueId setting, else its full name. */
    public String getUniqueId() {
        String id = settings.getNonEmptyString("uniqueId");
        // The uniqueId setting wins over the full name; with neither, the result is null.
        return id != null || getNSName() == null ? id : getNSName().getFullName();
    }

    /** Takes the new name when the node was renamed; true when it was this node. */
    public boolean nodeChanged(NSName oldName, NSName newName) {
        // Identity is enough because NSName keeps one instance per name.
        if (getNSName() != oldName) {
            return false;
        }
        setNSName(newName);
        return true;
    }

    private boolean flag(String key, boolean dflt) {
        String s = settings.getNonEmptyString(key);
        // Absent or empty gives dflt; any text other than "true" in any case gives false.
        return s == null ? dflt : Boolean.parseBoolean(s.trim());
    }

    private long number(String key, long dflt) {
        String s = settings.getNonEmptyString(key);
        // Text is trimmed, so " 30 " gives 30; text that is not a number, such as "ten", throws
        // NumberFormatException to the caller.
        return s == null ? dflt : Long.parseLong(s.trim());
    }
}
