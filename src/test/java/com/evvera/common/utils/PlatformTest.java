/*
 * Checks that both Platform.instance clocks share one millisecond scale: a delta across a 50 ms
 * sleep must fall between 50 and 5000.
 */
package com.evvera.common.utils;

import static org.junit.Assert.*;

import org.junit.Test;

public class PlatformTest {

    @Test
    public void fallbackClockCountsMilliseconds() throws InterruptedException {
        long start = Platform.instance.realtimeMillis();
        Thread.sleep(50);
        long elapsed = Platform.instance.currentMillisForDelta() - start;
        assertTrue("elapsed " + elapsed, elapsed >= 50 && elapsed < 5000);
    }
}
