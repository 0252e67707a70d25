/*
 * Gives each queue its own single-thread executor, so tasks passed to runLater run one after
 * another in submission order, never overlapping. A queue exists only through create(). Its one
 * thread is a daemon, and nothing in this class shuts the executor down.
 */
package com.evvera.common.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

/**
 * Runs tasks one at a time, in the order they were queued, on a thread of its own, so that the
 * state they share needs no lock.
 */
public class TaskQueue {
    private static final Logger log = Logger.getLogger(TaskQueue.class.getName());

    private final ExecutorService executor;

    private TaskQueue() {
        // The daemon flag keeps queued or idle work from holding the JVM open at exit.
        executor = Executors.newSingleThreadExecutor(r -> {
            Thread thread = new Thread(r, "TaskQueue");
            thread.setDaemon(true);
            return thread;
        });
    }

    public static TaskQueue create() {
        return new TaskQueue();
    }

    // a task that throws is logged and the next one still runs
    public void runLater(final Runnable task) {
        executor.execute(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                log.warning("task failed: " + e);
            }
        });
    }
}
