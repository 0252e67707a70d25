package com.evvera.common.utils;

/**
 * Network, URL and path helpers.
 */
public class NetUtils {

    // true when running on Android's runtime
    public static boolean isAndroid = "Dalvik".equals(System.getProperty("java.vm.name"));
}
