package com.wm.msg;

/**
 * A document type of a condition and the filter its documents must pass.
 */
public class MessageTypeFilterPair {

    private final String messageType;
    private final Filter filter;

    public MessageTypeFilterPair(String messageType, Filter filter) {
        this.messageType = messageType;
        this.filter = filter;
    }

    public String getMessageType() {
        return messageType;
    }

    public Filter getFilter() {
        return filter;
    }

    /** The filter as the messaging realm's selector text. */
    public String getUMFilter() {
        return filter.getExpression();
    }
}
