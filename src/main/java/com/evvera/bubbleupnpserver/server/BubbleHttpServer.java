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
import java.util.Locale;
import java.util.logging.Logger;

import org.apache.commons.b.e_2;
import org.apache.commons.c.g_2;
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
import org.fourthline.cling.c.d.l;
import org.fourthline.cling.c.f_2;

/**
 * Combination of a Jetty HTTP server and UPnP bridge
 */
public class BubbleHttpServer extends Server {

	private static Logger logger = Logger.getLogger(BubbleHttpServer.class.getName());

	static class CalculatedFieldSkippingServer extends ServiceLayerDecorator {

		@Override
		public void setProperty(Object domainObject, String propertyName, Class<?> propertyType, Object newPropertyValue) {
			if (getGetter(domainObject.getClass(), propertyName).isAnnotationPresent(CalculatedField.class))
				return;
			super.setProperty(domainObject, propertyName, propertyType, newPropertyValue);
		}
	}

	static class CalculatedFieldRequestFactoryServlet extends com.evvera.bubbleupnpserver.server.RequestFactoryServlet {
		public CalculatedFieldRequestFactoryServlet()
		{
			super(new com.google.web.bindery.requestfactory.server.DefaultExceptionHandler(), new CalculatedFieldSkippingServer());
		}
	}

	static class RemoteIpSecurityHandler extends org.eclipse.jetty.f.d_2 {
		public RemoteIpSecurityHandler(org.eclipse.jetty.f.a_2 authenticator, org.eclipse.jetty.f.j loginService, String pathInContext)  {
			a(authenticator);
			a(loginService);
			org.eclipse.jetty.h.d.c_2 constraint = new org.eclipse.jetty.h.d.c_2("Secure", "User");
			constraint.a(true);
			org.eclipse.jetty.f.c_2 cm = new org.eclipse.jetty.f.c_2();
			cm.a(constraint);
			cm.a(pathInContext);
			a(Collections.singletonList(cm));
			a(false);
		}

		@Override
		protected boolean a(Request baseRequest)
		{
			if (e() instanceof  org.eclipse.jetty.f.a.a_2)
				return true;

			// security is only checked for requests coming from a remote IP address
			boolean remoteAddrAllowed = false;
			if (Main.getInstance().getOptions().isRemoteIPAddress(baseRequest.k()))
				remoteAddrAllowed = super.a(baseRequest);
			return remoteAddrAllowed;
		}

	}

	static class SecuredContextHandler extends ServletContextHandler {
		org.eclipse.jetty.f.a_2 _authenticator;
		org.eclipse.jetty.f.j _loginService;
		String _pathSpec;

		public SecuredContextHandler(int options, org.eclipse.jetty.f.a_2 authenticator, org.eclipse.jetty.f.j loginService, String pathSpec) {
			super(options | ServletContextHandler.SECURITY);

			_authenticator = authenticator;
			_loginService = loginService;
			_pathSpec = Main.getInstance().getOptions().getWebContextPath();
			if (!_pathSpec.endsWith("/"))
				_pathSpec += "/";
			_pathSpec += "*";
		}
		
