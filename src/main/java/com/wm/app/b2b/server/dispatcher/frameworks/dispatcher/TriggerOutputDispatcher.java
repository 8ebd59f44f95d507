/*
 * One daemon thread scans the registered output controls, hands each stored document to the
 * trigger thread pool, then sleeps on the shared arrival latch. start and stop switch that thread
 * through the volatile thread field. For each document, tryToExecute on the control takes a slot.
 * That slot is given back through onComplete, either right here when no document or no pool thread
 * is found, or in execute's finally block once the run ends. Each finished run posts the latch, so
 * the loop looks at every trigger again.
 */
package com.wm.app.b2b.server.dispatcher.frameworks.dispatcher;

import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.b2b.server.ISUnrecoverableRuntimeException;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServerThread;
import com.wm.app.b2b.server.dispatcher.trigger.ProcessingState;
import com.wm.app.b2b.server.dispatcher.trigger.Trigger;
import com.wm.app.b2b.server.dispatcher.trigger.TriggerFacade;
import com.wm.app.b2b.server.dispatcher.trigger.TriggerManager;
import com.wm.app.b2b.server.dispatcher.trigger.control.ControlledTriggerSvcThreadPool;
import com.wm.app.b2b.server.dispatcher.trigger.control.TriggerDispatcherStrategy;
import com.wm.app.b2b.server.dispatcher.trigger.control.TriggerOutputControl;
import com.wm.app.store.IMessageStore;
import com.wm.msg.IMessage;
import com.wm.util.JournalLogger;
import com.wm.util.synch.LatchedSemaphore;

/**
 * The local output dispatcher: whenever documents arrive or a trigger frees a thread, it takes the
 * stored documents of each trigger whose retrieval and processing run, as far as the trigger has
 * threads (one for a serial trigger), and runs trigger.processMessage for each on the trigger
 * thread pool, as the trigger user.
 */
public class TriggerOutputDispatcher implements ITriggerOutputDispatcher, Runnable {

    private final LatchedSemaphore arrival;
    /**
     * Volatile so the loop in run sees stop clearing it; a thread keeps looping only while this
     * field holds that thread.
     */
    private volatile Thread thread;

    public TriggerOutputDispatcher(LatchedSemaphore arrival) {
        this.arrival = arrival;
    }

    /**
     * Only one loop thread runs, so a second start while it runs does nothing; as a daemon it does
     * not keep the JVM alive.
     */
    public synchronized void start() {
        if (thread == null) {
            thread = new Thread(this, "TriggerOutputDispatcher");
            thread.setDaemon(true);
            thread.start();
        }
    }

    /**
     * Clearing the field first breaks the loop's condition, posting the latch wakes a thread
     * blocked in semWait so it can see that, and join waits at most five seconds.
     */
    public synchronized void stop() {
        Thread t = thread;
        thread = null;
        if (t != null) {
            arrival.semPost();
            try {
                t.join(5000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public void run() {
        Thread me = Thread.currentThread();
        while (thread == me) {
            // Resetting before the scan rather than after it means a post made while triggers are
            // being scanned is not cleared before semWait.
            arrival.semReset();
            for (TriggerOutputControl toc : TriggerDispatcherStrategy.getInstance().getControls()) {
                dispatch(toc);
            }
            try {
                // Woken by an arrival, a finished run, a suspension change or stop; an interrupt
                // ends the thread.
                arrival.semWait();
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void dispatch(TriggerOutputControl toc) {
        Trigger t = toc.getTrigger();
        ProcessingState state = t.getProcessingState();
        IMessageStore store = (IMessageStore) t.getMessageStore();
        // The condition is checked again before each document, so a suspension or a trigger out of
        // threads stops the loop part way; tryToExecute comes last so a slot is taken only when a
        // document is waiting.
        while (store != null && state.isExecuteEnabled() && !state.isRetrievalSuspended()
                && !state.isProcessingSuspended() && store.size() > 0 && toc.tryToExecute()) {
            IMessage msg = store.poll();
            // The size check and the poll are not one step, so an empty poll must give back the
            // slot just taken.
            if (msg == null) {
                toc.onComplete();
                return;
            }
            try {
                ControlledTriggerSvcThreadPool.getInstance().runTarget(() -> execute(t, toc, store, msg));
            } catch (ISRuntimeException e) {
                // no free server thread: the document waits for the next round
                JournalLogger.logError(9998, 98, t.getName(), e);
                // putBack keeps the document in the store; returning instead of trying again
                // leaves this trigger until the next latch round.
                store.putBack(msg);
                toc.onComplete();
                return;
            }
        }
    }

    private void execute(Trigger t, TriggerOutputControl toc, IMessageStore store, IMessage msg) {
        try {
            // The service runs as the trigger user, with the trigger's session and marked as
            // called from a trigger; the cast expects the pool to run this on a ServerThread.
            InvokeState invokeState = new InvokeState();
            invokeState.setUser(TriggerManager.getTriggerUser());
            invokeState.setSession(t.getSession());
            invokeState.setFromTrigger(true);
            ((ServerThread) Thread.currentThread()).setInvokeState(invokeState);
            t.processMessage(msg);
        } catch (ISUnrecoverableRuntimeException e) {
            // The service failed and its audit record could not be written: the document waits
            // for the trigger, which suspends.
            JournalLogger.logError(9998, 98, t.getName(), e);
            store.putBack(msg);
            try {
                TriggerFacade facade = new TriggerFacade(t);
                // Not temporary and persisted, so the trigger's setting and node change and the
                // suspension outlasts a restart until something resumes it.
                facade.setProcessingSuspended(true, false, true);
                facade.setRetrievalSuspended(true, false, true);
            } catch (Exception x) {
                JournalLogger.logCritical(9998, 98, t.getName(), x);
            }
        } catch (Throwable e) {
            // Any other failure is only logged, and the document is not put back.
            JournalLogger.logError(9998, 98, t.getName(), e);
        } finally {
            toc.onComplete();
            ControlledTriggerSvcThreadPool.getInstance().onComplete();
            arrival.semPost();
        }
    }
}
