package com.wm.app.store;

import com.wm.msg.IMessage;

/**
 * The store of a trigger: the documents delivered to it that it has not yet taken.
 */
public interface IMessageStore {

    String getId();

    /** A closed store takes no documents. */
    boolean isClosed() throws TSException;

    void put(IMessage msg) throws TSException;

    /** Puts a document back to be taken first. */
    void putBack(IMessage msg);

    /** The oldest document, or null. */
    IMessage poll();

    int size();

    void open();

    /** Closes the store; discard drops the documents it holds. */
    void close(boolean discard);
}
