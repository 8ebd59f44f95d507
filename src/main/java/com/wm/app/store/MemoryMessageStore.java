/*
 * Keeps a trigger's pending documents in a thread-safe deque. put appends at the tail, and only
 * while the store is open; putBack pushes onto the head so that document is polled next; close can
 * also clear what is queued.
 */
package com.wm.app.store;

import com.wm.msg.IMessage;

import java.util.concurrent.LinkedBlockingDeque;

/**
 * A trigger store in memory, in order of arrival. It is created closed and takes documents once
 * opened.
 */
public class MemoryMessageStore implements IMessageStore {

    private final String id;
    private final LinkedBlockingDeque<IMessage> queue = new LinkedBlockingDeque<>();
    /**
     * Starts true, so put throws until open is called; volatile so a close on one thread is seen
     * by threads calling put.
     */
    private volatile boolean closed = true;

    public MemoryMessageStore(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public boolean isClosed() {
        return closed;
    }

    public void put(IMessage msg) throws TSException {
        if (closed) {
            throw new TSException("store " + id + " is closed");
        }
        queue.addLast(msg);
    }

    public void putBack(IMessage msg) {
        queue.addFirst(msg);
    }

    public IMessage poll() {
        return queue.pollFirst();
    }

    public int size() {
        return queue.size();
    }

    public void open() {
        closed = false;
    }

    public void close(boolean discard) {
        closed = true;
        if (discard) {
            queue.clear();
        }
    }
}
