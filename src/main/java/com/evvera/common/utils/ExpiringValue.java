/*
 * Stores a value with its deadline, computed on Platform.instance's real-time clock, and reports
 * it expired once that clock reaches the deadline.
 */
package com.evvera.common.utils;

/**
 * A value with a deadline: it expires a given number of milliseconds after it is created.
 */
public class ExpiringValue<T> {

    private final T value;
    private final long expiresAt;

    public ExpiringValue(T value, int millis) {
        this.value = value;
        this.expiresAt = Platform.instance.realtimeMillis() + millis;
    }

    public boolean isExpired() {
        return Platform.instance.realtimeMillis() >= expiresAt;
    }
}
