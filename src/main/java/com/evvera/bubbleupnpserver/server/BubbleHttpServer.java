/*
 * Builds and runs the embedded Jetty server, and pairs it with the UPnP bridge passed in. The
 * constructor wires each URL prefix to its own context, filters and authentication, then joins
 * them in one handler collection. The web UI, device description, device proxy, bridge REST
 * resources, media stream proxy, transcoding, subtitle extraction, external proxy and PCM decoding
 * each get a context. startServer must be called after construction. It builds the TLS key store,
 * starts the server, and opens an HTTP connector (plus an HTTPS one when TLS setup worked) on
 * every bind address of the bridge router and on 127.0.0.1. The routing lookups at the end only
 * search the HTTP connectors that started, so they return nothing useful before startServer has
 * run.
 */
package com.evvera.bubbleupnpserver.server;

import com.evvera.android.utils.JettyAndroidLog;
import com.evvera.bubbleupnpserver.server.model.CalculatedField;
import com.evvera.bubbleupnpserver.server.servlets.EventBroadcastServlet;
import com.evvera.bubbleupnpserver.server.servlets.ExtractStreamUrlServlet;
import com.evvera.bubbleupnpserver.server.servlets.Foobar2000Servlet;
import com.evvera.bubbleupnpserver.server.servlets.ImageCacheServlet;
import com.evvera.bubbleupnpserver.server.servlets.ImageTranscodeListener;
import com.evvera.bubbleupnpserver.server.servlets.RemoteAccessFilter;
import com.evvera.bubbleupnpserver.server.servlets.RequestLogFilter;
import com.evvera.bubbleupnpserver.server.servlets.StreamProxyServlet;
import com.evvera.bubbleupnpserver.server.servlets.SuperMediaServerProxyServlet;
import com.evvera.bubbleupnpserver.server.servlets.WebappFilter;
import com.evvera.bubbleupnpserver.server.servlets.XmlRpcServlet;
import com.evvera.common.utils.KeyStoreUtils;
import com.evvera.common.utils.NetUtils;
import com.evvera.common.utils.ThreadUtils;
import com.evvera.common.utils.UpnpContext;
import com.evvera.common.utils.security.PasswordDecoder;
import com.evvera.upnp.googlecast.GoogleCastMediaRenderer;
import com.evvera.upnp.servlets.ChromecastTranscodeServlet;
import com.evvera.upnp.servlets.ExternalProxyServlet;
import com.evvera.upnp.servlets.ExtractAllSubtitlesServlet;
import com.evvera.upnp.servlets.ExtractSubtitleServlet;
import com.evvera.upnp.servlets.FFProbeServlet;
import com.evvera.upnp.servlets.FfmpegPCMDecodeServlet;
import com.google.web.bindery.requestfactory.server.ServiceLayerDecorator;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.EnumSet;
import java.util.Locale;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.NCSARequestLog;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.RequestLog;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.fourthline.cling.bridge.gateway.ActionResource;
import org.fourthline.cling.bridge.gateway.ConnectionTestResource;
import org.fourthline.cling.bridge.gateway.GatewayFilter;
import org.fourthline.cling.bridge.link.LinkResource;
import org.fourthline.cling.bridge.link.proxy.ProxyResource;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.ModelUtil;

/**
 * Combination of a Jetty HTTP server and UPnP bridge
 */
public class BubbleHttpServer extends Server {

	/**
	 * Shared by all instances and also used from inside the anonymous HTTP client initializer and
	 * the static nested classes.
	 */
	private static Logger logger = Logger.getLogger(BubbleHttpServer.class.getName());

	/**
	 * RequestFactory service layer that drops client writes to derived properties, so values
	 * marked as calculated are never set from a request.
	 */
	static class CalculatedFieldSkippingServer extends ServiceLayerDecorator {

		@Override
		public void setProperty(Object domainObject, String propertyName, Class<?> propertyType, Object newPropertyValue) {
			// The getter, not the field, carries the CalculatedField annotation; when it is
			// present the incoming value is discarded and the setter is never invoked.
			if (getGetter(domainObject.getClass(), propertyName).isAnnotationPresent(CalculatedField.class))
				return;
			super.setProperty(domainObject, propertyName, propertyType, newPropertyValue);
		}
	}

	/**
	 * Standard RequestFactory servlet whose only change is the service layer above; it is mounted
	 * at /gwtRequest in the web context.
	 */
	static class CalculatedFieldRequestFactoryServlet extends com.google.web.bindery.requestfactory.server.RequestFactoryServlet {
		public CalculatedFieldRequestFactoryServlet()
		{
			super(new com.google.web.bindery.requestfactory.server.DefaultExceptionHandler(), new CalculatedFieldSkippingServer());
		}
	}

	/**
	 * Security handler that demands the "User" role on one path spec. Which requests must
	 * authenticate depends on the authenticator type and the caller address.
	 */
	static class RemoteIpSecurityHandler extends org.eclipse.jetty.security.ConstraintSecurityHandler {
		public RemoteIpSecurityHandler(org.eclipse.jetty.security.Authenticator authenticator, org.eclipse.jetty.security.LoginService loginService, String pathInContext)  {
			setAuthenticator(authenticator);
			setLoginService(loginService);
			// The role name "User" must match the role that configureLogin gives to the single
			// configured account, or no login can satisfy this constraint.
			org.eclipse.jetty.util.security.Constraint constraint = new org.eclipse.jetty.util.security.Constraint("Secure", "User");
			constraint.setAuthenticate(true);
			org.eclipse.jetty.security.ConstraintMapping cm = new org.eclipse.jetty.security.ConstraintMapping();
			cm.setConstraint(constraint);
			cm.setPathSpec(pathInContext);
			setConstraintMappings(Collections.singletonList(cm));
			// Non-strict mode lets Jetty accept any authenticated user for role checks, not only
			// those holding the listed role.
			setStrict(false);
		}

