/*
 * Thread helpers: a bounded wait on a Future that logs timeouts and task failures, a process-wide
 * counter for unique thread names, and a ThreadFactory that numbers threads per factory.
 */
package com.evvera.common.utils;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

/**
 * Thread helpers.
 */
public class ThreadUtils {
    private static final Logger log = Logger.getLogger(ThreadUtils.class.getName());

    /**
     * Waits at most ms for the future. A task that failed gives null; name only labels the log.
     */
    public static <T> T getWithTimeout(String name, Future<T> future, int ms) throws TimeoutException, InterruptedException {
        try {
            // After the log, the timeout is rethrown, but the future is not cancelled, so its task
            // keeps running. A task that succeeds with null also returns null, which looks the
            // same as a failure.
            return future.get(ms, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            log.warning(String.format("%s: no result after %d ms", name, ms));
            throw e;
        } catch (ExecutionException e) {
            log.warning(String.format("%s: task failed: %s", name, e.getCause()));
            return null;
        }
    }

    /**
     * One counter is shared by every name, so the numbers are unique across the process but not
     * consecutive per name; for example, "worker-1" may be followed by "io-2".
     */
    private static final AtomicInteger threadNameCount = new AtomicInteger();

    // the name with a number that makes it unique in this process
    public static String makeThreadName(String name) {
        return name + "-" + threadNameCount.incrementAndGet();
    }

    /**
     * Names its threads after the given name, numbered from 1.
     */
    public static class NamedThreadFactory implements ThreadFactory {
        private final String name;
        /**
         * Each factory has its own count, so two factories given the same name produce the same
         * thread names.
         */
        private final AtomicInteger count = new AtomicInteger();

        public NamedThreadFactory(String name) {
            this.name = name;
        }

        @Override
        public Thread newThread(Runnable runnable) {
            return new Thread(runnable, name + "-" + count.incrementAndGet());
        }
    }
}
