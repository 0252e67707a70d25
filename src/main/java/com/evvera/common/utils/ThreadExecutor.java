package com.evvera.common.utils;

import java.util.concurrent.CountDownLatch;

/**
 * Runs work on the main thread of the platform, optionally waiting until it is done, and runs a
 * periodic schedule there.
 */
public abstract class ThreadExecutor {
    protected abstract boolean isMainThread();

    /**
     * Hands r to the main thread; latch, when not null, counts down once r has run.
     */
    protected abstract void run(Runnable r, CountDownLatch latch);

    public abstract void schedule(Runnable r, long initialDelayMs, long repeatMs);
}
