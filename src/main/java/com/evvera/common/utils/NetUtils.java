/*
 * Static helpers that work on URL and path text and on IP addresses, plus a flag for the Android
 * runtime. isLocalAddress and isInSameSubnet both go through parseNumericAddress, which turns away
 * any text that is not a literal IP before InetAddress sees it, so neither of them starts a name
 * lookup. isPrivateNetworkHost is different: it may resolve a host name and can block while it
 * waits. The path helpers only cut strings, taking the separator as a parameter or assuming '/'.
 */
package com.evvera.common.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.http.conn.util.InetAddressUtils;

/**
 * Network, URL and path helpers.
 */
public class NetUtils {

    // true when running on Android's runtime
    public static boolean isAndroid = "Dalvik".equals(System.getProperty("java.vm.name"));

    // null when s is null or not a decimal number
    public static Long parseLong(String s) {
        // Long.parseLong also throws NumberFormatException for null and for values out of range,
        // such as "9223372036854775808", so both of those give null here too.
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

        // The cut at the first '?' or '#' comes first so that a dot in the query is not read as
        // the extension; for example, "a/b.mp4?x=1.2" leaves "a/b.mp4".
        String path = url.split("[?#]", 2)[0];
        int schemeEnd = path.indexOf("://");
        if (schemeEnd >= 0) {
            int pathStart = path.indexOf('/', schemeEnd + 3);
            path = pathStart < 0 ? "" : path.substring(pathStart);
        }

        int dot = path.lastIndexOf('.');
        // A dot before the last '/' belongs to a directory, as in "/dir.d/file", which gives null.
        // A name that ends in a dot, such as "file.", gives "".
        if (dot < 0 || dot < path.lastIndexOf('/'))
            return null;
        return path.substring(dot + 1);
    }

    /**
     * True for a loopback address. Throws if the text is not a numeric IP address.
     */
    public static boolean isLocalAddress(String address) throws UnknownHostException {
        return parseNumericAddress(address).isLoopbackAddress();
    }

    /**
     * True when addr is in lanIp's subnet, netmask given in dotted form (255.255.255.0). False when the
     * LAN address or netmask is not known yet, or the two addresses are of different families. Throws if
     * a text is not a numeric IP address.
     */
    public static boolean isInSameSubnet(String lanIp, String addr, String netmask) throws UnknownHostException {
        if (lanIp == null || netmask == null)
            return false;

        // An IPv4 address gives 4 bytes and an IPv6 address gives 16, so differing lengths mean
        // the addresses are of mixed families.
        byte[] lan = parseNumericAddress(lanIp).getAddress();
        byte[] remote = parseNumericAddress(addr).getAddress();
        byte[] mask = parseNumericAddress(netmask).getAddress();
        if (lan.length != remote.length || lan.length != mask.length)
            return false;

        for (int i = 0; i < lan.length; i++) {
            if ((lan[i] & mask[i]) != (remote[i] & mask[i]))
                return false;
        }
        return true;
    }

    // parses without any name lookup
    private static InetAddress parseNumericAddress(String address) throws UnknownHostException {
        // getByName on a literal address only parses it, and this check keeps host names, which it
        // would look up over DNS, from reaching it.
        if (!new IpAddressValidator().isValid(address))
            throw new UnknownHostException("not a numeric IP address: " + address);
        return InetAddress.getByName(address);
    }

    // the four bytes of a dotted IPv4 address; throws if the text is not one
    public static byte[] parseIpv4Address(String address) throws UnknownHostException {
        // isIPv4Address accepts only the dotted four-number form, so IPv6 text and host names are
        // rejected before getByName is called.
        if (address == null || !InetAddressUtils.isIPv4Address(address))
            throw new UnknownHostException("not a numeric IPv4 address: " + address);
        return InetAddress.getByName(address).getAddress();
    }

    /**
     * True when host is, or resolves to, an address outside the public Internet: loopback,
     * link-local, private IPv4 (10/8, 172.16/12, 192.168/16) or unique local IPv6 (fc00::/7).
     * A name that doesn't resolve gives false.
     */
    public static boolean isPrivateNetworkHost(String host) {
        try {
            InetAddress address = InetAddress.getByName(host);
            byte[] bytes = address.getAddress();
            // isSiteLocalAddress covers the private IPv4 ranges. The added byte test catches
            // fc00::/7: both fc and fd as a first byte give 0xfc after the mask, as in fd12:: with
            // 0xfd & 0xfe = 0xfc.
            return address.isLoopbackAddress() || address.isLinkLocalAddress() || address.isSiteLocalAddress()
                    || (bytes.length == 16 && (bytes[0] & 0xfe) == 0xfc);
        } catch (UnknownHostException e) {
            return false;
        }
    }

    // hex MD5 of the text: a fixed-length name, safe in a file name
    public static String hash(String s) {
        return org.apache.commons.codec.digest.DigestUtils.md5Hex(s);
    }

    // the name without its extension (the text after the last dot of the last segment)
    public static String removeExtension(String filename) {
        // This follows the same rule as getFileExtension: "dir.v1/file" comes back unchanged and
        // "a/b.tar.gz" gives "a/b.tar". A null filename throws.
        int dot = filename.lastIndexOf('.');
        if (dot < 0 || dot < filename.lastIndexOf('/'))
            return filename;
        return filename.substring(0, dot);
    }

    // the last segment of a path whose separator is sep
    public static String getFileName(String path, char sep) {
        // With no separator, lastIndexOf gives -1, so the whole path is returned; a trailing
        // separator gives "".
        return path.substring(path.lastIndexOf(sep) + 1);
    }

    // the path less its last segment and separator; "." when it has no separator
    public static String getParentPath(String path, char sep) {
        int idx = path.lastIndexOf(sep);
        if (idx < 0)
            return ".";
        // The root is kept: "/file" has idx 0 and gives "/", not an empty string, while "a/b/c"
        // gives "a/b".
        return idx == 0 ? path.substring(0, 1) : path.substring(0, idx);
    }
}
