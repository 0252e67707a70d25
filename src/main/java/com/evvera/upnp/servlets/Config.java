/*
 * An application-wide singleton that gives the servlets three things: a shared task executor, the
 * local address to hand to a given renderer, and the resampler option. Task threads are pooled
 * daemon threads that are renamed for each task. The option is read from Main on every call rather
 * than cached.
 */
package com.evvera.upnp.servlets;

import com.evvera.bubbleupnpserver.server.Main;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Logger;

/**
 * What the servlets of this package take from the application: its options, its task threads and
 * its network addresses.
 */
public enum Config {
    INSTANCE;

    private static final Logger logger = Logger.getLogger(Config.class.getName());

    /**
     * One executor per process, shared by every caller of getTaskExecutor.
     */
    private final TaskExecutor taskExecutor = new TaskExecutor();

    /**
     * Runs tasks on daemon threads that carry the task's name while it runs. A name ending in
     * ".nolog" keeps the task out of the log.
     */
    public static class TaskExecutor {
        /**
         * A cached pool creates threads on demand and reuses idle ones. Daemon threads don't keep
         * the JVM running at shutdown.
         */
        private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r);
            thread.setDaemon(true);
            return thread;
        });

        public <T> Future<T> submit(final String name, final Callable<T> task) {
            return executor.submit(() -> {
                Thread thread = Thread.currentThread();
                String oldName = thread.getName();
                // For example, "ExternalProxyServlet-buffering" is logged at start and end, while
                // "scan.nolog" is not. The thread is renamed either way.
                boolean log = !name.endsWith(".nolog");
                thread.setName(name);
                if (log)
                    logger.info("task started: " + name);
                try {
                    return task.call();
                } finally {
                    if (log)
                        logger.info("task ended: " + name);
                    // The name is restored in finally, even when the task throws, so a reused pool
                    // thread doesn't keep a finished task's name.
                    thread.setName(oldName);
                }
            });
        }
    }

    public TaskExecutor getTaskExecutor() {
        return taskExecutor;
    }

    // the address of the local interface that routes to the renderer; null when there is none
    public String getRoutableServerIpAddressFor(String rendererIp) {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.connect(InetAddress.getByName(rendererIp), 9); // sends nothing: only picks the route
            InetAddress local = socket.getLocalAddress();
            // A wildcard local address means no interface was chosen. It is reported as null, the
            // same as the failure case.
            return local.isAnyLocalAddress() ? null : local.getHostAddress();
        } catch (IOException e) {
            logger.warning(String.format("no route to %s: %s", rendererIp, e));
            return null;
        }
    }

    public boolean getUseSoxResampler() {
        // Read from the current options on every call.
        return Main.getInstance().getOptions().getUseSoxResampler();
    }
}
