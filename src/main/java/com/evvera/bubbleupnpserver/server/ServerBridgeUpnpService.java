/*
 * Adds nothing to BridgeUpnpService. The constructor hands the program's UPnP service and the
 * bridge configuration straight to the superclass.
 */
package com.evvera.bubbleupnpserver.server;

import org.fourthline.cling.bridge.BridgeUpnpService;
import org.fourthline.cling.bridge.BridgeUpnpServiceConfiguration;
import org.jupnp.UpnpService;

/**
 * The server's bridge UPnP service, on the program's jUPnP service. ServerBridge makes it with a
 * link manager whose device discovery is the server's own BridgeProxyDiscovery.
 */
public class ServerBridgeUpnpService extends BridgeUpnpService {

	public ServerBridgeUpnpService(UpnpService upnpService, BridgeUpnpServiceConfiguration configuration) {
		super(upnpService, configuration);
	}
}
