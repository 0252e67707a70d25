/*
 * Serves jUPnP's incoming stream requests with the JDK's com.sun.net.httpserver server. init
 * creates the server on one bind address and port and routes every path to the jUPnP Router
 * through an HttpExchangeUpnpStream. run starts the server and stop ends it, so init must come
 * before run and getPort.
 */
package com.evvera.upnp.transport;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.logging.Logger;

import org.jupnp.model.message.Connection;
import org.jupnp.transport.Router;
import org.jupnp.transport.impl.HttpExchangeUpnpStream;
import org.jupnp.transport.spi.InitializationException;
import org.jupnp.transport.spi.StreamServer;
import org.jupnp.transport.spi.StreamServerConfiguration;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * The UPnP stream server (descriptors, SOAP actions, GENA) on the JDK's HTTP server, one per bind
 * address, on its own port (0: any free port). jUPnP's own server needs Jetty 9.
 */
public class HttpServerStreamServer implements StreamServer<StreamServerConfiguration> {

	private static final Logger log = Logger.getLogger(HttpServerStreamServer.class.getName());

	private final StreamServerConfiguration configuration;
	private HttpServer server;

	public HttpServerStreamServer(final int listenPort) {
		// getListenPort reports the constructor's port as it is, 0 included.
		configuration = new StreamServerConfiguration() {
			@Override
			public int getListenPort() {
				return listenPort;
			}
		};
	}

	@Override
	public synchronized void init(InetAddress bindAddress, final Router router) throws InitializationException {
		try {
			// A backlog of 0 makes the JDK use its default backlog. Port 0 binds a free port,
			// which getPort reads back.
			server = HttpServer.create(new InetSocketAddress(bindAddress, configuration.getListenPort()), 0);
			// The "/" context matches every path, so descriptor, control and event URLs all reach
			// the router.
			server.createContext("/", new HttpHandler() {
				@Override
				public void handle(final HttpExchange exchange) throws IOException {
					router.received(new HttpExchangeUpnpStream(router.getProtocolFactory(), exchange) {
						@Override
						protected Connection createConnection() {
							return new Connection() {
								// the JDK server does not tell whether the client is still there
								@Override
								public boolean isOpen() {
									return true;
								}

								@Override
								public InetAddress getRemoteAddress() {
									// An exchange without a remote address gives null and not an
									// exception; getLocalAddress below does the same.
									return exchange.getRemoteAddress() == null ? null : exchange.getRemoteAddress().getAddress();
								}

								@Override
								public InetAddress getLocalAddress() {
									return exchange.getLocalAddress() == null ? null : exchange.getLocalAddress().getAddress();
								}
							};
						}
					});
				}
			});
			log.info("UPnP stream server on " + server.getAddress());
		} catch (IOException e) {
			throw new InitializationException("cannot start UPnP stream server on " + bindAddress + ": " + e, e);
		}
	}

	@Override
	public synchronized int getPort() {
		// Reads the port actually bound, so with port 0 this is the one the system chose. It needs
		// init to have run first.
		return server.getAddress().getPort();
	}

	@Override
	public StreamServerConfiguration getConfiguration() {
		return configuration;
	}

	@Override
	public synchronized void run() {
		// start hands dispatching to the server's own thread, so this call does not block.
		server.start();
	}

	@Override
	public synchronized void stop() {
		// Does nothing when init never created a server. stop(0) closes the server at once,
		// without waiting for exchanges in progress.
		if (server != null)
			server.stop(0);
	}
}
