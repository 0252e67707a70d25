package com.evvera.common.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Network, URL and path helpers.
 */
public class NetUtils {

    // true when running on Android's runtime
    public static boolean isAndroid = "Dalvik".equals(System.getProperty("java.vm.name"));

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
        if (!new IpAddressValidator().isValid(address))
            throw new UnknownHostException("not a numeric IP address: " + address);
        return InetAddress.getByName(address);
    }
}
