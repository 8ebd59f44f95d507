package com.wm.app.b2b.server.dispatcher.um.trigger;

import com.pcbsys.nirvana.client.nConsumeEvent;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Wrapper class for LinkedBlockingQueue.  Threads poll on the queue with a timeout of three seconds.
 *
 */
class TriggerQueue
{
    /**
     * Bounded queue of consumed events waiting for execution. put blocks while it is full.
     */
    LinkedBlockingQueue<nConsumeEvent> _queue;
    
    TriggerQueue(int capacity)
    {
        _queue = new LinkedBlockingQueue<nConsumeEvent>(capacity);
    }
    
    /**
     * Block until the timeout and return an element if one is present or null otherwise
     * @return
     */
    nConsumeEvent poll()
    {
        try
        {
            // Null means either no event arrived within three seconds or the wait was interrupted.
            // Callers cannot tell these apart.
            return _queue.poll(3L, TimeUnit.SECONDS);
        }
        catch(InterruptedException e)
        {
            return null;
        }
    }
    
    /**
     * Add an element to the queue, waiting for space if necessary.
     * @param data
     * @throws InterruptedException
     */
    void put(nConsumeEvent data) throws InterruptedException
    {
        _queue.put(data);
    }

    /**
     * Returns the current size of the queue expressed as number of elements
     * @return the number of elements present on the queue.
     */
    int size()
    {
        return _queue.size();
    }

    /**
     * Clears the queue.
     */
    void clear()
    {
        _queue.clear();
    }
}
