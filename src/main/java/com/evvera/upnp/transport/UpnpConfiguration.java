/*
 * Configures jUPnP for the program by keeping its defaults but plugging in HttpClientStreamClient,
 * HttpServerStreamServer and UpnpNetworkAddressFactory, and by overriding the alive-announcement
 * interval. jUPnP calls the create methods while the service starts, and the stream server gets
 * its listen port from the address factory.
 */
package com.evvera.upnp.transport;

import org.jupnp.DefaultUpnpServiceConfiguration;
import org.jupnp.transport.impl.NetworkAddressFactoryImpl;
import org.jupnp.transport.spi.InitializationException;
import org.jupnp.transport.spi.AbstractStreamClientConfiguration;
import org.jupnp.transport.spi.NetworkAddressFactory;
import org.jupnp.transport.spi.StreamClient;
import org.jupnp.transport.spi.StreamServer;

/**
 * The program's jUPnP configuration: jUPnP's defaults with the project's own stream client and
 * server, and the network address factory that UpnpRouter gives out. The stream server listens on
 * any free port. The program's local devices may be announced alive at an interval of its own
 * (-blastAliveInterval).
 */
public class UpnpConfiguration extends DefaultUpnpServiceConfiguration {

	// how often the local devices are announced alive again (ms); 0: jUPnP's own schedule (half their max age)
	private final int aliveIntervalMillis;

	public UpnpConfiguration() {
		// An interval of 0 keeps jUPnP's own alive schedule.
		this(0);
	}

	public UpnpConfiguration(int aliveIntervalSec) {
		// the public constructors refuse to run on Android
		super(NetworkAddressFactoryImpl.DEFAULT_TCP_HTTP_LISTEN_PORT, NetworkAddressFactoryImpl.DEFAULT_MULTICAST_RESPONSE_LISTEN_PORT, false);
		// Seconds to milliseconds: 30 gives 30000.
		aliveIntervalMillis = aliveIntervalSec * 1000;
	}

	@Override
	public int getAliveIntervalMillis() {
		return aliveIntervalMillis;
	}

	@Override
	public StreamClient createStreamClient() {
		// The client runs on jUPnP's synchronous protocol executor. The empty subclass only makes
		// the abstract configuration usable with its defaults.
		return new HttpClientStreamClient(new AbstractStreamClientConfiguration(getSyncProtocolExecutorService()) {
		});
	}

	@Override
	public StreamServer createStreamServer(NetworkAddressFactory networkAddressFactory) {
		// Each stream server gets the factory's listen port, one server per bind address.
		return new HttpServerStreamServer(networkAddressFactory.getStreamListenPort());
	}

	@Override
	protected NetworkAddressFactory createNetworkAddressFactory(int streamListenPort, int multicastResponsePort) throws InitializationException {
		// Creating this subclass here is what lets UpnpRouter.getNetworkAddressFactory return the
		// factory instead of null.
		return new UpnpNetworkAddressFactory(streamListenPort, multicastResponsePort);
	}
}
