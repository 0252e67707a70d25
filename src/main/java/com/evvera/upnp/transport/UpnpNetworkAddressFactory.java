/*
 * Extends jUPnP's address factory with two lookups: all bind addresses as an array, and the bind
 * address on the subnet of an address given as raw bytes.
 */
package com.evvera.upnp.transport;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jupnp.transport.impl.NetworkAddressFactoryImpl;
import org.jupnp.transport.spi.InitializationException;

/**
 * jUPnP's network address factory, with the bind addresses as an array and the bind address on the
 * subnet of a given address.
 */
public class UpnpNetworkAddressFactory extends NetworkAddressFactoryImpl {

	public UpnpNetworkAddressFactory(int streamListenPort, int multicastResponsePort) throws InitializationException {
		super(streamListenPort, multicastResponsePort);
	}

	public InetAddress[] getBindAddressArray() {
		// Copies the iterator into a list so callers get a fixed snapshot; with no bind addresses
		// the result is an empty array.
		List<InetAddress> addresses = new ArrayList<InetAddress>();
		for (Iterator<InetAddress> it = getBindAddresses(); it.hasNext();)
			addresses.add(it.next());
		return addresses.toArray(new InetAddress[0]);
	}

	/**
	 * Returns null when no bind address is on the same subnet as the address (IPv4 or IPv6 bytes).
	 */
	public InetAddress getBindAddressInSubnetOf(byte[] address) {
		try {
			// getByAddress accepts 4 or 16 bytes. Any other length throws UnknownHostException,
			// which ends as null, the same as no match.
			return getBindAddressInSubnetOf(InetAddress.getByAddress(address));
		} catch (UnknownHostException e) {
			return null;
		}
	}
}
