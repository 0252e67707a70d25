package com.evvera.common.utils;

/**
 * Network, URL and path helpers.
 */
public class NetUtils {

    // true when running on Android's runtime
    public static boolean isAndroid = "Dalvik".equals(System.getProperty("java.vm.name"));

    // null when s is null or not a decimal number
    public static Long parseLong(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // extension of the last path segment of a URL or path, without query or fragment; null if none
    public static String getFileExtension(String url) {
        if (url == null)
            return null;

        String path = url.split("[?#]", 2)[0];
        int schemeEnd = path.indexOf("://");
        if (schemeEnd >= 0) {
            int pathStart = path.indexOf('/', schemeEnd + 3);
            path = pathStart < 0 ? "" : path.substring(pathStart);
        }

        int dot = path.lastIndexOf('.');
        if (dot < 0 || dot < path.lastIndexOf('/'))
            return null;
        return path.substring(dot + 1);
    }
}
