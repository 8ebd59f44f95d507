package com.wm.msg;

/**
 * A document type of a condition, the filter its documents must pass, and the filter the messaging
 * realm applies before it delivers them.
 */
public class MessageTypeFilterPair {

    private final String messageType;
    private final Filter filter;
    private final String umFilter;

    public MessageTypeFilterPair(String messageType, Filter filter, String umFilter) {
        this.messageType = messageType;
        this.filter = filter;
        this.umFilter = umFilter;
    }

    public String getMessageType() {
        return messageType;
    }

    public Filter getFilter() {
        return filter;
    }

    /**
     * The filter the messaging realm applies (a JMS message selector over the document's
     * _properties and _env fields, such as "_properties.amount > 100"), or null.
     */
    public String getUMFilter() {
        return umFilter;
    }
}
