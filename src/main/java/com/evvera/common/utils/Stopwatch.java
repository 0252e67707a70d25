/*
 * Measures the time since construction or restart() using Platform.instance.realtimeMillis. It
 * logs that time at INFO, as in "load: 120 ms". Every log call measures from the same start, so
 * repeated calls give running totals.
 */
package com.evvera.common.utils;

import java.util.logging.Logger;

/**
 * Logs the time elapsed since it was created or last restarted.
 */
public class Stopwatch {
    private static final Logger log = Logger.getLogger(Stopwatch.class.getName());

    private long start = Platform.instance.realtimeMillis();

    public void restart() {
        start = Platform.instance.realtimeMillis();
    }

    public void log(String msg) {
        log.info(String.format("%s: %d ms", msg, Platform.instance.realtimeMillis() - start));
    }
}
