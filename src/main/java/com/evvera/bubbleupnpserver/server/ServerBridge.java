/*
 * Runs the Internet-facing side of the server. start records the options and router, asks the
 * router for TCP port mappings, and builds a bridge UPnP service whose discovery exposes only
 * exported media-server clients. It then registers local devices, may start Cast discovery over
 * mDNS, and starts the web server and bridge discovery. stop undoes these steps in a fixed order.
 * Cast renderers found over mDNS become UPnP devices through tasks on a shared task queue, tracked
 * in two maps. testConnection asks an external status server to fetch this server's public URL and
 * reports the outcome as text.
 */
package com.evvera.bubbleupnpserver.server;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import com.evvera.bubbleupnpserver.server.device.ServerDeviceHolder;
import com.evvera.bubbleupnpserver.server.mediaserver.MediaServerDeviceHolder;
import com.evvera.bubbleupnpserver.server.model.MediaServerClientDevice;
import com.evvera.bubbleupnpserver.server.servlets.EventBroadcastServlet;
import com.evvera.castv2.channel.CastChannel;
import com.evvera.common.utils.BytesEncoder;
import com.evvera.common.utils.HttpUtils;
import com.evvera.common.utils.TaskQueue;
import com.evvera.common.utils.UpnpContext;
import com.evvera.upnp.googlecast.GoogleCastMediaRenderer;
import com.evvera.upnp.transcoding.TranscodingClient;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.fourthline.cling.bridge.link.LinkManager;
import org.fourthline.cling.bridge.link.proxy.ProxyDiscovery;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.model.types.UnsignedIntegerTwoBytes;
import org.jupnp.support.model.PortMapping;

/**
 * Bridges local Media Server to a set of remote clients through Internet.
 */

public class ServerBridge
{
	private static final Logger	logger	= Logger.getLogger(ServerBridge.class.getName());

	protected final org.jupnp.UpnpService upnpService;

	protected Options			options;
	protected Service          router;
	/**
	 * Holds only mappings the router confirmed, added in the success callback. Both that callback
	 * and stop synchronize on this list itself.
	 */
	protected List<PortMapping>	portMappings			= new ArrayList<PortMapping>();

	/**
	 * Shared with the bridge discovery, the web server and every ProxyUrlBuilder;
	 * fixNatLoopbackUrl uses it to tell whether a stream token is known.
	 */
	protected UpnpContext		urlCache				= new FileUrlCache(new File(Main.getInstance().getUserAppDir(), "urlcache.dat"));

	protected final EventBroadcastServlet			eventBroadcastServlet = new EventBroadcastServlet();

	/**
	 * Non-null while running: isRunning tests it, and stop clears it.
	 */
	protected ServerBridgeUpnpService    	bridge;
	protected BubbleHttpServer 			webServer;
	protected MediaServerDeviceHolder	superMediaServer;

	protected ServerDeviceHolder bubbleServerDevice;

	public org.jupnp.UpnpService getUpnpService()
	{
		return upnpService;
	}

	public ServerBridge(org.jupnp.UpnpService upnpService)
	{
		this.upnpService = upnpService;
	}

	public synchronized Service getRouter()
	{
		return router;
	}

	public synchronized org.fourthline.cling.bridge.BridgeUpnpService getBridgeUpnpService()
	{
		return bridge;
	}

	/**
	 * Valid only after start has built bridge; before that or after stop, bridge is null and this
	 * throws NullPointerException. The cast holds because the link manager built in start returns
	 * a BridgeProxyDiscovery.
	 */
	public synchronized BridgeProxyDiscovery getBridgeDiscovery()
	{
		return (BridgeProxyDiscovery) bridge.getLinkManager().getDeviceDiscovery();
	}

	public synchronized BubbleHttpServer getWebServer()
	{
		return webServer;
	}

	public synchronized boolean isRunning()
	{
		return getBridgeUpnpService() != null;
	}

	/**
	 * Uses the application's shared client first; testConnectionWith switches to a private client
	 * only if the status server cannot be reached.
	 */
	public String testConnection(String scheme)
	{
		return testConnectionWith(scheme, Main.getInstance().getHttpClient());
	}

