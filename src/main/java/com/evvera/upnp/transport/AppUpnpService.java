/*
 * Extends jUPnP's service so that the router it creates is an UpnpRouter and every incoming action
 * records its remote client in a thread-local while it runs. createProtocolFactory wraps each
 * ReceivingAction, and its executeSync sets the thread-local before the action runs and clears it
 * afterwards. Local service code called from inside the action can therefore read
 * getCurrentClientInfo.
 */
package com.evvera.upnp.transport;

import org.jupnp.UpnpServiceConfiguration;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.model.message.StreamRequestMessage;
import org.jupnp.model.message.StreamResponseMessage;
import org.jupnp.model.profile.RemoteClientInfo;
import org.jupnp.protocol.ProtocolFactory;
import org.jupnp.protocol.ProtocolFactoryImpl;
import org.jupnp.protocol.sync.ReceivingAction;
import org.jupnp.registry.Registry;
import org.jupnp.transport.Router;
import org.jupnp.transport.RouterException;

/**
 * The program's jUPnP service: jUPnP's own on the program's router (UpnpRouter). The local services
 * can ask for the client of the action they run (getCurrentClientInfo).
 */
public class AppUpnpService extends UpnpServiceImpl {

	/**
	 * Static, so it is shared by all instances, but each thread sees only the value set by the
	 * action it is running.
	 */
	private static final ThreadLocal<RemoteClientInfo> currentClientInfo = new ThreadLocal<RemoteClientInfo>();

	public AppUpnpService(UpnpServiceConfiguration configuration) {
		super(configuration);
	}

	/**
	 * The client (its request headers, addresses) of the UPnP action that this thread runs for a
	 * local service, null outside one.
	 */
	public static RemoteClientInfo getCurrentClientInfo() {
		return currentClientInfo.get();
	}

	@Override
	protected Router createRouter(ProtocolFactory protocolFactory, Registry registry) {
		// The registry argument is not used; the router is built from the configuration and the
		// protocol factory alone.
		return new UpnpRouter(getConfiguration(), protocolFactory);
	}

	@Override
	protected ProtocolFactory createProtocolFactory() {
		return new ProtocolFactoryImpl(this) {
			@Override
			protected ReceivingAction createReceivingAction(StreamRequestMessage message) {
				return new ReceivingAction(getUpnpService(), message) {
					@Override
					protected StreamResponseMessage executeSync() throws RouterException {
						// Set before super.executeSync because the local service's code runs
						// inside that call on this same thread.
						currentClientInfo.set(getRemoteClientInfo());
						try {
							return super.executeSync();
						} finally {
							// Removed in finally, even when the action throws, so a pooled thread
							// does not carry one client's info into the next request it serves.
							currentClientInfo.remove();
						}
					}
				};
			}
		};
	}
}
