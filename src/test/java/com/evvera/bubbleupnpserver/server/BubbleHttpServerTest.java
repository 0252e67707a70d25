/*
 * Starts the real HTTP server in-process on the namespace LAN address and on localhost, and drives
 * it with plain HttpURLConnection clients. The UPnP and bridge services are made once per class
 * and shared. Each test calls start with command-line style arguments, which load default options
 * from a fresh temporary folder, apply the arguments and start a new server; the @After hook stops
 * whichever server was started last. The helpers at the end open connections that accept any
 * server certificate and answer a login challenge only when a user is given. They close each
 * connection once its status or body has been read.
 */
package com.evvera.bubbleupnpserver.server;

import static org.junit.Assert.*;

import java.io.*;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.*;
import java.security.cert.X509Certificate;
import java.util.*;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.net.ssl.*;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.eclipse.jetty.server.Connector;
import org.fourthline.cling.bridge.BridgeUpnpService;
import org.fourthline.cling.bridge.BridgeUpnpServiceConfiguration;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.jupnp.UpnpService;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.meta.RemoteDeviceIdentity;
import org.jupnp.model.types.UDN;
import org.kohsuke.args4j.CmdLineParser;

import com.evvera.bubbleupnpserver.server.servlets.EventBroadcastServlet;
import com.evvera.bubbleupnpserver.server.servlets.RequestLogFilter;
import com.evvera.bubbleupnpserver.shared.*;
import com.evvera.upnp.transport.AppUpnpService;
import com.evvera.upnp.transport.UpnpConfiguration;
import com.google.web.bindery.event.shared.SimpleEventBus;
import com.google.web.bindery.requestfactory.shared.*;
import com.google.web.bindery.requestfactory.vm.RequestFactorySource;

// Runs UPnP: only inside the private network namespace (scripts/lan), whose LAN address is 10.213.0.1.
public class BubbleHttpServerTest {
	static final String LAN = "10.213.0.1", LOCAL = "127.0.0.1";
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Started once for the whole class and shared by every server the tests start; the bridge is
	 * set up with the path /res, under which the tests reach connectiontest.
	 */
	static UpnpService upnp;
	static BridgeUpnpService bridge;
	/**
	 * A new servlet is made for each test, handed to the server in start, and read through
	 * reflection by the SSE test.
	 */
	EventBroadcastServlet sse = new EventBroadcastServlet();
	Options options;
	File dir;
	BubbleHttpServer server;

	@BeforeClass
	public static void startUpnp() {
		upnp = new AppUpnpService(new UpnpConfiguration());
		upnp.startup();
		bridge = new BridgeUpnpService(upnp, new BridgeUpnpServiceConfiguration(null, "/res", null));
	}

	@AfterClass
	public static void stopUpnp() {
		upnp.shutdown();
	}

	@After
	public void stop() throws Exception {
		// A graceful shutdown time of 0 makes stop return without waiting for requests still in
		// flight.
		server.setGracefulShutdown(0);
		server.stop();
	}

	/**
	 * Each call takes a new folder, so options start from their defaults plus the given arguments,
	 * and the URL cache file lives there too. The server field is replaced each time, so a test
	 * that starts twice must stop the first server itself.
	 */
	BubbleHttpServer start(String... args) throws Exception {
		dir = tmp.newFolder();
		options = Options.load(dir.getPath());
		new CmdLineParser(options).parseArgument(args);
		new Main(options, dir);
		server = new BubbleHttpServer(options, bridge, new FileUrlCache(new File(dir, "urlcache.dat")), sse);
		server.startServer();
		return server;
	}

