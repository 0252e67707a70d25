/*
 * Holds one process-wide clock implementation in the static field instance, chosen once when the
 * class loads. On Android it tries a subclass loaded by name; otherwise, or if that fails, it uses
 * a fallback based on System.nanoTime.
 */
package com.evvera.common.utils;

import java.util.logging.Logger;

public abstract class Platform {

    private static final Logger log = Logger.getLogger(Platform.class.getName());

    public static Platform instance;


    public abstract long realtimeMillis();

    public abstract long currentMillisForDelta();

    static {
        if(NetUtils.isAndroid) {
            try {
                // The loaded class needs a no-arg constructor and must extend Platform; any
                // failure leaves instance null, and the fallback is used.
                instance = Class.forName("com.evvera.android.utils.OSUtils").asSubclass(Platform.class).getDeclaredConstructor().newInstance();
            } catch(Exception e) {
                log.warning(String.format("OSUtils: cannot instantiate class (%s). Using fallback impl", e));
            }
        }

        if(instance == null) {
            instance = new Platform() {
                @Override
                public long realtimeMillis() {
                    // nanoTime counts from an arbitrary origin, so these values only work as
                    // differences, not as wall-clock time.
                    return System.nanoTime() / 1000000L;
                }

                @Override
                public long currentMillisForDelta() {
                    return realtimeMillis();
                }
            };
        }
    }

    // Image scaling quality: imgscalr's ULTRA_QUALITY when true, SPEED when false (ImageCacheServlet).
    public static boolean highQualityImageScaling = true;
}
