/*
 * Runs work on the platform's main thread, which subclasses define through isMainThread, run and
 * schedule. runOnMainThread chooses between calling r directly and handing it to run(). When the
 * caller waits, a CountDownLatch links the two threads: the subclass must count it down after r
 * has run.
 */
package com.evvera.common.utils;

import java.util.concurrent.CountDownLatch;
import java.util.logging.Logger;

/**
 * Runs work on the main thread of the platform, optionally waiting until it is done, and runs a
 * periodic schedule there.
 */
public abstract class ThreadExecutor {
    private final static Logger log = Logger.getLogger(ThreadExecutor.class.getName());

    protected abstract boolean isMainThread();

    /**
     * Hands r to the main thread; latch, when not null, counts down once r has run.
     */
    protected abstract void run(Runnable r, CountDownLatch latch);

    public abstract void schedule(Runnable r, long initialDelayMs, long repeatMs);

    /**
     * On the main thread r runs at once. Otherwise it is handed over, and with wait the call
     * returns only after r has run there.
     */
    public void runOnMainThread(Runnable r, boolean wait) {
        if (isMainThread()) {
            // Running inline is required when waiting: handing r to the main thread and then
            // blocking that same thread on the latch would never let r run.
            r.run();
            return;
        }

        // A latch is created only when the caller waits; otherwise run receives null and the call
        // returns at once.
        CountDownLatch latch = wait ? new CountDownLatch(1) : null;
        run(r, latch);

        if (latch != null) {
            try {
                latch.await();
            } catch (InterruptedException e) {
                log.warning("interrupted while waiting for the main thread");
                // This restores the interrupt flag for the caller. The method then returns, even
                // though r may not have run yet.
                Thread.currentThread().interrupt();
            }
        }
    }
}