	@Test
	public void connectorsOnEveryBindAddressAndLocalhostWithTheDefaultKeyStore() throws Exception {
		start();
		Set<String> connectors = new HashSet<>();
		for (Connector c : server.getConnectors())
			connectors.add(c.getHost() + ":" + c.getPort());
		int http = options.getHttpPort(), https = options.getHttpsPort();
		// Every server port is bound twice, once on the LAN address and once on localhost, for
		// both HTTP and HTTPS.
		assertEquals(new HashSet<>(Arrays.asList(LAN + ":" + http, LAN + ":" + https, LOCAL + ":" + http, LOCAL + ":" + https)), connectors);
		assertNull(server.getSslError());
		HttpsURLConnection c = (HttpsURLConnection) open("https://" + LOCAL + ":" + https + "/res/connectiontest", null, null);
		assertEquals(200, c.getResponseCode());
		X509Certificate cert = (X509Certificate) c.getServerCertificates()[0];
		c.disconnect();
		// With no certificate configured, the default key store's certificate is self-signed: its
		// issuer equals its subject.
		assertEquals(cert.getIssuerX500Principal(), cert.getSubjectX500Principal());

		// An address on the LAN subnet gets the LAN HTTP connector.
		assertEquals(LAN, server.findRoutableConnectorForAddress("10.213.0.77").getHost());
		assertEquals(http, server.findRoutableConnectorForAddress("10.213.0.77").getPort());
		// no bind address on the subnet: the first connector that is not localhost's
		assertEquals(LAN, server.findRoutableConnectorForAddress(LOCAL).getHost());
		// An address that cannot be resolved yields no connector.
		assertNull(server.findRoutableConnectorForAddress("unknown.invalid"));
	}

	@Test
	public void remoteRequestsLogInAndRemoteAccessFilterAppliesTheWanOptions() throws Exception {
		start();
		String ui = "http://" + LAN + ":" + options.getHttpPort() + "/", res = ui + "res/connectiontest";
		// Requests to the LAN address count as remote. Without credentials the UI answers 401, and
		// with the default login it answers 403 because the WAN configuration UI is off, while the
		// /res path is allowed.
		assertEquals(401, status(ui, null, null));
		assertEquals(403, status(ui, options.getLogin(), options.getPassword()));
		assertEquals(200, status(res, options.getLogin(), options.getPassword()));
		options.setAllowWANConfigurationUI(true);
		assertEquals(200, status(ui, options.getLogin(), options.getPassword()));
		// After a new login is set, only the new credentials get in.
		server.configureLogin("user", "secret");
		assertEquals(401, status(ui, options.getLogin(), options.getPassword()));
		assertEquals(200, status(ui, "user", "secret"));
		// With WAN connections off, even /res is refused to remote requests, but localhost needs
		// neither a login nor WAN permission.
		options.setAllowWANConnections(false);
		assertEquals(403, status(res, "user", "secret"));
		assertEquals(200, status("http://" + LOCAL + ":" + options.getHttpPort() + "/res/connectiontest", null, null));
	}

	@Test
	public void remoteRequestsLogInUnderAWebContextPath() throws Exception {
		start("-webContextPath", "/app");
		String ui = "http://" + LAN + ":" + options.getHttpPort() + "/app/", res = ui + "res/connectiontest";
		// Under a context path the login applies to /app/res as well as to the UI.
		assertEquals(401, status(ui, null, null));
		assertEquals(401, status(res, null, null));
		assertEquals(200, status(res, options.getLogin(), options.getPassword()));
	}

	@Test
	public void httpsWithPemFilesAndWithoutTheKeyFile() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair pair = generator.generateKeyPair();
		X500Name name = new X500Name("CN=pem.test");
		// Builds a self-signed certificate for CN=pem.test, valid for one day (86400000 ms) and
		// signed with the new RSA key.
		X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.TEN,
				new Date(), new Date(System.currentTimeMillis() + 86400000L), name, pair.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
		File chain = pem(tmp.newFile("chain.pem"), cert), key = pem(tmp.newFile("key.pem"), pair.getPrivate());