		/**
		 * Returns whether Jetty applies the constraints to this request. With a BasicAuthenticator
		 * the answer is always yes. With any other authenticator, local callers are exempt and
		 * only addresses that the options class as remote fall through to the normal constraint
		 * check.
		 */
		@Override
		protected boolean checkSecurity(Request baseRequest)
		{
			if (getAuthenticator() instanceof  org.eclipse.jetty.security.authentication.BasicAuthenticator)
				return true;

			// security is only checked for requests coming from a remote IP address
			boolean remoteAddrAllowed = false;
			// Reads the live options on every request, so a change to the remote address rules
			// takes effect without rebuilding the handler.
			if (Main.getInstance().getOptions().isRemoteIPAddress(baseRequest.getRemoteAddr()))
				remoteAddrAllowed = super.checkSecurity(baseRequest);
			return remoteAddrAllowed;
		}

	}

	/**
	 * Context that always has a security handler, built from the authenticator, login service and
	 * path spec it is given.
	 */
	static class SecuredContextHandler extends ServletContextHandler {
		org.eclipse.jetty.security.Authenticator _authenticator;
		org.eclipse.jetty.security.LoginService _loginService;
		String _pathSpec;

		public SecuredContextHandler(int options, org.eclipse.jetty.security.Authenticator authenticator, org.eclipse.jetty.security.LoginService loginService, String pathSpec) {
			// SECURITY is ORed in so the security handler is created whatever options the caller
			// passes. For example, SESSIONS alone becomes SESSIONS plus SECURITY.
			super(options | ServletContextHandler.SECURITY);

			_authenticator = authenticator;
			_loginService = loginService;
			_pathSpec = pathSpec;
		}
		
