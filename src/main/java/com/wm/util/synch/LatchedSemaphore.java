package com.wm.util.synch;

/**
 * A latch: while signaled it lets every waiter through; semReset closes it and semPost opens it
 * again, waking all the threads waiting on it.
 */
public class LatchedSemaphore {

    private boolean signaled;

    public LatchedSemaphore(boolean signaled) {
        this.signaled = signaled;
    }

    /** Waits until the latch is signaled. */
    public synchronized void semWait() throws InterruptedException {
        while (!signaled) {
            wait();
        }
    }

    /**
     * Waits until the latch is signaled or ms milliseconds have passed (at once for ms &lt;= 0);
     * returns whether it is signaled.
     */
    public synchronized boolean semWait(int ms) throws InterruptedException {
        long deadline = System.nanoTime() + ms * 1_000_000L;
        while (!signaled) {
            long left = (deadline - System.nanoTime()) / 1_000_000L;
            if (left <= 0) {
                break;
            }
            wait(left);
        }
        return signaled;
    }

    /** Signals the latch and wakes every waiter. */
    public synchronized void semPost() {
        signaled = true;
        notifyAll();
    }

    /** Closes the latch: later waits block until the next semPost. */
    public synchronized void semReset() {
        signaled = false;
    }

    public synchronized boolean isSignaled() {
        return signaled;
    }
}