		start("-TLSCertificateChainFiles", chain.getPath(), "-TLSCertificateKeyFile", key.getPath());
		HttpsURLConnection c = (HttpsURLConnection) open("https://" + LOCAL + ":" + options.getHttpsPort() + "/", null, null);
		assertEquals(200, c.getResponseCode());
		// The server presents exactly the certificate from the PEM chain file.
		assertEquals(cert, c.getServerCertificates()[0]);
		c.disconnect();
		// Stopped here because start replaces the server field, and the @After hook only stops the
		// last server.
		stop();

		// Without the key file the server records an SSL error and opens no HTTPS connector, so
		// the HTTPS connection is refused.
		start("-TLSCertificateChainFiles", chain.getPath());
		assertTrue(server.getSslError(), server.getSslError().contains("TLSCertficateKeyFile"));
		try {
			status("https://" + LOCAL + ":" + options.getHttpsPort() + "/", null, null);
			fail("HTTPS is on");
		} catch (ConnectException expected) {
		}
	}

	@Test
	public void webConfigurationBackendReadsAndPersistsTheSettings() throws Exception {
		start();
		RemoteDevice device = new RemoteDevice(new RemoteDeviceIdentity(new UDN("r1"), 1800, new URL("http://" + LOCAL + "/d.xml"), null, null));
		// Creating option entries for device r1 first lets the backend find r1 by its id below.
		options.getRendererDeviceOptions(device, null, LOCAL);
		options.getMediaServerDeviceOptions(device);
		AppRequestFactory rf = requestFactory("http://" + LOCAL + ":" + options.getHttpPort() + "/gwtRequest");

		OptionsProxy settings = fire(rf.allRequest().getOptions());
		assertEquals(options.getHttpPort(), settings.getHttpPort());
		assertEquals(options.getLogin(), settings.getLogin());

		AppRequestFactory.RendererDeviceOptionsRequest renderers = rf.rendererDeviceOptionsRequest();
		// A proxy must be edited within the request context that will persist it.
		RendererDeviceOptionsProxy renderer = renderers.edit(fire(rf.allRequest().getRendererDeviceOptions("r1")));
		renderer.setOpenHomeFFmpegMaxSamplerate(96000);
		fire(renderers.persist().using(renderer));
		AppRequestFactory.MediaServerDeviceOptionsRequest servers = rf.mediaServerDeviceOptionsRequest();
		MediaServerDeviceOptionsProxy mediaServer = servers.edit(fire(rf.allRequest().getMediaServerDeviceOptions("r1")));
		mediaServer.setIsExported(false);
		fire(servers.persist().using(mediaServer));
		assertEquals(96000, options.getRendererDeviceOptions("r1").getOpenHomeFFmpegMaxSamplerate());
		assertFalse(options.getMediaServerDeviceOptions("r1").getIsExported());
		// The changes reach both the in-memory options and the settings XML file in the data
		// folder.
		String xml = new String(Files.readAllBytes(new File(dir, Options.DEFAULT_FILENAME).toPath()), StandardCharsets.UTF_8);
		assertTrue(xml, xml.contains("<openHomeFFmpegMaxSamplerate>96000<") && xml.contains("<isExported>false<"));

		AppRequestFactory.VideoTranscodeProfileRequest profiles = rf.videoTranscodeProfileRequest();
		VideoTranscodeProfileProxy profile = fire(profiles.persist().using(profiles.create(VideoTranscodeProfileProxy.class)));
		assertNotNull(options.getVideoTranscodeProfile(profile.getId()));
		assertEquals(1, fire(rf.allRequest().getVideoTranscodeProfiles()).size());
		// A request context can be fired only once, so the removal needs a new one.
		profiles = rf.videoTranscodeProfileRequest();
		fire(profiles.remove().using(profile));
		assertTrue(options.getVideoTranscodeProfiles().isEmpty());
	}

	@Test
	public void sseClientReceivesEachBroadcastAndADroppedClientIsRemoved() throws Exception {
		start();
		HttpURLConnection c = open("http://" + LOCAL + ":" + options.getHttpPort() + "/sse", null, null);
		BufferedReader events = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
		Field field = EventBroadcastServlet.class.getDeclaredField("eventSources");
		field.setAccessible(true);
		List<?> sources = (List<?>) field.get(sse);
		// Waits up to five seconds (100 × 50 ms) for the servlet to register the new client, so
		// the broadcasts below do not go to an empty list.
		for (int i = 0; i < 100 && sources.isEmpty(); i++)
			Thread.sleep(50);
		for (int i = 0; i < 5; i++)
			sse.broadcast("change" + i);
		for (int i = 0; i < 5; i++) {
			// Each broadcast arrives as an event line with its name, then a data line, then a
			// blank line that ends the event.
			assertEquals("event: change" + i, events.readLine());
			assertEquals("data: dummy", events.readLine());
			assertEquals("", events.readLine());
		}
		c.disconnect();
		// After the client disconnects, keeps broadcasting, up to 100 times and 50 ms apart, until
		// the servlet's list of sources is empty.
		for (int i = 0; i < 100 && !sources.isEmpty(); i++, Thread.sleep(50))
			sse.broadcast("after");
		assertTrue(sources.isEmpty());
	}

	@Test
	public void accessLogAndRequestLogFilterForStreams() throws Exception {
		List<String> logged = new ArrayList<>();
		Handler handler = new Handler() {
			public void publish(LogRecord r) { logged.add(r.getMessage()); }
			public void flush() { }
			public void close() { }
		};
		// Collects the messages RequestLogFilter logs. The handler is removed in finally so it
		// does not stay on the shared logger for later tests.
		Logger.getLogger(RequestLogFilter.class.getName()).addHandler(handler);
		try {
			start("-enableAccessLog", "-enableStreamProxyRequestLog");
			String stream = "http://" + LOCAL + ":" + options.getHttpPort() + "/stream/";
			HttpURLConnection c = open(stream + "audio/a1", null, null);
			// The Icy-MetaData request header must appear in the stream proxy request log entry
			// for this request.
			c.setRequestProperty("Icy-MetaData", "1");
			status(c);
			for (String path : new String[] { "image/i1", "video/v1" })
				status(stream + path, null, null);
			// Jetty writes a request's log line after its response has gone out
			File accessLog = new File(dir, "access_log.txt");
			// Polls the access log up to 50 times, 100 ms apart, until the last request's line is
			// there.
			for (int i = 0; i < 50 && !new String(Files.readAllBytes(accessLog.toPath()), StandardCharsets.UTF_8).contains("/stream/video/v1 "); i++)
				Thread.sleep(100);
			server.setAccessLogEnabled(false);
			status(stream + "audio/a2", null, null);
			String log = new String(Files.readAllBytes(accessLog.toPath()), StandardCharsets.UTF_8);
			assertTrue(log, log.contains("GET /stream/audio/a1 ") && log.contains("GET /stream/video/v1 "));
			// Image streams are left out of the access log, and nothing is logged once logging is
			// turned off.
			assertFalse(log, log.contains("/stream/image/i1") || log.contains("/stream/audio/a2"));
			assertTrue(logged.toString(), logged.stream().anyMatch(m -> m.contains("/stream/audio/a1") && m.contains("Icy-MetaData: 1")));
		} finally {
			Logger.getLogger(RequestLogFilter.class.getName()).removeHandler(handler);
		}
	}

	@Test
	public void webappPageApiAvailabilityXmlRpcAndConnectionTest() throws Exception {
		start();
		String base = "http://" + LOCAL + ":" + options.getHttpPort();
		HttpURLConnection page = open(base + "/", null, null);
		assertTrue(page.getHeaderField("Cache-Control").contains("no-cache"));
		assertTrue(body(page).contains("<title>"));
		assertTrue(body(open(base + "/getapiavailability", null, null)).contains("\"version\":\"" + Constants.APP_VERSION + "\""));
		HttpURLConnection rpc = open(base + "/xmlrpc", null, null);
		rpc.setDoOutput(true);
		rpc.getOutputStream().write("<?xml version=\"1.0\"?><methodCall><methodName>x.y</methodName></methodCall>".getBytes());
		// An unknown XML-RPC method name gets a fault with code -32601.
		assertTrue(body(rpc).contains("<int>-32601</int>"));
		assertEquals("OK", body(open(base + "/res/connectiontest", null, null)));
	}

	// the web UI's RequestFactory client on the JVM
	static AppRequestFactory requestFactory(String url) {
		// The transport posts each JSON payload to the given URL and hands back to RequestFactory
		// either the response body or, on an I/O error, a ServerFailure. It runs on the calling
		// thread, so a fired request has completed when fire returns.
		AppRequestFactory rf = RequestFactorySource.create(AppRequestFactory.class);
		rf.initialize(new SimpleEventBus(), (payload, receiver) -> {
			try {
				HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				c.getOutputStream().write(payload.getBytes(StandardCharsets.UTF_8));
				receiver.onTransportSuccess(body(c));
			} catch (IOException e) {
				receiver.onTransportFailure(new ServerFailure(e.toString()));
			}
		});
		return rf;
	}

	/**
	 * Because the transport is synchronous, the receiver has been called by the time fire returns.
	 * A server failure fails the test, and exactly one result is required.
	 */
	static <T> T fire(Request<T> request) {
		List<T> result = new ArrayList<>();
		request.fire(new Receiver<T>() {
			public void onSuccess(T response) { result.add(response); }
			public void onFailure(ServerFailure error) { fail(error.getMessage()); }
		});
		assertEquals(1, result.size());
		return result.get(0);
	}

	static File pem(File file, Object object) throws IOException {
		// Writes a certificate or private key in PEM form; the writer is closed before the file is
		// used.
		try (JcaPEMWriter writer = new JcaPEMWriter(new FileWriter(file))) {
			writer.writeObject(object);
		}
		return file;
	}

	// bytes(c), body(c) and status(c) close the connection once they have what they read: on a server's blocking
	// connector each open connection holds a thread, and one left open would hold it for the connector's idle time
	public static String body(HttpURLConnection c) throws IOException {
		return new String(bytes(c), StandardCharsets.UTF_8);
	}

	public static byte[] bytes(HttpURLConnection c) throws IOException {
		try (InputStream in = c.getInputStream()) {
			return in.readAllBytes();
		} finally {
			c.disconnect();
		}
	}

	/**
	 * HttpURLConnection returns error codes such as 401 here instead of throwing, so the login
	 * tests can read them directly.
	 */
	public static int status(HttpURLConnection c) throws IOException {
		try {
			return c.getResponseCode();
		} finally {
			c.disconnect();
		}
	}

	static int status(String url, String user, String password) throws Exception {
		return status(open(url, user, password));
	}

	static HttpURLConnection open(String url, String user, String password) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// HTTPS connections accept any certificate chain and any host name, since the server's
		// certificates are self-signed or made by the test.
		if (c instanceof HttpsURLConnection) {
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(null, new TrustManager[] { new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] chain, String authType) { }
				public void checkServerTrusted(X509Certificate[] chain, String authType) { }
				public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
			} }, null);
			((HttpsURLConnection) c).setSSLSocketFactory(ssl.getSocketFactory());
			((HttpsURLConnection) c).setHostnameVerifier((host, session) -> true);
		}
		c.setAuthenticator(new Authenticator() {
			protected PasswordAuthentication getPasswordAuthentication() {
				// With no user the challenge goes unanswered and the server's 401 comes back; when
				// a user is given, its password must not be null.
				return user == null ? null : new PasswordAuthentication(user, password.toCharArray());
			}
		});
		return c;
	}
}
