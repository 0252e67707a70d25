/*
 * Exposes the networkAddressFactory field of jUPnP's router as the program's
 * UpnpNetworkAddressFactory, so other code can find the bind addresses the transports use.
 */
package com.evvera.upnp.transport;

import org.jupnp.UpnpServiceConfiguration;
import org.jupnp.protocol.ProtocolFactory;
import org.jupnp.transport.RouterImpl;

/**
 * The program's jUPnP router: jUPnP's own, which also gives out the network address factory its
 * transports are bound with.
 */
public class UpnpRouter extends RouterImpl {

	public UpnpRouter(UpnpServiceConfiguration configuration, ProtocolFactory protocolFactory) {
		super(configuration, protocolFactory);
	}

	// null until the router is enabled, or when the configuration made another kind of factory
	public UpnpNetworkAddressFactory getNetworkAddressFactory() {
		// instanceof is false for null, so before the router is enabled this falls through to
		// null.
		if (networkAddressFactory instanceof UpnpNetworkAddressFactory)
			return (UpnpNetworkAddressFactory) networkAddressFactory;
		return null;
	}
}
