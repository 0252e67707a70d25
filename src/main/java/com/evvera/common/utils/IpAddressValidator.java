package com.evvera.common.utils;

import org.apache.http.conn.util.InetAddressUtils;

/**
 * Validates the text of a numeric IPv4 or IPv6 address.
 */
public class IpAddressValidator {

    public boolean isValid(String address) {
        if (address == null)
            return false;
        return InetAddressUtils.isIPv4Address(address) || InetAddressUtils.isIPv6Address(address);
    }
}