		@Override
		protected org.eclipse.jetty.f.p newSecurityHandler() {
			try {
				return new RemoteIpSecurityHandler(_authenticator, _loginService, _pathSpec);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}

	private final org.apache.commons.c.b.b_2<org.eclipse.jetty.a.g> proxyHttpClientPool = new org.apache.commons.c.b.b_2<org.eclipse.jetty.a.g>() {
		protected org.eclipse.jetty.a.g createHttpClient() throws org.apache.commons.c.b.d_2 {
			org.eclipse.jetty.a.g httpClient = new org.eclipse.jetty.a.g();
			httpClient.a(0);
            httpClient.a(new org.eclipse.jetty.h.g.a_2(new ThreadUtils.NamedThreadFactory(ThreadUtils.makeThreadName("Proxy-HttpClient"))));
			// 12 hours
			httpClient.a(12 * 60 * 60 * 1000L);
			try {
				httpClient.start();
			} catch (Exception e) {
				logger.warning("failed to create Jetty Proxy HttpClient: " + e);
				throw new org.apache.commons.c.b.d_2(e);
			}
			logger.info("started Jetty Proxy HttpClient");
			return httpClient;
		}

		@Override
		protected org.eclipse.jetty.a.g initialize() throws org.apache.commons.c.b.d_2 { return createHttpClient();	}
	};

    private String sslError;

    public String getSslError() {
        return sslError;
    }

    private List<Connector> connectors = new ArrayList<Connector>();
	Connector createHttpConnector(String host, Options options)
	{
		org.eclipse.jetty.server.a.a_2 connector = new org.eclipse.jetty.server.a.a_2();
		connector.a(true);
		connector.a(host);
		connector.a(options.getHttpPort());
        connector.e(2 * connector.x());
        connector.b(1000 * options.getStreamRequestMaxIdleTimeSec());
		connector.a(this);
		return connector;
	}

	Connector createHttpsConnector(String host, org.eclipse.jetty.h.e.b_2 sslContextFactory, Options options)
	{
		org.eclipse.jetty.server.d.d_2 sslConnector = new org.eclipse.jetty.server.d.d_2(sslContextFactory);
		sslConnector.a(true);
		sslConnector.a(host);
		sslConnector.a(options.getHttpsPort());
        sslConnector.e(2 * sslConnector.x());
		sslConnector.a(this);
		return sslConnector;
	}

	private boolean startConnector(Connector connector)
	{
		try {
			connector.start();
			logger.info(String.format(Locale.US, "started Jetty connector on %s:%d", connector.c(), connector.d()));
			a(connector);
		} catch (Exception e) {
			String msg = String.format(Locale.US, "could not start Jetty connector on %s:%d: %s", connector.c(), connector.d(), e);
			logger.warning(msg);
			return false;
		}

		return true;
	}

	private org.eclipse.jetty.f.h _loginService;
	protected final org.eclipse.jetty.server.b.h requestLog;

	public BubbleHttpServer(final Options options, org.fourthline.cling.bridge.d_2 bridge, UpnpContext upnpContext, EventBroadcastServlet eventBroadcastServlet) {

		System.setProperty("org.mortbay.jetty.NO_PROGRESS_INFO", "10000");
		System.setProperty("org.mortbay.jetty.NO_PROGRESS_CLOSE", "20000");

		if (f_2.a) {
			System.setProperty("org.eclipse.jetty.util.log.class", JettyAndroidLog.class.getName());
			org.eclipse.jetty.h.b.c_2.a(new JettyAndroidLog());
		} else {
			org.eclipse.jetty.h.b.c_2.a(new org.eclipse.jetty.h.b.b_2());
		}

     	this.bridge = bridge;

        com.evvera.common.SystemSleepManager systemSleepManager = Main.getInstance().getSystemSleepManager();

		logger.info(String.format(Locale.ROOT, "stream request idle time: %d seconds", options.getStreamRequestMaxIdleTimeSec()));
		FilterHolder remoteAccessFilterHolder = new FilterHolder(RemoteAccessFilter.class);
		FilterHolder foobar2000FilterHolder = new FilterHolder(new Foobar2000Servlet("foobar2000"));

		_loginService = new org.eclipse.jetty.f.h("User");
		configureLogin(options.getLogin(), options.getObfuscatedPassword());

		/* web context path */

		ServletContextHandler context;
		context = new SecuredContextHandler(ServletContextHandler.SESSIONS, new org.eclipse.jetty.f.a.d_2(), _loginService, "/*");
		context.setContextPath(options.makeContextPath("/"));
		String warPath = "war";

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
					context.setBaseResource(new org.eclipse.jetty.h.c.c_2(new URL(warUrl), false));
                } catch (Exception e) {
                    throw new IllegalArgumentException(warUrl);
                }
			} else {
				context.setResourceBase(String.format("%s/webapp/%s", "https://apps.example/server/core", Constants.APP_VERSION));
            }
            logger.info("webapp: " + context.getResourceBase());
        }

