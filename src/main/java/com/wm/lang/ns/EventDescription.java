package com.wm.lang.ns;

import com.wm.data.IData;
import com.wm.util.Name;
import com.wm.util.Values;

/**
 * How a publishable document type is published: its event type name ("wm::is::folder::Type"), its
 * connection alias (none: the default), its storage type (1 guaranteed, else volatile) and the
 * time to live of its documents (ms, 0 = forever).
 */
public class EventDescription {

    private final Values data;

    public EventDescription(IData data) {
        this.data = Values.use(data);
    }

    public Name getBrokerEventTypeName() {
        String name = data.getNonEmptyString("brokerEventTypeName");
        return name == null ? null : Name.create(name);
    }

    public String getConnectionAliasName() {
        return data.getNonEmptyString("connectionAliasName");
    }

    public int getStorageType() {
        return data.getInt("storageType");
    }

    public int getTimeToLive() {
        return data.getInt("timeToLive");
    }
}
