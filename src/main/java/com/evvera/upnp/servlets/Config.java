package com.evvera.upnp.servlets;

import com.evvera.bubbleupnpserver.server.Main;
import com.evvera.bubbleupnpserver.server.Options;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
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

    private final TaskExecutor taskExecutor = new TaskExecutor();

    /**
     * Runs tasks on daemon threads that carry the task's name while it runs. A name ending in
     * ".nolog" keeps the task out of the log.
     */
    public static class TaskExecutor {
        private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r);
            thread.setDaemon(true);
            return thread;
        });

        public <T> Future<T> submit(final String name, final Callable<T> task) {
            return executor.submit(() -> {
                Thread thread = Thread.currentThread();
                String oldName = thread.getName();
                boolean log = !name.endsWith(".nolog");
                thread.setName(name);
                if (log)
                    logger.info("task started: " + name);
                try {
                    return task.call();
                } finally {
                    if (log)
                        logger.info("task ended: " + name);
                    thread.setName(oldName);
                }
            });
        }
    }

    public TaskExecutor getTaskExecutor() {
        return taskExecutor;
    }

    /**
     * A URL that reaches this server through the public (WAN) IP address and the HTTP port is
     * rewritten to the LAN address: fetched from inside the LAN, the public address needs the
     * router to loop back (NAT loopback), which many routers don't do.
     */
    public String rewriteURL(String url) {
        Options options = Main.getInstance().getOptions();
        String wanIp = options.getWANIPAddress();
        String lanIp = options.getLANIPAddress();
        if (wanIp == null || lanIp == null)
            return url;
        try {
            URI uri = new URI(url);
            if (!wanIp.equals(uri.getHost()) || uri.getPort() != options.getHttpPort())
                return url;
            String rewritten = new URI(uri.getScheme(), uri.getUserInfo(), lanIp, uri.getPort(), uri.getPath(), uri.getQuery(), uri.getFragment()).toString();
            logger.info(String.format("nat loopback: %s => %s", url, rewritten));
            return rewritten;
        } catch (URISyntaxException e) {
            return url;
        }
    }

    // the address of the local interface that routes to the renderer; null when there is none
    public String getRoutableServerIpAddressFor(String rendererIp) {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.connect(InetAddress.getByName(rendererIp), 9); // sends nothing: only picks the route
            InetAddress local = socket.getLocalAddress();
            return local.isAnyLocalAddress() ? null : local.getHostAddress();
        } catch (IOException e) {
            logger.warning(String.format("no route to %s: %s", rendererIp, e));
            return null;
        }
    }

    public boolean getUseSoxResampler() {
        return Main.getInstance().getOptions().getUseSoxResampler();
    }
}