		/**
		 * Jetty calls this factory to create the context's security handler. Any failure is
		 * rethrown unchecked, because the overridden signature allows no checked exception.
		 */
		@Override
		protected org.eclipse.jetty.security.SecurityHandler newSecurityHandler() {
			try {
				return new RemoteIpSecurityHandler(_authenticator, _loginService, _pathSpec);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * Lazily creates one Jetty HTTP client shared by every proxy servlet that receives this
	 * initializer. initialize runs at most once, on the first get(). A start failure is rethrown
	 * as ConcurrentException to that caller.
	 */
	private final org.apache.commons.lang3.concurrent.AtomicSafeInitializer<org.eclipse.jetty.client.HttpClient> proxyHttpClientPool = new org.apache.commons.lang3.concurrent.AtomicSafeInitializer<org.eclipse.jetty.client.HttpClient>() {
		protected org.eclipse.jetty.client.HttpClient createHttpClient() throws org.apache.commons.lang3.concurrent.ConcurrentException {
			org.eclipse.jetty.client.HttpClient httpClient = new org.eclipse.jetty.client.HttpClient();
			httpClient.setConnectorType(org.eclipse.jetty.client.HttpClient.CONNECTOR_SOCKET);
            // Requests run on a cached thread pool with named threads. Long-lived proxied streams
            // therefore do not compete for a fixed number of workers.
            httpClient.setThreadPool(new org.eclipse.jetty.util.thread.ExecutorThreadPool(java.util.concurrent.Executors.newCachedThreadPool(new ThreadUtils.NamedThreadFactory(ThreadUtils.makeThreadName("Proxy-HttpClient")))));
			// 12 hours
			httpClient.setTimeout(12 * 60 * 60 * 1000L);
			try {
				httpClient.start();
			} catch (Exception e) {
				logger.warning("failed to create Jetty Proxy HttpClient: " + e);
				throw new org.apache.commons.lang3.concurrent.ConcurrentException(e);
			}
			logger.info("started Jetty Proxy HttpClient");
			return httpClient;
		}

		@Override
		protected org.eclipse.jetty.client.HttpClient initialize() throws org.apache.commons.lang3.concurrent.ConcurrentException { return createHttpClient();	}
	};

    /**
     * Set only when startServer fails to build the SSL context factory, and holds that exception's
     * text; otherwise it stays null.
     */
    private String sslError;

    public String getSslError() {
        return sslError;
    }

    /**
     * Holds only the plain HTTP connectors that started. HTTPS connectors are never added, so
     * route lookups always hand back an HTTP connector.
     */
    private List<Connector> connectors = new ArrayList<Connector>();
	/**
	 * Builds an unstarted blocking socket connector for one host address on the configured HTTP
	 * port.
	 */
	Connector createHttpConnector(String host, Options options)
	{
		org.eclipse.jetty.server.bio.SocketConnector connector = new org.eclipse.jetty.server.bio.SocketConnector();
		connector.setReuseAddress(true);
		connector.setHost(host);
		connector.setPort(options.getHttpPort());
        // Doubles whatever default header limit the connector has, so larger request headers are
        // accepted.
        connector.setRequestHeaderSize(2 * connector.getRequestHeaderSize());
        // The option is in seconds and Jetty wants milliseconds; for example, 60 becomes 60,000.
        connector.setMaxIdleTime(1000 * options.getStreamRequestMaxIdleTimeSec());
		connector.setServer(this);
		return connector;
	}

	/**
	 * Same as the HTTP connector but on the HTTPS port, using the shared SSL context factory;
	 * unlike the HTTP connector, no idle time is set here.
	 */
	Connector createHttpsConnector(String host, org.eclipse.jetty.util.ssl.SslContextFactory sslContextFactory, Options options)
	{
		org.eclipse.jetty.server.ssl.SslSocketConnector sslConnector = new org.eclipse.jetty.server.ssl.SslSocketConnector(sslContextFactory);
		sslConnector.setReuseAddress(true);
		sslConnector.setHost(host);
		sslConnector.setPort(options.getHttpsPort());
        sslConnector.setRequestHeaderSize(2 * sslConnector.getRequestHeaderSize());
		sslConnector.setServer(this);
		return sslConnector;
	}

	/**
	 * Starts the connector before adding it to the server, so a connector that fails to bind is
	 * never registered. On failure it logs and returns false instead of throwing, letting the
	 * caller try the remaining addresses.
	 */
	private boolean startConnector(Connector connector)
	{
		try {
			connector.start();
			logger.info(String.format(Locale.US, "started Jetty connector on %s:%d", connector.getHost(), connector.getPort()));
			addConnector(connector);
		} catch (Exception e) {
			String msg = String.format(Locale.US, "could not start Jetty connector on %s:%d: %s", connector.getHost(), connector.getPort(), e);
			logger.warning(msg);
			return false;
		}

		return true;
	}

	/**
	 * One login service holding a single account, shared by every secured context; configureLogin
	 * replaces that account at runtime.
	 */
	private org.eclipse.jetty.security.HashLoginService _loginService;
	/**
	 * Wraps only the stream context, so the access log sees nothing but requests under the stream
	 * prefix.
	 */
	protected final org.eclipse.jetty.server.handler.RequestLogHandler requestLog;

	/**
	 * Builds every context but opens no connector; the sockets only start listening in
	 * startServer.
	 */
	public BubbleHttpServer(final Options options, org.fourthline.cling.bridge.BridgeUpnpService bridge, UpnpContext upnpContext, EventBroadcastServlet eventBroadcastServlet) {

		System.setProperty("org.mortbay.jetty.NO_PROGRESS_INFO", "10000");
		System.setProperty("org.mortbay.jetty.NO_PROGRESS_CLOSE", "20000");

		// Sends Jetty's own logging to the Android log adapter on that runtime, and to
		// java.util.logging everywhere else.
		if (ModelUtil.ANDROID_RUNTIME) {
			System.setProperty("org.eclipse.jetty.util.log.class", JettyAndroidLog.class.getName());
			org.eclipse.jetty.util.log.Log.setLog(new JettyAndroidLog());
		} else {
			org.eclipse.jetty.util.log.Log.setLog(new org.eclipse.jetty.util.log.JavaUtilLog());
		}

     	this.bridge = bridge;

        // Handed to each proxy servlet built below.
        com.evvera.common.SystemSleepManager systemSleepManager = Main.getInstance().getSystemSleepManager();

		logger.info(String.format(Locale.ROOT, "stream request idle time: %d seconds", options.getStreamRequestMaxIdleTimeSec()));
		FilterHolder remoteAccessFilterHolder = new FilterHolder(RemoteAccessFilter.class);
		FilterHolder foobar2000FilterHolder = new FilterHolder(new Foobar2000Servlet("foobar2000"));

		// The realm name is "User", and configureLogin fills it with the single account before any
		// context is created.
		_loginService = new org.eclipse.jetty.security.HashLoginService("User");
		configureLogin(options.getLogin(), options.getObfuscatedPassword());

		/* web context path */

		ServletContextHandler context;
		// Web UI context: it keeps sessions and uses digest authentication on every path. Local
		// callers are exempt from the check (see RemoteIpSecurityHandler).
		context = new SecuredContextHandler(ServletContextHandler.SESSIONS, new org.eclipse.jetty.security.authentication.DigestAuthenticator(), _loginService, "/*");
		context.setContextPath(options.makeContextPath("/"));
		String warPath = "war";

		// Static files come from the first source that exists: a local "war" directory, then the
		// application archive opened as a jar: URL, then a remote versioned path. For example,
		// with no war directory and the jar present, the base becomes jar:file:<jar path>!/.
		if (new File(warPath).exists())
			context.setResourceBase(warPath);
		else {
			File appFile;
                if (NetUtils.isAndroid) {
                    appFile = new File(options.getBinDirFile(), "BubbleUPnPServer.apk");
                } else {
                    appFile = new File("BubbleUPnPServer.jar");
                }

			if (appFile.exists()) {
				String warUrl = String.format("jar:file:%s!/", appFile.getPath());
				try {
					context.setBaseResource(org.eclipse.jetty.util.resource.Resource.newResource(warUrl, false));
                } catch (Exception e) {
                    // Only the URL is kept in the exception; the original cause is not attached.
                    throw new IllegalArgumentException(warUrl);
                }
			} else {
				context.setResourceBase(String.format("%s/webapp/%s", "https://apps.example/server/core", Constants.APP_VERSION));
            }
            logger.info("webapp: " + context.getResourceBase());
        }

		// These context-level parameters repeat what the static servlet holder is given below.
		context.setInitParameter("gzip", "true");
        context.setInitParameter("dirAllowed", "false");

		ServletHolder staticHolder = new ServletHolder(new DefaultServlet());
		staticHolder.setInitParameter("dirAllowed", "false");
		staticHolder.setInitParameter("gzip", "true");
		// Mapped at "/", so the DefaultServlet serves every path that no more specific servlet
		// claims.
		context.addServlet(staticHolder, "/");

        context.addServlet(new ServletHolder(new CalculatedFieldRequestFactoryServlet()), "/gwtRequest");
        context.addServlet(new ServletHolder(new com.evvera.bubbleupnpserver.server.servlets.ApiAvailabilityServlet()), "/getapiavailability");
        context.addServlet(new ServletHolder(eventBroadcastServlet), "/sse");
        context.addServlet(new ServletHolder(new XmlRpcServlet()), "/xmlrpc");

        context.getMimeTypes().addMimeMapping("m3u8", "application/x-mpegURL");
        context.getMimeTypes().addMimeMapping("ts", "video/MP2T");
        
		FilterHolder webappFilterHolder = new FilterHolder(WebappFilter.class);

		// The remote access filter runs on every direct request. The webapp filter only runs on
		// the root and index page, so it cannot affect API or static asset requests.
		context.addFilter(remoteAccessFilterHolder, "/*", EnumSet.of(javax.servlet.DispatcherType.REQUEST));
		context.addFilter(webappFilterHolder, "/", EnumSet.of(javax.servlet.DispatcherType.REQUEST));
		context.addFilter(webappFilterHolder, "/index.html", EnumSet.of(javax.servlet.DispatcherType.REQUEST));

		// Stores the options under the bridge configuration attribute in this context's servlet
		// context.
		context.getServletContext().setAttribute(org.fourthline.cling.bridge.Constants.ATTR_CONFIGURATION, options);

		context.addServlet(new ServletHolder(new ExtractStreamUrlServlet(upnpContext)), "/extractstreamurl");

		// Redirects the bare device description URL to the copy served by the SuperMediaServer
		// context. Both paths go through makeContextPath, so the redirect keeps any configured
		// prefix.
		org.eclipse.jetty.rewrite.handler.RewriteHandler descriptionHandler = new org.eclipse.jetty.rewrite.handler.RewriteHandler();
		org.eclipse.jetty.rewrite.handler.RedirectPatternRule descriptionHandlerConfig = new org.eclipse.jetty.rewrite.handler.RedirectPatternRule();
        descriptionHandlerConfig.setPattern(options.makeContextPath("/DeviceDescription.xml"));
        descriptionHandlerConfig.setLocation(options.makeContextPath("/SuperMediaServer/DeviceDescription.xml"));
        descriptionHandler.addRule(descriptionHandlerConfig);

        /* MediaServer device description context */

		ServletContextHandler superMediaServerContext;
		// Device description context using basic authentication; the description is served through
		// a proxy servlet that draws its HTTP client from the shared initializer.
		superMediaServerContext = new SecuredContextHandler(ServletContextHandler.SESSIONS, new org.eclipse.jetty.security.authentication.BasicAuthenticator(), _loginService, "/*");
		superMediaServerContext.setContextPath(options.makeContextPath("/SuperMediaServer"));
		superMediaServerContext.addFilter(remoteAccessFilterHolder, "/*", EnumSet.of(javax.servlet.DispatcherType.REQUEST));
        // The same filter holder instances are reused across several contexts. One FilterHolder is
        // therefore added to more than one handler.
        superMediaServerContext.addFilter(foobar2000FilterHolder, "/*", EnumSet.of(javax.servlet.DispatcherType.REQUEST));

		SuperMediaServerProxyServlet superMediaServerProxyServlet = new SuperMediaServerProxyServlet(options.getWebContextPath(), systemSleepManager, proxyHttpClientPool);
		superMediaServerContext.addServlet(new ServletHolder(superMediaServerProxyServlet), "/DeviceDescription.xml");

		/* MediaServer context */

		ServletContextHandler deviceContext;
		deviceContext = new SecuredContextHandler(ServletContextHandler.SESSIONS, new org.eclipse.jetty.security.authentication.BasicAuthenticator(), _loginService, "/*");
		deviceContext.setContextPath(options.makeContextPath("/dev"));
		deviceContext.addFilter(remoteAccessFilterHolder, "/*", EnumSet.of(javax.servlet.DispatcherType.REQUEST));
        deviceContext.addFilter(foobar2000FilterHolder, "/*", EnumSet.of(javax.servlet.DispatcherType.REQUEST));

        // Gzip here compresses proxied device responses; the description-only context above has no
        // such filter.
        deviceContext.addFilter(new FilterHolder(new org.eclipse.jetty.servlets.GzipFilter()), "/*", EnumSet.of(javax.servlet.DispatcherType.REQUEST));

        // A second proxy servlet instance is created for this context. The two instances share
        // only the lazily built HTTP client.
        superMediaServerProxyServlet = new SuperMediaServerProxyServlet(options.getWebContextPath(), systemSleepManager, proxyHttpClientPool);
        deviceContext.addServlet(new ServletHolder(superMediaServerProxyServlet), "/*");

		/* Bridge context */

		ServletContextHandler bridgeContext;
		// Bridge REST context using digest authentication. The bridge is stored both as a servlet
		// context attribute and as a handler attribute, so either lookup style finds it.
		bridgeContext = new SecuredContextHandler(ServletContextHandler.SECURITY, new org.eclipse.jetty.security.authentication.DigestAuthenticator(), _loginService, "/*");
		bridgeContext.setContextPath(options.makeContextPath("/res"));
		bridgeContext.addFilter(remoteAccessFilterHolder, "/*", EnumSet.of(javax.servlet.DispatcherType.REQUEST));

		bridgeContext.getServletContext().setAttribute(org.fourthline.cling.bridge.Constants.ATTR_UPNP_SERVICE, bridge);
		bridgeContext.setAttribute(org.fourthline.cling.bridge.Constants.ATTR_UPNP_SERVICE, bridge);
		// Register resources with Resteasy servlet

		org.jboss.resteasy.client.ClientRequest.setDefaultExecutorClass(org.jboss.resteasy.client.core.executors.URLConnectionClientExecutor.class.getName());
		ServletHolder servletHolder = new ServletHolder(new org.jboss.resteasy.plugins.server.servlet.HttpServletDispatcher());
		// Init order 1 makes Jetty create the dispatcher and register the resources when the
		// context starts, not on the first request.
		servletHolder.setInitOrder(1);
		// RestEasy reads this as a comma-separated list of resource class names to instantiate.
		servletHolder.setInitParameter("resteasy.resources",
				ConnectionTestResource.class.getName() + "," +
					ActionResource.class.getName() + "," +
					LinkResource.class.getName() + "," +
					ProxyResource.class.getName()
				);
		bridgeContext.addServlet(servletHolder, "/*");

		// Both filters are mapped to every path and receive each request before the RestEasy
		// dispatcher.
		bridgeContext.addFilter(new FilterHolder(new GatewayFilter()), "/*", EnumSet.of(javax.servlet.DispatcherType.REQUEST));
		bridgeContext.addFilter(new FilterHolder(new org.eclipse.jetty.servlets.GzipFilter()), "/*", EnumSet.of(javax.servlet.DispatcherType.REQUEST));

		/* Stream context */
		ServletContextHandler streamContext;
		// Stream context. The image cache and transcoding servlets are only mounted when a web
		// file cache directory exists and ImageCacheServlet reports support.
		streamContext = new ServletContextHandler(ServletContextHandler.NO_SECURITY & ServletContextHandler.NO_SESSIONS);
		streamContext.setContextPath(options.makeContextPath("/stream"));

		if (options.getEnableStreamProxyRequestLog())
			streamContext.addFilter(RequestLogFilter.class, "/*", EnumSet.of(javax.servlet.DispatcherType.REQUEST));

        File webFileCacheDir = Main.getInstance().getWebFileCacheDir();
        if (webFileCacheDir == null) {
            logger.warning("no file cache directory - image transcoding disabled");
        } else if (ImageCacheServlet.isSupported()) {
			streamContext.setResourceBase(Main.getInstance().getUserAppDir().getAbsolutePath());

            if (!NetUtils.isAndroid)
                streamContext.addEventListener(new ImageTranscodeListener());

			ServletHolder cacheServletHolder = new ServletHolder(new DefaultServlet());
			cacheServletHolder.setInitParameter("dirAllowed", "false");
			cacheServletHolder.setInitParameter("gzip", "false");
			streamContext.addServlet(cacheServletHolder, "/cache/*");
			streamContext.addServlet(new ServletHolder(new ImageCacheServlet(upnpContext, webFileCacheDir)), "/imagetrans/*");
		} else {
        	logger.warning("image transcoding disabled (unsupported)");
		}

		// The catch-all stream proxy gets the shared HTTP client initializer; its timeout
		// parameter is the idle limit converted to milliseconds.
		StreamProxyServlet proxyServlet = new StreamProxyServlet(options.getWebContextPath(), upnpContext, systemSleepManager, proxyHttpClientPool);

		ServletHolder servletProxyHolder = new ServletHolder(proxyServlet);
		servletProxyHolder.setInitParameter("timeout", String.valueOf(1000*options.getStreamRequestMaxIdleTimeSec()));
		servletProxyHolder.setInitOrder(1);
		streamContext.addServlet(servletProxyHolder, "/*");

		/* Chromecast streaming */
        ServletContextHandler chromecastContext;
        chromecastContext = new ServletContextHandler(ServletContextHandler.NO_SECURITY & ServletContextHandler.NO_SESSIONS);
        chromecastContext.setContextPath(options.makeContextPath("/chromecast"));

        if (options.getEnableStreamProxyRequestLog())
            chromecastContext.addFilter(RequestLogFilter.class, "/*", EnumSet.of(javax.servlet.DispatcherType.REQUEST));


        // Transcode context: one servlet at /transcode, created at startup, with the optional
        // request log filter.
        ChromecastTranscodeServlet chromecastTranscodeServlet = new ChromecastTranscodeServlet(upnpContext);

        ServletHolder chromecastTranscodeServletHolder = new ServletHolder(chromecastTranscodeServlet);
        chromecastTranscodeServletHolder.setInitOrder(1);
        chromecastContext.addServlet(chromecastTranscodeServletHolder, "/transcode");

		// Shares the root prefix with the web context but only claims the three ffmpeg-backed
		// paths below.
		ServletContextHandler subtitleExtractContext;
        subtitleExtractContext = new ServletContextHandler(ServletContextHandler.NO_SECURITY & ServletContextHandler.NO_SESSIONS);
		subtitleExtractContext.setContextPath(options.makeContextPath("/"));

        subtitleExtractContext.addServlet(new ServletHolder(new ExtractSubtitleServlet(upnpContext)), "/extractsub");
        subtitleExtractContext.addServlet(new ServletHolder(new ExtractAllSubtitlesServlet(upnpContext)), "/extractallsubs");
        subtitleExtractContext.addServlet(new ServletHolder(new FFProbeServlet(upnpContext)), "/ffprobe");

		if (options.getEnableStreamProxyRequestLog())
			subtitleExtractContext.addFilter(RequestLogFilter.class, "/*", EnumSet.of(javax.servlet.DispatcherType.REQUEST));

		// Wrapping the stream context makes every stream request pass through this handler. That
		// is why setAccessLogEnabled can swap the log later without touching the context.
		requestLog = new org.eclipse.jetty.server.handler.RequestLogHandler();
		requestLog.setHandler(streamContext);
		setAccessLogEnabled(options.getEnableAccessLog());

		ServletContextHandler externalProxyContext;
		externalProxyContext = new ServletContextHandler(ServletContextHandler.SECURITY & ServletContextHandler.NO_SESSIONS);
		externalProxyContext.setContextPath(options.makeContextPath("/proxy"));
        // External proxy: it buffers into the proxy temp directory, uses the shared HTTP client,
        // and gets the same idle timeout in milliseconds as the stream proxy.
        ExternalProxyServlet externalProxyServlet = new ExternalProxyServlet(options.getWebContextPath(), upnpContext, systemSleepManager, proxyHttpClientPool);
        externalProxyServlet.setTempDir(Main.getInstance().getProxyTempDir());
        externalProxyServlet.setDisableTidalQobuzFullBuffering(options.getDisableQobuzTidalFullBuffering());
		ServletHolder externalProxyHolder = new ServletHolder(externalProxyServlet);
		externalProxyHolder.setInitParameter("timeout", String.valueOf(1000*options.getStreamRequestMaxIdleTimeSec()));
        externalProxyHolder.setInitOrder(1);
		externalProxyContext.addServlet(externalProxyHolder, "/*");

		if (options.getEnableStreamProxyRequestLog()) {
			externalProxyContext.addFilter(RequestLogFilter.class, "/*", EnumSet.of(javax.servlet.DispatcherType.REQUEST));
		}

		ServletContextHandler ffmpegPcmDecodeContext;
		ffmpegPcmDecodeContext = new ServletContextHandler(ServletContextHandler.SECURITY & ServletContextHandler.NO_SESSIONS);
		ffmpegPcmDecodeContext.setContextPath(options.makeContextPath("/ffmpegpcmdecode"));

		FfmpegPCMDecodeServlet ffmpegPCMDecodeServlet = new FfmpegPCMDecodeServlet();

		ServletHolder ffmpegPcmDecodeServletHolder = new ServletHolder(ffmpegPCMDecodeServlet);
		ffmpegPcmDecodeServletHolder.setInitOrder(1);

		ffmpegPcmDecodeContext.addServlet(ffmpegPcmDecodeServletHolder, "/*");

		if (options.getEnableStreamProxyRequestLog()) {
			ffmpegPcmDecodeContext.addFilter(RequestLogFilter.class, "/*", EnumSet.of(javax.servlet.DispatcherType.REQUEST));
		}

        // A HandlerCollection offers each request to its handlers in insertion order, and each
        // context ignores paths outside its prefix. The redirect rule comes first and the root web
        // context last, after the more specific prefixes.
        org.eclipse.jetty.server.handler.HandlerCollection contextHandlers = new org.eclipse.jetty.server.handler.HandlerCollection();

        contextHandlers.addHandler(descriptionHandler);
        contextHandlers.addHandler(superMediaServerContext);
        contextHandlers.addHandler(deviceContext);
        contextHandlers.addHandler(bridgeContext);
        contextHandlers.addHandler(chromecastContext);
        contextHandlers.addHandler(ffmpegPcmDecodeContext);
        contextHandlers.addHandler(subtitleExtractContext);
        // Added in place of the stream context itself, because the log handler already wraps it.
        contextHandlers.addHandler(requestLog);

        contextHandlers.addHandler(externalProxyContext);
        contextHandlers.addHandler(context);
        setHandler(contextHandlers);

		// On stop, Jetty waits up to 5000 ms for in-flight requests before closing.
		setGracefulShutdown(5000);
	}

    /**
     * Builds an in-memory key store from PEM files. Each chain file must hold an X.509 certificate
     * as its first PEM object. The key file may hold either a key pair or a bare PKCS#8 private
     * key, and any other object type throws.
     */
    private static KeyStore loadKeyStore(
            final List<String> certificateChainFiles,
            final String privateKeyFile,
            final String password) throws Exception {
        final List<Certificate> chain = new ArrayList<>();

        // Both converters name the Bouncy Castle provider "BC", which must already be registered
        // with the JCA.
        final org.bouncycastle.cert.jcajce.JcaX509CertificateConverter x509Factory = new org.bouncycastle.cert.jcajce.JcaX509CertificateConverter().setProvider("BC");
        final org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter privateKeyFactory = new org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter().setProvider("BC");

        for (final String certificateChainFile : certificateChainFiles) {
            // Names are trimmed because the caller splits a comma list; for example, "a.pem,
            // b.pem" yields "a.pem" and "b.pem".
            final String filename = certificateChainFile.trim();
            org.bouncycastle.openssl.PEMParser pemFile = null;
            try {
                pemFile = new org.bouncycastle.openssl.PEMParser(new InputStreamReader(new ByteArrayInputStream(Files.readAllBytes(Paths.get(filename)))));
                // Only the first object in each file is read, and the cast fails if that object is
                // not a certificate.
                final org.bouncycastle.cert.X509CertificateHolder pemObject = (org.bouncycastle.cert.X509CertificateHolder) pemFile.readObject();
                final X509Certificate certificate = x509Factory.getCertificate(pemObject);
                chain.add(certificate);
                logger.info(String.format("loaded certificate: %s", filename));
            } finally {
                // The parser is closed even when reading or conversion throws, and the exception
                // still reaches the caller.
                IOUtils.closeQuietly(pemFile);
            }
        }

        org.bouncycastle.openssl.PEMParser pemFile = null;
        final PrivateKey privateKey;
	    String filename = privateKeyFile.trim();
        try {
            pemFile = new org.bouncycastle.openssl.PEMParser(new InputStreamReader(new ByteArrayInputStream(Files.readAllBytes(Paths.get(filename)))));
            final Object pemObject = pemFile.readObject();
            final org.bouncycastle.asn1.pkcs.PrivateKeyInfo keyInfo;
            if (pemObject instanceof org.bouncycastle.openssl.PEMKeyPair) {
                keyInfo = ((org.bouncycastle.openssl.PEMKeyPair)pemObject).getPrivateKeyInfo();
            } else if (pemObject instanceof org.bouncycastle.asn1.pkcs.PrivateKeyInfo) {
                keyInfo = (org.bouncycastle.asn1.pkcs.PrivateKeyInfo)pemObject;
            } else {
                throw new Exception("Unmanaged private key class: " + pemObject.getClass().getName());
            }
            if (keyInfo == null) {
                throw new Exception("No private key found in key pair");
            }
            privateKey = privateKeyFactory.getPrivateKey(keyInfo);
            logger.info(String.format("loaded private key: %s", filename));
        } finally {
            IOUtils.closeQuietly(pemFile);
        }

        KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with null input creates an empty key store of the platform default type, ready
        // for entries.
        keystore.load(null, null);
        {
            // The first certificate in the list order is stored alone as a trusted entry, so the
            // leaf certificate must be listed first.
            final Certificate[] certificates = { chain.get(0) };
            keystore.setCertificateEntry("certificate", certificates[0]);
        }
        {
            // The key entry carries the whole chain in file order, protected by the same password
            // later given to the SSL context factory.
            final Certificate[] certificates = new Certificate[chain.size()];
            chain.toArray(certificates);
            keystore.setKeyEntry("private-key", privateKey, password.toCharArray(), certificates);
        }
        return keystore;
	}

	/**
	 * Sets up TLS, starts the server, then adds connectors. A TLS failure only disables HTTPS and
	 * records sslError. A connector that cannot bind is skipped without stopping the other
	 * addresses.
	 */
	public void startServer() throws IOException, IllegalAccessException, InstantiationException, InterruptedException, InvalidAlgorithmParameterException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CRLException, CertificateException, javax.servlet.ServletException, Exception  {
		Options options = Main.getInstance().getOptions();
		org.eclipse.jetty.util.ssl.SslContextFactory sslContextFactory = null;
		try {
			// The same decoded password protects both a loaded PEM key store and the default one.
			String keyStorePassword = PasswordDecoder.decode(KeyStoreUtils.PASSWORD);
            KeyStore pks = null;
            // A chain list without a key file is rejected; without a chain list, the default key
            // store from KeyStoreUtils is used.
            if (options.getTLSCertficateChainFiles() != null) {
                if (options.getTLSCertificateKeyFile() == null) {
                    throw new Exception("TLSCertficateChainFiles is set but not TLSCertficateKeyFile");
                }
                pks = loadKeyStore(Arrays.asList(options.getTLSCertficateChainFiles().split(",")), options.getTLSCertificateKeyFile(), keyStorePassword);
            } else {
                pks = KeyStoreUtils.getDefaultKeyStore();
            }
            sslContextFactory = new org.eclipse.jetty.util.ssl.SslContextFactory(keyStorePassword);
            sslContextFactory.setKeyStore(pks);
            sslContextFactory.setKeyStorePassword(keyStorePassword);
		} catch (Exception e) {
			// Any failure in this block leaves the factory null, which skips every HTTPS connector
			// below.
			sslContextFactory = null;
			logger.warning("cannot create SslContextFactory: " + e);
            e.printStackTrace();
            sslError = e.toString();
		}

		// The server and all contexts start before any connector exists; each connector is then
		// started and added one at a time.
		start();

		// always add localhost address to connectors
		List<InetAddress> addresses = new ArrayList<InetAddress>(Arrays.asList(bridge.getRouter().getNetworkAddressFactory().getBindAddressArray()));
		// Added after the router's bind addresses, so the loopback connector is last in the list
		// and route lookups that scan in order reach it last.
		addresses.add(Inet4Address.getByName("127.0.0.1"));

		for (InetAddress address : addresses) {
			Connector c = createHttpConnector(address.getHostAddress(), options);
			if (startConnector(c)) {
				// Only HTTP connectors that actually started are kept for route lookups.
				connectors.add(c);
			}

			if (sslContextFactory != null) {
				startConnector(createHttpsConnector(address.getHostAddress(), sslContextFactory, options));
			}
		}	
	}

	/**
	 * Used to read the router's bind addresses when connectors are opened and when routes are
	 * looked up, and shut down on stop.
	 */
	protected final org.fourthline.cling.bridge.BridgeUpnpService bridge;

	/**
	 * Jetty stops first, so no request is still using the bridge when it shuts down.
	 */
	@Override
	protected void doStop() throws Exception {
		super.doStop();
		bridge.shutdown();
	}

	/**
	 * Replaces the single account in place. The service is stopped first if running, the user map
	 * is cleared, the one user is added with role "User", and the service is restarted. Start and
	 * stop failures are logged, not thrown.
	 */
	public void configureLogin(String login, String password) {
		if (_loginService.isRunning()) {
			try {
				_loginService.stop();
			} catch (Exception e) {
                logger.severe("cannot stop logging service: " + e);
			}
		}
		// Clearing the map first keeps only one account; a previous login name is removed, not
		// left valid.
		_loginService.setUsers(new HashMap());
		_loginService.putUser(login, new org.eclipse.jetty.util.security.Password(password), new String[] {"User"});
		if (_loginService.isStopped()) {
			try {
				_loginService.start();
			} catch (Exception e) {
				logger.severe("cannot start logging service: " + e);
			}
		}
	}

	/**
	 * Can be called at runtime: it swaps the request log inside the handler that wraps the stream
	 * context. When disabled it installs a no-op log, not null.
	 */
	public void setAccessLogEnabled(boolean enabled) {
		if (enabled) {
            logger.info(	"media access log is enabled");
			requestLog.setRequestLog(createAccessLog());
		}
		else  {
            logger.info("media access log is disabled");
			requestLog.setRequestLog(new NoRequestLog());
		}
	}

	// Jetty's RequestLogHandler can't stop without a request log
	static class NoRequestLog extends org.eclipse.jetty.util.component.AbstractLifeCycle implements RequestLog {
		public void log(Request request, Response response) {
		}
	}

    /**
     * NCSA log in extended format, appended to access_log.txt in the user app directory. Only
     * requests whose URI starts with /stream/audio or /stream/video are written; all others are
     * dropped.
     */
    private RequestLog createAccessLog() {
		NCSARequestLog serverAccessLog = new NCSARequestLog() {
			@Override
			public void log(Request request, Response response) {
				if (request.getRequestURI().startsWith("/stream/audio") || request.getRequestURI().startsWith("/stream/video"))
					super.log(request, response);
			}
		};
		serverAccessLog.setExtended(true);
		serverAccessLog.setAppend(true);

		serverAccessLog.setFilename(new File(Main.getInstance().getUserAppDir(), "access_log.txt").getAbsolutePath());

		return serverAccessLog;
	}

	/**
	 * Returns the host of the connector that can reach the device, or null when none is found.
	 */
	public String findRoutableHost(org.jupnp.model.meta.Device device) {
		Connector connector = findRoutableConnectorForDevice(device);
		if (connector == null)
			return null;
		return connector.getHost();
	}

	/**
	 * Finds the device's IP address, then delegates to the address lookup. Local devices must map
	 * to a cast renderer held by the bridge. Remote devices use the host of their descriptor URL.
	 * Any other device type, or a missing host, gives null.
	 */
	public Connector findRoutableConnectorForDevice(org.jupnp.model.meta.Device device) {

		String renderIpAddress = null;

		if (device instanceof org.jupnp.model.meta.LocalDevice) {
			GoogleCastMediaRenderer renderer = Main.getInstance().getBridge().getRenderer(device);
			if (renderer == null) {
                logger.warning("findRoutableConnector: local devices not supported");
				return null;
			}
			renderIpAddress = renderer.getIpAddress();
		} else {
			String deviceName = device.getDetails().getFriendlyName();
			if (!(device instanceof RemoteDevice)) {
                logger.warning(String.format("findRoutableConnector: not a remote device: %s", deviceName));
				return null;
			}
			org.jupnp.model.meta.RemoteDeviceIdentity identity = ((RemoteDevice)device).getIdentity();

			URL url = identity.getDescriptorURL();
			if (url == null || StringUtils.isEmpty(url.getHost())) {
				logger.warning(String.format("findRoutableConnector: cannot get renderer ip address: %s", deviceName));
				return null;
			}
			renderIpAddress = url.getHost();
		}

        Connector connectorForHost = findRoutableConnectorForAddress(renderIpAddress);
        if (connectorForHost == null) {
            logger.warning(String.format("findRoutableConnector: cannot find connector for ip address: %s", renderIpAddress));
            return null;
		}

		return connectorForHost;
	}

    public Connector findRoutableConnectorForAddress(String host) {
        com.evvera.upnp.transport.UpnpRouter router = bridge.getRouter();
        if (router == null) {
            logger.warning("findRoutableConnector: no router");
            return null;
        }

        // Only this factory type offers the subnet lookup used below.
        if (!(router.getNetworkAddressFactory() instanceof com.evvera.upnp.transport.UpnpNetworkAddressFactory)) {
            logger.warning("findRoutableConnector: network address factory not compatible");
            return null;
        }

        InetAddress bindAddress = null;

        if (host != null) {
            com.evvera.upnp.transport.UpnpNetworkAddressFactory networkAddressFactory = router.getNetworkAddressFactory();
            byte[] address;
            try {
                address = NetUtils.parseIpv4Address(host);
            } catch (Exception ex) {
                logger.warning(String.format("findRoutableConnector: not an ipv4 numeric ip address: %s: %s", host, ex));

                // not a numeric IPv4 address: resolve it by name
                try {
                    address = InetAddress.getByName(host).getAddress();
                } catch (UnknownHostException e) {
                    logger.warning(String.format("findRoutableConnector: failed to get address by name: %s: %s", host, e));
                    return null;
                }
            }
            bindAddress = networkAddressFactory.getBindAddressInSubnetOf(address);
        }
        // A null host, or no matching bind address, falls back to the first connector that is not
        // loopback. That result may itself be null when only the loopback connector started.
        if (bindAddress == null) {
            logger.warning(String.format("findRoutableConnector: cannot get bind address for host: %s. Fallback to first non localhost connector", host));
            return findFirstNonLocalhostConnector(connectors);
        }

        // Matching compares host strings exactly, so the bind address text must equal the host the
        // connector was created with.
        Connector connectorForBindAddress = findConnectorByHost(connectors, bindAddress.getHostAddress());

        if (connectorForBindAddress == null) {
            logger.warning(String.format("findRoutableConnector: cannot find connector for bindAddress: %s", bindAddress));
            return null;
        }

        return connectorForBindAddress;
    }

	/**
	 * Linear scan that returns the first connector whose host equals the given string exactly, or
	 * null.
	 */
	private Connector findConnectorByHost(List<Connector> connectors, String host) {
		if (connectors != null) {
			for (Connector c : connectors) {
				if (c.getHost().equals(host))
					return c;
			}
		}
		return null;
	}

	private Connector findFirstNonLocalhostConnector(List<Connector> connectors) {
		if (connectors != null) {
			for (Connector c : connectors) {
				if (!"127.0.0.1".equals(c.getHost()))
					return c;
			}
		}
		return null;
	}
}