		context.setInitParameter("gzip", "true");
        context.setInitParameter("dirAllowed", "false");

		ServletHolder staticHolder = new ServletHolder(new DefaultServlet());
		staticHolder.a("dirAllowed", "false");
		staticHolder.a("gzip", "true");
		context.addServlet(staticHolder, "/");

        context.addServlet(new ServletHolder(new CalculatedFieldRequestFactoryServlet()), "/gwtRequest");
        context.addServlet(new ServletHolder(new com.evvera.bubbleupnpserver.server.servlets.ApiAvailabilityServlet()), "/getapiavailability");
        context.addServlet(new ServletHolder(eventBroadcastServlet), "/sse");
        context.addServlet(new ServletHolder(new XmlRpcServlet()), "/xmlrpc");

        context.getMimeTypes().a("m3u8", "application/x-mpegURL");
        context.getMimeTypes().a("ts", "video/MP2T");
        
		FilterHolder webappFilterHolder = new FilterHolder(WebappFilter.class);

		context.addFilter(remoteAccessFilterHolder, "/*", 1);
		context.addFilter(webappFilterHolder, "/", 1);
		context.addFilter(webappFilterHolder, "/index.html", 1);

		context.getServletContext().setAttribute(org.fourthline.cling.bridge.g.b, options);

		context.addServlet(new ServletHolder(new ExtractStreamUrlServlet(upnpContext)), "/extractstreamurl");

		org.eclipse.jetty.e.a.c_2 descriptionHandler = new org.eclipse.jetty.e.a.c_2();
		org.eclipse.jetty.e.a.b_2 descriptionHandlerConfig = new org.eclipse.jetty.e.a.b_2();
        descriptionHandlerConfig.a(options.makeContextPath("/DeviceDescription.xml"));
        descriptionHandlerConfig.b(options.makeContextPath("/SuperMediaServer/DeviceDescription.xml"));
        descriptionHandler.a(descriptionHandlerConfig);

        /* MediaServer device description context */

		ServletContextHandler superMediaServerContext;
		superMediaServerContext = new SecuredContextHandler(ServletContextHandler.SESSIONS, new org.eclipse.jetty.f.a.a_2(), _loginService, "/*");
		superMediaServerContext.setContextPath(options.makeContextPath("/SuperMediaServer"));
		superMediaServerContext.addFilter(remoteAccessFilterHolder, "/*", 1);
        superMediaServerContext.addFilter(foobar2000FilterHolder, "/*", 1);

		SuperMediaServerProxyServlet superMediaServerProxyServlet = new SuperMediaServerProxyServlet(options.getWebContextPath(), systemSleepManager, proxyHttpClientPool);
		superMediaServerContext.addServlet(new ServletHolder(superMediaServerProxyServlet), "/DeviceDescription.xml");

		/* MediaServer context */

		ServletContextHandler deviceContext;
		deviceContext = new SecuredContextHandler(ServletContextHandler.SESSIONS, new org.eclipse.jetty.f.a.a_2(), _loginService, "/*");
		deviceContext.setContextPath(options.makeContextPath("/dev"));
		deviceContext.addFilter(remoteAccessFilterHolder, "/*", 1);
        deviceContext.addFilter(foobar2000FilterHolder, "/*", 1);

        deviceContext.addFilter(new FilterHolder(new org.eclipse.jetty.g.a_2()), "/*", 1);

        superMediaServerProxyServlet = new SuperMediaServerProxyServlet(options.getWebContextPath(), systemSleepManager, proxyHttpClientPool);
        deviceContext.addServlet(new ServletHolder(superMediaServerProxyServlet), "/*");

		/* Bridge context */

