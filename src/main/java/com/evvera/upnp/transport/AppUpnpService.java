package com.evvera.upnp.transport;

import org.jupnp.UpnpServiceConfiguration;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.protocol.ProtocolFactory;
import org.jupnp.registry.Registry;
import org.jupnp.transport.Router;

/**
 * The program's jUPnP service: jUPnP's own on the program's router (UpnpRouter).
 */
public class AppUpnpService extends UpnpServiceImpl {

	public AppUpnpService(UpnpServiceConfiguration configuration) {
		super(configuration);
	}

	@Override
	protected Router createRouter(ProtocolFactory protocolFactory, Registry registry) {
		return new UpnpRouter(getConfiguration(), protocolFactory);
	}
}
