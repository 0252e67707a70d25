/*
 * Reference-counts overlapping streams so that only the first acquire and the matching last
 * release act. Any number of acquire/release pairs can nest, and both methods are synchronized on
 * the same instance, so the count and the process change together.
 */
package com.evvera.common;

import java.io.IOException;
import java.util.logging.Logger;

/**
 * Keeps the host from going to sleep while at least one stream is served: acquire() when a stream
 * or transcode starts, release() when it ends. On Linux, systemd-inhibit holds the sleep lock while
 * the count is above zero (running cat, which ends when its input is closed); where it can't be run,
 * only the count is kept.
 */
public class SystemSleepManager {
    private static final Logger logger = Logger.getLogger(SystemSleepManager.class.getName());

    /**
     * The number of acquires not yet released; it never goes below zero.
     */
    private int count;
    /**
     * The running systemd-inhibit process, or null when none was started.
     */
    private Process inhibitor;

    public synchronized void acquire() {
        // Only the 0 to 1 step starts anything; a second acquire just raises the count to 2.
        if (count++ > 0)
            return;
        logger.info("preventing system sleep");
        // On other systems, or when the start below fails, inhibitor stays null and release() then
        // only counts down.
        if (!System.getProperty("os.name", "").startsWith("Linux"))
            return;
        try {
            inhibitor = new ProcessBuilder("systemd-inhibit", "--what=sleep:idle", "--who=media server",
                    "--why=streaming", "cat").redirectErrorStream(true).start();
        } catch (IOException e) {
            logger.fine("cannot run systemd-inhibit: " + e);
        }
    }

    public synchronized void release() {
        // A release with count 0 is ignored rather than going negative. For example, after two
        // acquires the first release leaves 1 and returns, and only the second does the work
        // below.
        if (count == 0 || --count > 0)
            return;
        logger.info("allowing system sleep");
        if (inhibitor != null) {
            try {
                inhibitor.getOutputStream().close(); // cat ends on end of input, and systemd-inhibit with it
            } catch (IOException e) {
                // When closing the input fails, the process is ended directly instead.
                inhibitor.destroy();
            }
            inhibitor = null;
        }
    }
}
