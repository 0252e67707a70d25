/*
 * Gives Platform both its clocks from elapsedRealtime, milliseconds counted from boot, so time
 * deltas stay right when the wall clock is changed.
 */
package com.evvera.android.utils;

import android.os.SystemClock;

import com.evvera.common.utils.Platform;

/**
 * The Android implementation of Platform, loaded by reflection.
 */
public class OSUtils extends Platform {

    @Override
    public long realtimeMillis() {
        // keeps counting while the device sleeps
        return SystemClock.elapsedRealtime();
    }

    @Override
    public long currentMillisForDelta() {
        return SystemClock.elapsedRealtime();
    }
}