		ServletContextHandler bridgeContext;
		bridgeContext = new SecuredContextHandler(ServletContextHandler.SECURITY, new org.eclipse.jetty.f.a.d_2(), _loginService, "/*");
		bridgeContext.setContextPath(options.makeContextPath("/res"));
		bridgeContext.addFilter(remoteAccessFilterHolder, "/*", 1);

		bridgeContext.getServletContext().setAttribute(org.fourthline.cling.bridge.g.a, bridge);
		bridgeContext.setAttribute(org.fourthline.cling.bridge.g.a, bridge);
		// Register resources with Resteasy servlet

		org.jboss.resteasy.b.b_2.a(org.jboss.resteasy.b.a.a.a_2.class.getName());
		ServletHolder servletHolder = new ServletHolder(new org.jboss.resteasy.plugins.server.servlet.HttpServletDispatcher());
		servletHolder.a(1);
		servletHolder.a("resteasy.resources",
				ConnectionTestResource.class.getName() + "," +
					ActionResource.class.getName() + "," +
					LinkResource.class.getName() + "," +
					ProxyResource.class.getName()
				);
		bridgeContext.addServlet(servletHolder, "/*");

		bridgeContext.addFilter(new FilterHolder(new GatewayFilter()), "/*", 1);
		bridgeContext.addFilter(new FilterHolder(new org.eclipse.jetty.g.a_2()), "/*", 1);

		/* Stream context */
		ServletContextHandler streamContext;
		streamContext = new ServletContextHandler(ServletContextHandler.NO_SECURITY & ServletContextHandler.NO_SESSIONS);
		streamContext.setContextPath(options.makeContextPath("/stream"));

		if (options.getEnableStreamProxyRequestLog())
			streamContext.addFilter(RequestLogFilter.class, "/*", 1);

        File webFileCacheDir = Main.getInstance().getWebFileCacheDir();
        if (webFileCacheDir == null) {
            logger.warning("no file cache directory - image transcoding disabled");
        } else if (ImageCacheServlet.isAvailable()) {
			streamContext.setResourceBase(Main.getInstance().getUserAppDir().getAbsolutePath());

            if (!NetUtils.isAndroid)
                streamContext.addEventListener(new ImageTranscodeListener());

			ServletHolder cacheServletHolder = new ServletHolder(new DefaultServlet());
			cacheServletHolder.a("dirAllowed", "false");
			cacheServletHolder.a("gzip", "false");
			streamContext.addServlet(cacheServletHolder, "/cache/*");
			streamContext.addServlet(new ServletHolder(new ImageCacheServlet(upnpContext, webFileCacheDir)), "/imagetrans/*");
		} else {
        	logger.warning("image transcoding disabled (unsupported)");
		}

		StreamProxyServlet proxyServlet = new StreamProxyServlet(options.getWebContextPath(), upnpContext, systemSleepManager, proxyHttpClientPool);

		ServletHolder servletProxyHolder = new ServletHolder(proxyServlet);
		servletProxyHolder.a("timeout", String.valueOf(1000*options.getStreamRequestMaxIdleTimeSec()));
		servletProxyHolder.a(1);
		streamContext.addServlet(servletProxyHolder, "/*");

		/* Chromecast streaming */
        ServletContextHandler chromecastContext;
        chromecastContext = new ServletContextHandler(ServletContextHandler.NO_SECURITY & ServletContextHandler.NO_SESSIONS);
        chromecastContext.setContextPath(options.makeContextPath("/chromecast"));

        if (options.getEnableStreamProxyRequestLog())
            chromecastContext.addFilter(RequestLogFilter.class, "/*", 1);


        ChromecastTranscodeServlet chromecastTranscodeServlet = new ChromecastTranscodeServlet(upnpContext);

        ServletHolder chromecastTranscodeServletHolder = new ServletHolder(chromecastTranscodeServlet);
        chromecastTranscodeServletHolder.a(1);
        chromecastContext.addServlet(chromecastTranscodeServletHolder, "/transcode");

		ServletContextHandler subtitleExtractContext;
        subtitleExtractContext = new ServletContextHandler(ServletContextHandler.NO_SECURITY & ServletContextHandler.NO_SESSIONS);
		subtitleExtractContext.setContextPath(options.makeContextPath("/"));

