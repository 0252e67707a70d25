/*
 * Tests one bit of a flag set such as FFMPEGCapabilities.
 */
package com.evvera.common.utils;

public class BitUtils {

    public static boolean isFlagSet(int flags, int flag) {
        return (flags & flag) != 0;
    }
}