	private String testConnectionViaFallback(String scheme)
	{
		// A fresh client, distinct from the shared one, which is how testConnectionWith knows it
		// is in fallback mode; its connection manager is shut down when the test ends.
		HttpClient httpClient = new org.apache.http.impl.client.DefaultHttpClient();
		try {
			logger.info("using fallback server for connectivity test");
			return testConnectionWith(scheme, httpClient);
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
	}

    private String testConnectionWith(String scheme, HttpClient client)
	{
		if (options.getWANHostname() == null)
			return "Not connected to the Internet";

		// Identity check: any client other than the shared one marks the retry, so a second
		// connect failure ends with a message instead of another retry.
		boolean usingFallback = client != Main.getInstance().getHttpClient();

		if ("https".equals(scheme)) {
			// An SSL setup error on the web server is returned as the result, since the HTTPS
			// endpoint cannot answer.
			if (webServer.getSslError() != null)
				return webServer.getSslError();

            if (!usingFallback && !Main.getInstance().isTLSHttpClient()) {
                // cannot perform HTTPS check without TLS HttpClient
                return "unable to perform test";
            }
		}

		// Builds the public URL the status server should fetch: scheme, WAN hostname, port and the
		// context path with /res/connectiontest. Only "http" takes the HTTP port; any other scheme
		// takes the HTTPS port.
		final String testUrl = String.format(Locale.US, "%s://%s:%d%s", scheme, options.getWANHostname(),
				scheme.equals("http") ? options.getHttpPort() : options.getHttpsPort(),
				options.makeContextPath("/res/connectiontest"));

		String statusUrl = usingFallback
                ? "https://connectivity-fallback.example/connectiontest2"
                : "https://connectivity.example:58052/connectiontest2";
        final HttpPost connectionTest = new HttpPost(statusUrl);
		// A 30 000 ms timeout, so a stalled status server surfaces as one of the timeout messages
		// below.
		HttpUtils.applyTimeout(connectionTest, 30 * 1000);

		String reqBody;

		try {
			// The body is three lines: login, password and test URL, each taken as UTF-8 bytes and
			// passed through BytesEncoder.
			reqBody = String.format("%s\n%s\n%s", BytesEncoder.encode(options.getLogin().getBytes("UTF-8")), BytesEncoder.encode(options.getPassword().getBytes("UTF-8")), BytesEncoder.encode(testUrl.getBytes("UTF-8")));
			connectionTest.setEntity(new org.apache.http.entity.StringEntity(reqBody, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			// The JVM always supports UTF-8, so this branch is not reached in practice.
			return "internal error 3";
		}

		String resultCode;
		try {
			String responseBody = client.execute(connectionTest, new org.apache.http.impl.client.BasicResponseHandler());
			logger.info(String.format("connection test to %s => %s", testUrl, responseBody));
			try {
				// Parsing and printing again normalises the number, e.g. body "0200" becomes
				// "200". "200" is logged as success and any other number as failure, and either is
				// returned to the caller.
				resultCode = String.valueOf(Integer.parseInt(responseBody));
				if (resultCode.equals("200"))
					logger.info(String.format("connection test to %s successful", testUrl));
				else
					logger.info(String.format(Locale.US, "connection test to %s failed code=%s", testUrl, resultCode));
			} catch (NumberFormatException e) {
				// A non-numeric body is returned word for word as the result; body " 200" with a
				// leading space also lands here, because parseInt rejects the space.
				logger.severe(String.format("connection test to %s failed: %s", testUrl, responseBody));
				return responseBody;
			}

		} catch (org.apache.http.conn.HttpHostConnectException e) {
			// The status server could not be reached at all, so the test is tried once more
			// through the fallback client and server.
			logger.info("error connecting to connection test URL: " + e);
            if (usingFallback)
                return "cannot reach external server to perform test (try again later)";

            return testConnectionViaFallback(scheme);
		} catch (HttpResponseException e) {
			logger.info("error connecting to : " + statusUrl  + ": " + e);
			return "connectivity server returned error: " + e.getMessage();
		} catch (SocketTimeoutException e) {
			logger.info("error reading from : " + statusUrl + ": " + e);
			return "connectivity server read timeout: " + e;
		} catch (org.apache.http.conn.ConnectTimeoutException e) {
			logger.info("error connecting to : " + statusUrl + ": " + e);
			return "connectivity server connect timeout: " + e;
		} catch (IOException e) {
			logger.info("IO error from : " + statusUrl + ": " + e);
			return "connectivity server error: " + e;
		} finally {
			// Releases the request's connection whether the test succeeded or failed.
			connectionTest.abort();
		}

		return resultCode;
	}

	/**
	 * A second call while bridge exists throws. The options and router fields set here are read by
	 * every later step and by stop.
	 */
	public synchronized void start(Options options, Service router) throws MalformedURLException {
		if (isRunning())
			throw new IllegalStateException("Bridge is already running");

        this.options = options;
        this.router = router;

		// Both requests go out before the bridge exists; with a null router sendAddPortMapping
		// skips them. Each port maps to the same external number.
		addPortMapping(this.options.getLANIPAddress(), options.getHttpPort());
		addPortMapping(this.options.getLANIPAddress(), options.getHttpsPort());

		try {
			String base = "http://" + (this.options.getWANHostname() == null ? this.options.getLANIPAddress() : this.options.getWANHostname() ) + ":" + this.options.getHttpPort();
			URL baseURL = new URL(base);

			org.fourthline.cling.bridge.BridgeUpnpServiceConfiguration bridgeWebEndpoint = new org.fourthline.cling.bridge.BridgeUpnpServiceConfiguration(baseURL, options.makeContextPath("/res"), null) {
				// Only devices with a client entry in the bridge discovery whose options mark them
				// exported are exposed; devices unknown to the discovery are hidden.
				@Override
				public boolean isExposed(org.jupnp.model.meta.Device device) {
					MediaServerClientDevice mediaServerDevice = getBridgeDiscovery().getClientDevice(device);
					if (mediaServerDevice == null || !mediaServerDevice.getOptions().getIsExported()) {
						return false;
					}
					return true;
				}
			};

			bridge = new ServerBridgeUpnpService(upnpService, bridgeWebEndpoint)
            {
				@Override
				protected LinkManager createLinkManager() {
					// The discovery holds the shared options, URL cache and event servlet.
					// Overriding getDeviceDiscovery keeps the casts in getBridgeDiscovery valid.
					return new LinkManager(this, new BridgeProxyDiscovery(this, ServerBridge.this.options, urlCache, eventBroadcastServlet)) {
						public BridgeProxyDiscovery getBridgeDiscovery() {
							return (BridgeProxyDiscovery) super.getDeviceDiscovery();
						}

						@Override
						public ProxyDiscovery getDeviceDiscovery() {
							return getBridgeDiscovery();
						}
					};
				}
			};

			// Must follow bridge creation, because the super media server is built on
			// getBridgeDiscovery().
			startSuperMediaServer();

            // The log says "support" when support is off entirely, otherwise "discovery"; in
            // either case the local server device is not added.
            if (options.getDisableChromecastSupport() || options.getDisableChromecastTranscodingDiscovery())
                logger.info(String.format("Google Cast transcoding %s disabled by configuration", options.getDisableChromecastSupport()? "support" : "discovery"));
            else
                addBubbleUpnpDevice();

            if (options.getDisableGoogleCastDiscovery())
                logger.info("Google Cast device discovery disabled by configuration");
            else {
                // Set before discovery starts, so it is in place before any Cast renderer is
                // created.
                CastChannel.logMessages = options.getLogGoogleCastMessages();
                startCastDiscovery();
            }

			// The web server shares the bridge, URL cache and event servlet with the discovery
			// built above.
			webServer = new BubbleHttpServer(options, bridge, urlCache, eventBroadcastServlet);

			try {
				// A web server start failure is only logged; startup continues and bridge
				// discovery still starts.
				webServer.startServer();
			} catch (Exception e) {
				logger.warning("error starting Web Server: " + e);
			}

			// Discovery starts last, after the local devices and the web server are in place.
			getBridgeDiscovery().startDiscovery();
		} catch (Exception e) {
			// On any failure the web server, if built, is stopped and the exception goes to the
			// caller. Mappings the router already confirmed stay in portMappings for stop to
			// remove.
			org.apache.commons.lang3.exception.ExceptionUtils.printRootCauseStackTrace(e);
			if (webServer != null) {
				try {
					webServer.stop();
				} catch (Exception e1) {
					logger.severe("Could not shut down bridge webserver: " + e1.toString());
				}
			}
			throw e;
		}
	}

    /**
     * Non-null while Cast discovery is active; queued tasks test it and drop work that arrives
     * after stop.
     */
    List<javax.jmdns.JmDNS> jmDnsInstances = null;
    /**
     * Keyed by the 32-character id taken from the mDNS service name; it lets repeat resolutions of
     * one device be ignored.
     */
    Map<String, GoogleCastMediaRenderer> renderersByServiceId = new HashMap<>();
    /**
     * This map is concurrent because getRenderer and stop use it outside the task queue. The id
     * map is touched only by queued tasks.
     */
    Map<org.jupnp.model.meta.Device, GoogleCastMediaRenderer>   renderersByDevice = new ConcurrentHashMap<>();
    /**
     * Runs the add and remove work that serviceResolved and serviceRemoved hand off from the mDNS
     * listener callbacks.
     */
    TaskQueue taskQueue = TaskQueue.create();
    CastServiceListener castListener = new CastServiceListener();

    /**
     * A lookup callable from any thread; returns null for devices not created by Cast discovery.
     */
    public GoogleCastMediaRenderer getRenderer(org.jupnp.model.meta.Device device) {
        return renderersByDevice.get(device);
    }

    /**
     * Takes the first run of 32 letters or digits in the service name. A longer run yields its
     * first 32 characters, and a shorter one yields no match.
     */
    private static final Pattern idPattern = Pattern.compile("[a-zA-Z0-9]{32}");

    private class CastServiceListener implements javax.jmdns.ServiceListener {

        private class MissingPropertyException extends Exception {
            public MissingPropertyException(String s) {
                super(s);
            }
        }

        public String getServiceType() {
            return "_googlecast._tcp.local.";
        }

        String getRequiredProperty(javax.jmdns.ServiceInfo info, String name) throws MissingPropertyException {
            return getProperty(info, name, true);
        }

        /**
         * Null and empty values are treated alike. A required one throws MissingPropertyException,
         * which serviceResolved catches to skip the device; an optional one is logged and gives
         * null.
         */
        String getProperty(javax.jmdns.ServiceInfo info, String name, boolean required) throws MissingPropertyException {
            String value = info.getPropertyString(name);
            if (StringUtils.isEmpty(value)) {
                String msg = String.format("bad or missing property name=%s, value=%s", name, value);
                if (required)
                    throw new MissingPropertyException(msg);
                else {
                    logger.warning(msg);
                    return null;
                }
            }

            return value;
        }

        /**
         * Returns null when no 32-character run is found, and both listener methods then ignore
         * the event.
         */
        private String extractServiceId(javax.jmdns.ServiceEvent serviceEvent) {
            String serviceName = serviceEvent.getName();

            Matcher matcher = idPattern.matcher(serviceName);

            if (!matcher.find()) {
                logger.warning("extractIdFromServiceEvent: cannot extract id from: " + serviceName);
                return null;
            }

            return matcher.group();
        }

        @Override
        public void serviceResolved(final javax.jmdns.ServiceEvent serviceEvent) {
            final javax.jmdns.ServiceInfo info = serviceEvent.getInfo();
            // An event without resolved info carries nothing to build a renderer from.
            if (info == null) {
                return;
            }

            final String id = extractServiceId(serviceEvent);
            if (id == null)
                return;

            // Only id extraction happens on the listener thread; the rest runs later as a queued
            // task.
            taskQueue.runLater(new Runnable() {
                @Override
                public void run() {
                    if (jmDnsInstances == null) // stopped?
                        return;

                    // Caps discovery at 30 renderers: once there are 30, new devices are refused
                    // until one is removed.
                    if (renderersByDevice.size() == 30) {
                        logger.warning("serviceResolved: too many Google Cast renderers: not adding: " + info);
                        return;
                    }

					GoogleCastMediaRenderer renderer = null;

                    try {
                        Inet4Address address = info.getInet4Address();
                        if (address == null) {
                            logger.warning("serviceResolved: null ipv4 address");
                            return;
                        }

                        String hostAddress = address.getHostAddress();

                        if (StringUtils.isEmpty(hostAddress)) {
                            logger.warning("serviceResolved: empty ipv4 address");
                            return;
                        }

                        int port = info.getPort();

                        // Dedupes by service id, so repeat resolutions, including the same device
                        // seen by the JmDNS instance of another interface, create one renderer.
                        renderer = renderersByServiceId.get(id);
                        if (renderer != null)
                            return; // renderer already discovered

                        // fn supplies the renderer's name; if it is missing, creation stops
                        // through MissingPropertyException.
                        String fn = getRequiredProperty(info, "fn");

                        // Devices with this fn value are skipped outright.
                        if ("POCOPHONE F1".equals(fn)) {
                            logger.warning("discarding: " + fn);
                            return;
                        }

                        // ic is optional and may be null; md is required and drives the flags
                        // below.
                        String ic = getProperty(info, "ic", false);
                        String md = getRequiredProperty(info, "md");

                        // Two md values count as groups and two as the high tier; any other model
                        // is neither.
                        boolean isGroup = "Chromecast Audio".equals(md) || "Google Cast Group".equals(md);
                        boolean isUltra = "Chromecast Ultra".equals(md) || "Chromecast".equals(md);

                        TranscodingClient transcoder = null;

                        // Transcoding is offered only when it is available and the web server has
                        // a connector routable to the device's address; otherwise transcoder stays
                        // null.
                        if (options.isAudioTranscodingAvailable()) {
                            org.eclipse.jetty.server.Connector castHttpConnector = Main.getInstance().getBridge().getWebServer().findRoutableConnectorForAddress(hostAddress);
                            if (castHttpConnector == null) {
                                logger.warning("failed to find a connector for transcoding support");
                            } else {
                                transcoder = new TranscodingClient(Main.getInstance().getHttpClient(), castHttpConnector.getHost(), Main.getInstance().getOptions().getWebContextPath(), castHttpConnector.getPort());
                            }
                        }

                        boolean isAlbumArtTranscodingSupported = false;

                        // Groups never get album art transcoding and high-tier models always do;
                        // any other model follows the user option.
                        if (isGroup)
                            isAlbumArtTranscodingSupported = false;
                        else if (isUltra)
                            isAlbumArtTranscodingSupported = true;
                        else
                            isAlbumArtTranscodingSupported = Main.getInstance().getOptions().getEnableGoogleCastAlbumArt();

                        // Comes out true for every model outside the two group values, since
                        // high-tier models are not groups, and false for the group models.
                        boolean resetTransportURIOnTrackEnd = "SHIELD Android TV".equals(md)
                                || isUltra
                                || !isGroup;

                        // The display name is fn with " (DLNA)" appended, e.g. fn "Living Room"
                        // gives "Living Room (DLNA)". The renderer also gets the server's LAN
                        // address and HTTP port.
                        renderer = new GoogleCastMediaRenderer(hostAddress, port, fn, String.format("%s %s", fn, "(DLNA)"), id,
                                Constants.APP_VERSION, ic, isGroup, "YOUR_CAST_APP_ID", transcoder, Main.getInstance().getHttpClient(),
                                Main.getInstance().getOptions().getLANIPAddress(), Main.getInstance().getOptions().getHttpPort(),
                                resetTransportURIOnTrackEnd, isAlbumArtTranscodingSupported);
                        // Per-device settings are looked up for the new UPnP device before it is
                        // registered.
                        renderer.setDeviceConfig(getBridgeDiscovery().getDeviceConfig(renderer.getDevice()));
                        // Both maps are filled before the device enters the registry, so a
                        // RegistrationException can roll them back below.
                        renderersByServiceId.put(id, renderer);
                        renderersByDevice.put(renderer.getDevice(), renderer);
						bridge.getRegistry().addDevice(renderer.getDevice());
                        logger.info(String.format("Google Cast device added: %s, id: %s, serviceInfoName: %s\n\n%s\n\n", fn, id, serviceEvent.getName(), info));

                    } catch (org.jupnp.model.ValidationException | MissingPropertyException | org.jupnp.registry.RegistrationException e) {
                        logger.warning(String.format(Locale.ROOT, "failed to create Google Cast UPnP AV device: error: %s, id: %s, info name: %s",
                                e, id, info.getName()));
						// On a registration failure the renderer is taken out of both maps and
						// released.
						if (e instanceof org.jupnp.registry.RegistrationException) {
							renderersByDevice.remove(renderer.getDevice());
							renderersByServiceId.remove(id);
							renderer.release(true);
						}
                    }
                }
            });
        }

        @Override
        public void serviceRemoved(javax.jmdns.ServiceEvent serviceEvent) {
            // If the same JmDNS instance still returns info for this name, the service is treated
            // as present and the removal is ignored.
            if (serviceEvent.getDNS().getServiceInfo(getServiceType(), serviceEvent.getName()) != null) {
                return;
            }

            final String id = extractServiceId(serviceEvent);
            if (id == null)
                return;

            taskQueue.runLater(new Runnable() {
                @Override
                public void run() {
                    if (jmDnsInstances == null) // stopped?
                        return;

                    // Removing by id first means a later removal event for the same id finds
                    // nothing and stops here.
                    GoogleCastMediaRenderer renderer = renderersByServiceId.remove(id);
                    if (renderer == null)
                        return;

                    renderersByDevice.remove(renderer.getDevice());
                    // The device leaves the registry before its renderer is released.
                    upnpService.getRegistry().removeDevice(renderer.getDevice());
                    renderer.release(true);
                    logger.info("Google Cast device removed: " + renderer.getDisplayName());
                }
            });
        }

        /**
         * Nothing happens on add; work starts only once the service is resolved and its address
         * and properties are known.
         */
        @Override
        public void serviceAdded(javax.jmdns.ServiceEvent serviceEvent) {
        }
    }

    /**
     * Creates one JmDNS instance per bind address of the bridge's network layer, so it needs
     * bridge to exist. An interface that fails is logged and skipped, and the list stays non-null
     * even if every interface fails, so tasks still treat discovery as active.
     */
    private void startCastDiscovery() {
        jmDnsInstances = new ArrayList<>();

        InetAddress[] addresses = bridge.getRouter().getNetworkAddressFactory().getBindAddressArray();
        for (InetAddress address: addresses) {
            try {
                javax.jmdns.JmDNS jmDns = javax.jmdns.JmDNS.create(address, address.getHostAddress());
                logger.info("started Google Cast device discovery on network interface: " + address);
                jmDns.addServiceListener(castListener.getServiceType(), castListener);
                jmDnsInstances.add(jmDns);
            } catch (IOException e) {
                logger.warning(String.format("failed to start Google Cast device discovery on network interface: %s: %s", address, e));
            }
        }
    }

    /**
     * Returns at once if discovery was never started or has already stopped.
     */
    private void stopCastDiscovery() {
        if (jmDnsInstances == null)
            return;

        // Each renderer leaves the registry and both maps, so a discovery started again adds it anew.
        for (GoogleCastMediaRenderer renderer: renderersByDevice.values()) {
            upnpService.getRegistry().removeDevice(renderer.getDevice());
            renderer.release(true);
        }
        renderersByDevice.clear();
        // The id map is cleared as a queued task, in line with its other updates, which also run
        // in the queue.
        taskQueue.runLater(renderersByServiceId::clear);

        Logger jmDnsLogger = Logger.getLogger(javax.jmdns.impl.JmDNSImpl.class.getName());
        // The JmDNS logger is set to FINE only while the instances close. Resetting it to null
        // makes it inherit its parent's level again.
        jmDnsLogger.setLevel(Level.FINE);

        for (javax.jmdns.JmDNS jmDns: jmDnsInstances) {
            jmDns.removeServiceListener(castListener.getServiceType(), castListener);
            try {
                // closeQuietly swallows IOException. An AssertionError from close is caught here
                // too, so one failing instance does not stop the rest from closing.
                IOUtils.closeQuietly(jmDns);
            } catch (AssertionError e) {
                logger.warning("close JmDNS failed: "  + e);
            }

            logger.info("stopped Google Cast device discovery on network interface: " + jmDns.getName());
        }
        jmDnsLogger.setLevel(null);

        // Marks discovery stopped, so tasks still in the queue exit without touching the maps.
        jmDnsInstances = null;
    }

    /**
     * Needs bridge to exist, since it builds on getBridgeDiscovery(). A ValidationException is
     * logged, and the device is then not registered.
     */
    public void startSuperMediaServer()
	{
		try {
			superMediaServer = new MediaServerDeviceHolder(getBridgeDiscovery(), options.getSuperMediaServerFriendlyName());
			upnpService.getRegistry().addDevice(superMediaServer.getDevice());
			logger.info("created Super Media Server local device");
		} catch (org.jupnp.model.ValidationException e) {
			logger.warning("cannot create Super Media Server local device: " + e);
		}
	}

	/**
	 * Adds the device at most once; removeBubbleUpnpDevice clears the field so it can be added
	 * again.
	 */
	public void addBubbleUpnpDevice()
	{
		if (bubbleServerDevice != null) {
			logger.warning("BubbleUPnP Server local device already added");
			return;
		}

		try {
			bubbleServerDevice = new ServerDeviceHolder();
			upnpService.getRegistry().addDevice(bubbleServerDevice.getDevice());
			logger.info("created BubbleUPnP Server local device");
		} catch (org.jupnp.model.ValidationException e) {
			logger.warning("cannot create BubbleUPnP Server local device: " + e);
		}
	}

	public void removeBubbleUpnpDevice()
	{
		if (bubbleServerDevice == null) {
			logger.warning("BubbleUPnP Server local device already removed");
			return;
		}

		upnpService.getRegistry().removeDevice(bubbleServerDevice.getDevice());
		bubbleServerDevice = null;
		logger.info("removed BubbleUPnP Server local device");
	}

	/**
	 * Tears down in this order: Cast renderers, the URL cache, the web server, bridge discovery
	 * and bridge, then the router mappings. With synchronous true, each mapping removal runs on
	 * the calling thread before stop returns.
	 */
	public void stop(boolean synchronous)
	{
		stopCastDiscovery();

		urlCache.close();

		if (webServer != null) {
			try {
				webServer.stop();
			} catch (Exception e) {
				logger.warning("failed to close webs server: " + e);
			}
			webServer = null;
		}

		// Discovery is stopped first because getBridgeDiscovery reads through bridge, which is
		// cleared right after.
		if (bridge != null) {
			getBridgeDiscovery().stopDiscovery();

			bridge.shutdown();
			bridge = null;
		}

		// Held during removal so a success callback that arrives late cannot change the list
		// mid-iteration. The list is emptied afterwards, whatever each removal's outcome.
		synchronized (portMappings) {
			for (PortMapping portMapping : portMappings)
				removePortMapping(portMapping, synchronous);

			portMappings.clear();
		}
	}

	/**
	 * Maps one TCP port number to the same number on both sides, with lease 0, which UPnP IGD
	 * treats as a mapping with no expiry.
	 */
	protected PortMapping createPortMapping(String address, int port)
	{
		PortMapping portMapping = new PortMapping();

		portMapping.setProtocol(PortMapping.Protocol.TCP);
		portMapping.setEnabled(true);
		portMapping.setInternalPort(new UnsignedIntegerTwoBytes(port));
		portMapping.setExternalPort(new UnsignedIntegerTwoBytes(port));
		portMapping.setInternalClient(address);
		portMapping.setLeaseDurationSeconds(new UnsignedIntegerFourBytes(0L));
		portMapping.setDescription("BubbleUPnP Server");
		return portMapping;
	}

	protected void addPortMapping(String address, int port)
	{
		sendAddPortMapping(createPortMapping(address, port));
	}


	/**
	 * Returns quietly when there is no router. Only a mapping the router confirms is recorded, so
	 * stop later removes only those.
	 */
	protected void sendAddPortMapping(final PortMapping portMapping)
	{
		if (getRouter() == null)
			return;

		try {
			final org.jupnp.controlpoint.ActionCallback addPortMappingCallback = new org.jupnp.support.igd.callback.PortMappingAdd(getRouter(), portMapping)
            {
				@Override
				public void success(org.jupnp.model.action.ActionInvocation invocation)
				{
					synchronized (portMappings) {
						portMappings.add(portMapping);
					}
					logger.info("Added port mapping: " + portMapping.getProtocol() + "/" + portMapping.getExternalPort());
				}

				@Override
				public void failure(org.jupnp.model.action.ActionInvocation invocation, org.jupnp.model.message.UpnpResponse operation, String defaultMsg)
				{
					logger.warning("Port mapping failed: " + defaultMsg);
				}
			};

			// Submits the action to the control point. The catch covers only failures to submit; a
			// failure of the action itself arrives in failure().
			getUpnpService().getControlPoint().execute(addPortMappingCallback);
		} catch (Throwable e) {
			logger.warning("failure to execute AddPortMapping action: " + e);
		}
	}

	/**
	 * Same router guard as for adding. When stop calls this, a failed removal is logged, and the
	 * mapping is still dropped from the list.
	 */
	protected void removePortMapping(final PortMapping portMapping, boolean synchronous)
	{
		if (getRouter() == null)
			return;

		org.jupnp.controlpoint.ActionCallback removeCallback = new org.jupnp.support.igd.callback.PortMappingDelete(getRouter(), portMapping)
        {
			@Override
			public void success(org.jupnp.model.action.ActionInvocation invocation)
			{
				logger.info("Removed port mapping: " + portMapping.getProtocol() + "/" + portMapping.getExternalPort());
			}

			@Override
			public void failure(org.jupnp.model.action.ActionInvocation invocation, org.jupnp.model.message.UpnpResponse operation, String defaultMsg)
			{
				// 714 == NoSuchEntryInArray
				if (invocation.getFailure().getErrorCode() == 714) {
					return;
				}
				logger.warning("Port mapping removal failed: " + defaultMsg);
			}
		};

		// In synchronous mode the callback gets the control point and runs on the calling thread,
		// so the router has answered before this returns.
		if (synchronous) {
			removeCallback.setControlPoint(getUpnpService().getControlPoint());
			removeCallback.run();
		} else
			getUpnpService().getControlPoint().execute(removeCallback);
	}

	public MediaServerDeviceHolder getSuperMediaServer()
	{
		return superMediaServer;
	}

	public UpnpContext getUrlCache()
	{
		return urlCache;
	}

	/**
	 * Rewrites a URL that reaches this server through its public name so that it uses the LAN
	 * address. Example: path /stream/a/TOKEN splits into four parts, so parts[3] is TOKEN. If the
	 * URL cache decodes TOKEN, the host becomes the LAN address while protocol, port, path and
	 * query stay. A stopped bridge, null or non-http input, another port, or a path like /stream/a
	 * return the input unchanged.
	 */
	public String fixNatLoopbackUrl(String source)
	{
		if (!isRunning())
			return source;

		if (source == null || !source.startsWith("http"))
			return source;

		try {
			URL url = new URL(source);
			String path = url.getPath();

			// Only URLs on the HTTP port whose host differs from the LAN address qualify.
			if (!options.getLANIPAddress().equals(url.getHost()) && url.getPort() == options.getHttpPort() && path != null && path.startsWith("/stream")) {
				String[] parts = path.split("/");
				if (parts == null || parts.length != 4)
					return source;
				// A token the cache does not recognise leaves the URL unchanged.
				if (urlCache.decode(parts[3], false) != null) {
					String fixedUrl = new URL(url.getProtocol(), options.getLANIPAddress(), url.getPort(), url.getFile()).toString();
					logger.info(String.format("nat loopback: %s => %s", url, fixedUrl));
					return fixedUrl;
				}
			}

		} catch (MalformedURLException e) {
			logger.warning("bad url: " + e);
		}
		return source;
	}

	/**
	 * Each call returns a new builder, and all of them use the shared URL cache.
	 */
	public ProxyUrlBuilder getProxyUrlBuilder()
	{
		return new ProxyUrlBuilder(urlCache);
	}

}