        subtitleExtractContext.addServlet(new ServletHolder(new ExtractSubtitleServlet(upnpContext)), "/extractsub");
        subtitleExtractContext.addServlet(new ServletHolder(new ExtractAllSubtitlesServlet(upnpContext)), "/extractallsubs");
        subtitleExtractContext.addServlet(new ServletHolder(new FFProbeServlet(upnpContext)), "/ffprobe");

		if (options.getEnableStreamProxyRequestLog())
			subtitleExtractContext.addFilter(RequestLogFilter.class, "/*", 1);

		requestLog = new org.eclipse.jetty.server.b.h();
		requestLog.setHandler(streamContext);
		setAccessLogEnabled(options.getEnableAccessLog());

		ServletContextHandler externalProxyContext;
		externalProxyContext = new ServletContextHandler(ServletContextHandler.SECURITY & ServletContextHandler.NO_SESSIONS);
		externalProxyContext.setContextPath(options.makeContextPath("/proxy"));
        ExternalProxyServlet externalProxyServlet = new ExternalProxyServlet(options.getWebContextPath(), upnpContext, systemSleepManager, proxyHttpClientPool);
        externalProxyServlet.setTempDir(Main.getInstance().getProxyTempDir());
        externalProxyServlet.setDisableTidalQobuzFullBuffering(options.getDisableQobuzTidalFullBuffering());
		ServletHolder externalProxyHolder = new ServletHolder(externalProxyServlet);
		externalProxyHolder.a("timeout", String.valueOf(1000*options.getStreamRequestMaxIdleTimeSec()));
        externalProxyHolder.a(1);
		externalProxyContext.addServlet(externalProxyHolder, "/*");

		if (options.getEnableStreamProxyRequestLog()) {
			externalProxyContext.addFilter(RequestLogFilter.class, "/*", 1);
		}

		ServletContextHandler ffmpegPcmDecodeContext;
		ffmpegPcmDecodeContext = new ServletContextHandler(ServletContextHandler.SECURITY & ServletContextHandler.NO_SESSIONS);
		ffmpegPcmDecodeContext.setContextPath(options.makeContextPath("/ffmpegpcmdecode"));

		FfmpegPCMDecodeServlet ffmpegPCMDecodeServlet = new FfmpegPCMDecodeServlet();

		ServletHolder ffmpegPcmDecodeServletHolder = new ServletHolder(ffmpegPCMDecodeServlet);
		ffmpegPcmDecodeServletHolder.a(1);

		ffmpegPcmDecodeContext.addServlet(ffmpegPcmDecodeServletHolder, "/*");

		if (options.getEnableStreamProxyRequestLog()) {
			ffmpegPcmDecodeContext.addFilter(RequestLogFilter.class, "/*", 1);
		}

        org.eclipse.jetty.server.b.f contextHandlers = new org.eclipse.jetty.server.b.f();

        contextHandlers.a(descriptionHandler);
        contextHandlers.a(superMediaServerContext);
        contextHandlers.a(deviceContext);
        contextHandlers.a(bridgeContext);
        contextHandlers.a(chromecastContext);
        contextHandlers.a(ffmpegPcmDecodeContext);
        contextHandlers.a(subtitleExtractContext);
        contextHandlers.a(requestLog);

        contextHandlers.a(externalProxyContext);
        contextHandlers.a(context);
        setHandler(contextHandlers);

