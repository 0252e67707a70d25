/*
 * Adapts Jetty's Logger interface to android.util.Log. Every logger writes under the one tag,
 * whatever its name. warn and info always go out, while debug goes out only when that instance's
 * flag is set. Message arguments are put in by format, not by Log.
 */
package com.evvera.android.utils;

import android.util.Log;

/**
 * Sends Jetty's logging to the Android log, under the tag "Jetty". Debug output is off until
 * Jetty turns it on.
 */
public class JettyAndroidLog implements org.eclipse.jetty.util.log.Logger {

    private static final String TAG = "Jetty";

    private final String name;
    private boolean debugEnabled;

    public JettyAndroidLog() {
        this("org.eclipse.jetty");
    }

    public JettyAndroidLog(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void warn(String msg, Object... args) {
        Log.w(TAG, format(msg, args));
    }

    @Override
    public void warn(Throwable thrown) {
        Log.w(TAG, thrown);
    }

    @Override
    public void warn(String msg, Throwable thrown) {
        Log.w(TAG, msg, thrown);
    }

    @Override
    public void info(String msg, Object... args) {
        Log.i(TAG, format(msg, args));
    }

    @Override
    public void info(Throwable thrown) {
        Log.i(TAG, "", thrown);
    }

    @Override
    public void info(String msg, Throwable thrown) {
        Log.i(TAG, msg, thrown);
    }

    @Override
    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    @Override
    public void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    @Override
    public void debug(String msg, Object... args) {
        if (debugEnabled)
            Log.d(TAG, format(msg, args));
    }

    @Override
    public void debug(Throwable thrown) {
        if (debugEnabled)
            Log.d(TAG, "", thrown);
    }

    @Override
    public void debug(String msg, Throwable thrown) {
        if (debugEnabled)
            Log.d(TAG, msg, thrown);
    }

    @Override
    public org.eclipse.jetty.util.log.Logger getLogger(String name) {
        JettyAndroidLog logger = new JettyAndroidLog(name);
        // The child copies the flag as it stands now, so a later setDebugEnabled on either logger
        // does not reach the other.
        logger.debugEnabled = debugEnabled;
        return logger;
    }

    @Override
    public void ignore(Throwable ignored) {
    }

    // Jetty's messages use {} for each argument; arguments left over are appended
    private static String format(String msg, Object... args) {
        // A null message counts as empty, so only the arguments come out, each after a space: null
        // with 1, 2 gives " 1 2". A null argument prints as null.
        String m = msg == null ? "" : msg;
        StringBuilder sb = new StringBuilder();
        int start = 0;
        for (Object arg : args) {
            int i = m.indexOf("{}", start);
            if (i < 0) {
                // When no {} is left, the rest of the text is appended, then a space and the
                // argument. For example, "x {}" with 1, 2 gives "x 1", then " 2", so "x 1 2".
                sb.append(m.substring(start)).append(' ').append(arg);
                start = m.length();
            } else {
                // For example, "a {} b" with 7 appends "a " and 7, then start moves past the
                // braces so that " b" is appended at the end.
                sb.append(m, start, i).append(arg);
                start = i + 2;
            }
        }
        return sb.append(m.substring(start)).toString();
    }
}