		a(5000);
	}

    private static KeyStore loadKeyStore(
            final List<String> certificateChainFiles,
            final String privateKeyFile,
            final String password) throws Exception {
        final List<Certificate> chain = new ArrayList<>();

        final org.f.b.a.c_2 x509Factory = new org.f.b.a.c_2().a("BC");
        final org.f.e.a.a_2 privateKeyFactory = new org.f.e.a.a_2().a("BC");

        for (final String certificateChainFile : certificateChainFiles) {
            final String filename = certificateChainFile.trim();
            org.f.e.f pemFile = null;
            try {
                pemFile = new org.f.e.f(new InputStreamReader(new ByteArrayInputStream(Files.readAllBytes(Paths.get(filename)))));
                final org.f.b.d_2 pemObject = (org.f.b.d_2) pemFile.a();
                final X509Certificate certificate = x509Factory.a(pemObject);
                chain.add(certificate);
                logger.info(String.format("loaded certificate: %s", filename));
            } finally {
                e_2.a(pemFile);
            }
        }

        org.f.e.f pemFile = null;
        final PrivateKey privateKey;
	    String filename = privateKeyFile.trim();
        try {
            pemFile = new org.f.e.f(new InputStreamReader(new ByteArrayInputStream(Files.readAllBytes(Paths.get(filename)))));
            final Object pemObject = pemFile.a();
            final org.f.a.b.f keyInfo;
            if (pemObject instanceof org.f.e.d_2) {
                keyInfo = ((org.f.e.d_2)pemObject).a();
            } else if (pemObject instanceof org.f.a.b.f) {
                keyInfo = (org.f.a.b.f)pemObject;
            } else {
                throw new Exception("Unmanaged private key class: " + pemObject.getClass().getName());
            }
            if (keyInfo == null) {
                throw new Exception("No private key found in key pair");
            }
            privateKey = privateKeyFactory.a(keyInfo);
            logger.info(String.format("loaded private key: %s", filename));
        } finally {
            e_2.a(pemFile);
        }

        KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
        keystore.load(null, null);
        {
            final Certificate[] certificates = { chain.get(0) };
            keystore.setCertificateEntry("certificate", certificates[0]);
        }
        {
            final Certificate[] certificates = new Certificate[chain.size()];
            chain.toArray(certificates);
            keystore.setKeyEntry("private-key", privateKey, password.toCharArray(), certificates);
        }
        return keystore;
	}

	public void startServer() throws IOException, IllegalAccessException, InstantiationException, InterruptedException, InvalidAlgorithmParameterException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CRLException, CertificateException, javax.servlet.m  {
		Options options = Main.getInstance().getOptions();
		org.eclipse.jetty.h.e.b_2 sslContextFactory = null;
		try {
			String keyStorePassword = PasswordDecoder.decode(KeyStoreUtils.PASSWORD);
            KeyStore pks = null;
            if (options.getTLSCertficateChainFiles() != null) {
                if (options.getTLSCertificateKeyFile() == null) {
                    throw new Exception("TLSCertficateChainFiles is set but not TLSCertficateKeyFile");
                }
                pks = loadKeyStore(Arrays.asList(options.getTLSCertficateChainFiles().split(",")), options.getTLSCertificateKeyFile(), keyStorePassword);
            } else {
                pks = KeyStoreUtils.getDefaultKeyStore();
            }
            sslContextFactory = new org.eclipse.jetty.h.e.b_2(keyStorePassword);
            sslContextFactory.b(pks);
            sslContextFactory.a(keyStorePassword);
		} catch (Exception e) {
			sslContextFactory = null;
			logger.warning("cannot create SslContextFactory: " + e);
            e.printStackTrace();
            sslError = e.toString();
		}

		start();

		// always add localhost address to connectors
		List<InetAddress> addresses = new ArrayList<InetAddress>(Arrays.asList(bridge.g().l().e()));
		addresses.add(Inet4Address.getByName("127.0.0.1"));

		for (InetAddress address : addresses) {
			Connector c = createHttpConnector(address.getHostAddress(), options);
			if (startConnector(c)) {
				connectors.add(c);
			}

			if (sslContextFactory != null) {
				startConnector(createHttpsConnector(address.getHostAddress(), sslContextFactory, options));
			}
		}	
	}

	protected final org.fourthline.cling.bridge.d_2 bridge;

	@Override
	protected void doStop() {
		super.doStop();
		bridge.h();
	}

	public void configureLogin(String login, String password) {
		if (_loginService.isRunning()) {
			try {
				_loginService.stop();
			} catch (Exception e) {
                logger.severe("cannot stop logging service: " + e);
			}
		}
		_loginService.a(new HashMap());
		_loginService.b(login, new org.eclipse.jetty.h.d.e(password), new String[] {"User"});
		if (_loginService.isStopped()) {
			try {
				_loginService.start();
			} catch (Exception e) {
				logger.severe("cannot start logging service: " + e);
			}
		}
	}

	public void setAccessLogEnabled(boolean enabled) {
		if (enabled) {
            logger.info(	"media access log is enabled");
			requestLog.a(createAccessLog());
		}
		else  {
            logger.info("media access log is disabled");
			requestLog.a(null);
		}
	}

    private RequestLog createAccessLog() {
		NCSARequestLog serverAccessLog = new NCSARequestLog() {
			@Override
			public void a(Request request, Response response) {
				if (request.y().startsWith("/stream/audio") || request.y().startsWith("/stream/video"))
					super.a(request, response);
			}
		};
		serverAccessLog.a(true);
		serverAccessLog.b(true);

		serverAccessLog.a(new File(Main.getInstance().getUserAppDir(), "access_log.txt").getAbsolutePath());

		return serverAccessLog;
	}

	public String findRoutableHost(org.fourthline.cling.c.d.c_2 device) {
		Connector connector = findRoutableConnectorForDevice(device);
		if (connector == null)
			return null;
		return connector.c();
	}

	public Connector findRoutableConnectorForDevice(org.fourthline.cling.c.d.c_2 device) {

		String renderIpAddress = null;

		if (device instanceof org.fourthline.cling.c.d.g) {
			GoogleCastMediaRenderer renderer = Main.getInstance().getBridge().getGoogleCastRenderer(device);
			if (renderer == null) {
                logger.warning("findRoutableConnector: local devices not supported");
				return null;
			}
			renderIpAddress = renderer.getIpAddress();
		} else {
			String deviceName = device.getDetails().b();
			if (!(device instanceof l)) {
                logger.warning(String.format("findRoutableConnector: not a remote device: %s", deviceName));
				return null;
			}
			org.fourthline.cling.c.d.m identity = (org.fourthline.cling.c.d.m)((l)device).getIdentity();

			URL url = identity.a();
			if (url == null || g_2.a(url.getHost())) {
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
        org.fourthline.cling.f.a_2 router = bridge.g();
        if (router == null) {
            logger.warning("findRoutableConnector: no router");
            return null;
        }

        if (!(router.l() instanceof org.fourthline.cling.f.a.h)) {
            logger.warning("findRoutableConnector: network address factory not compatible");
            return null;
        }

        InetAddress bindAddress = null;

        if (host != null) {
            org.fourthline.cling.f.a.h networkAddressFactory = (org.fourthline.cling.f.a.h) router.l();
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
            bindAddress = networkAddressFactory.a(address);
        }
        if (bindAddress == null) {
            logger.warning(String.format("findRoutableConnector: cannot get bind address for host: %s. Fallback to first non localhost connector", host));
            return findFirstNonLocalhostConnector(connectors);
        }

        Connector connectorForBindAddress = findConnectorByHost(connectors, bindAddress.getHostAddress());

        if (connectorForBindAddress == null) {
            logger.warning(String.format("findRoutableConnector: cannot find connector for bindAddress: %s", bindAddress));
            return null;
        }

        return connectorForBindAddress;
    }

	private Connector findConnectorByHost(List<Connector> connectors, String host) {
		if (connectors != null) {
			for (Connector c : connectors) {
				if (c.c().equals(host))
					return c;
			}
		}
		return null;
	}

	private Connector findFirstNonLocalhostConnector(List<Connector> connectors) {
		if (connectors != null) {
			for (Connector c : connectors) {
				if (!"127.0.0.1".equals(c.c()))
					return c;
			}
		}
		return null;
	}
}
