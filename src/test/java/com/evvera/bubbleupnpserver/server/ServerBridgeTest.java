/*
 * Runs one instance of the program for the whole class and checks ServerBridge against local HTTP
 * and HTTPS servers that answer for the outside services. It covers WAN address lookup, the
 * connection test and its fallback, NAT loopback URL rewriting, cloud and local ffprobe, and
 * settings saved through the web RequestFactory. startProgram trusts a key store for the test host
 * names, starts the program and starts a media server that serves a short WAV. Each test gets
 * fresh servers whose requests record logs into per-test lists, so assertions can count and
 * inspect what the program asked. Because the program is shared, tests set the WAN host name they
 * need.
 */
package com.evvera.bubbleupnpserver.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.kohsuke.args4j.CmdLineParser;

import com.evvera.bubbleupnpserver.server.servlets.DlnaProbeHelper;
import com.evvera.bubbleupnpserver.shared.AllRequest;
import com.evvera.bubbleupnpserver.shared.AppRequestFactory;
import com.evvera.bubbleupnpserver.shared.FFMPEGCapabilities;
import com.evvera.bubbleupnpserver.shared.OptionsProxy;
import com.evvera.stubs.StandIns;
import com.evvera.stubs.net.CloudFfprobeStandIn;
import com.evvera.stubs.net.ConnectivityTestStandIn;
import com.evvera.stubs.net.StandInServers;
import com.evvera.stubs.net.WanIpStandIn;
import com.evvera.upnp.probe.ProbeResult;
import com.evvera.upnp.servlets.FFMpegUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

// Runs the program on the namespace LAN with the stand-ins of the outside services: scripts/lan
// with the LAN_HOSTS and PUBLIC_HOSTS of scripts/test.
public class ServerBridgeTest {

	/**
	 * A class rule, so the data directory lives as long as the static program that uses it.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static Main main;
	static byte[] wav;
	// the media server stays for the class: the program's proxy client keeps its connections to it
	static HttpServer media;
	/**
	 * Recreated before every test, so a test may stop one without affecting the next test.
	 */
	HttpServer services, fallback, plainIp;
	// what each stand-in was asked, in order
	List<String> whatsmyip = new ArrayList<String>(), plain = new ArrayList<String>(), fallbackTests = new ArrayList<String>(), probes = new ArrayList<String>();

	@BeforeClass
	public static void startProgram() throws Exception {
		// The key store covers the listed host names and is made trusted, so the program's HTTPS
		// calls to the local services pass certificate checks.
		StandInServers.trust(StandInServers.makeKeyStore(tmp.newFile("standins.p12"), StandIns.HOSTS));
		main = Main.start(new String[] { "-dataDir", tmp.getRoot().getPath(), "-httpPort", "58080", "-httpsPort", "58081",
				"-wanHostname", "wan.example", "-disableUPnPPortForwarding", "-disableGoogleCastDiscovery" });
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// 16000 zero bytes are 8000 frames of 16-bit mono at 8 kHz, one second of silence, written
		// out with a WAV header.
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[16000]), new AudioFormat(8000, 16, 1, true, false), 8000),
				AudioFileFormat.Type.WAVE, out);
		wav = out.toByteArray();
		// The media server answers every path with that WAV on port 58090.
		media = StandInServers.http(58090, Map.of("/", ServerBridgeTest::serveWav));
	}

	@AfterClass
	public static void stopProgram() {
		main.stop();
		media.stop(0);
	}

	@Before
	public void startStandIns() throws Exception {
		// The HTTPS servers present the key store named by the trustStore property.
		java.io.File keyStore = new java.io.File(System.getProperty("javax.net.ssl.trustStore"));
		// The main services on 58052, the connection-test fallback on 443 and the plain-text WAN
		// IP service on 80.
		services = StandInServers.https(58052, keyStore, Map.of("/connectiontest2", new ConnectivityTestStandIn(),
				"/whatsmyip", record(new WanIpStandIn(), whatsmyip), "/ffprobe", record(new CloudFfprobeStandIn(), probes)));
		fallback = StandInServers.https(443, keyStore, Map.of("/connectiontest2", record(new ConnectivityTestStandIn(), fallbackTests)));
		plainIp = StandInServers.http(80, Map.of("/", record(new WanIpStandIn(), plain)));
	}

	@After
	public void stopStandIns() {
		// Stops all three immediately, so the ports are free for the next test's startStandIns.
		for (HttpServer server : new HttpServer[] { services, fallback, plainIp })
			server.stop(0);
	}

	@Test
	public void wanAddressAndConnectionTest() throws Exception {
		Options options = main.getOptions();
		ServerBridge bridge = main.getBridge();
		assertEquals("wan.example", options.getWANHostname());

		// no usable host name: the WAN address from the plain-text service, then from the other
		options.setWANHostname("nodot");
		// An unusable name makes the WAN address come from the plain-text service on port 80
		// first; only after that service is stopped does fetchWANIPAddress ask whatsmyip, as the
		// request counts show.
		assertEquals("10.213.0.1", options.getWANIPAddress());
		assertEquals("wan.example", options.getWANHostname()); // the address's name
		assertEquals(List.of(1, 0), List.of(plain.size(), whatsmyip.size()));
		plainIp.stop(0);
		options.fetchWANIPAddress();
		assertEquals(List.of(1, 1), List.of(plain.size(), whatsmyip.size()));
		assertEquals("10.213.0.1", options.getWANIPAddress());
		options.setWANHostname("wan.example");
		assertEquals("wan.example", options.getWANHostname());

		// The result is the status as a string, 200 for both schemes.
		assertEquals("200", bridge.testConnection("http"));
		assertEquals("200", bridge.testConnection("https"));
		// the test URL doesn't answer: the service's text
		new CmdLineParser(options).parseArgument("-httpPort", "58089");
		// The failure text names the URL that was tried, which here is built from the WAN host
		// name and the changed port.
		assertTrue(bridge.testConnection("http").startsWith("cannot reach http://wan.example:58089/res/connectiontest"));
		new CmdLineParser(options).parseArgument("-httpPort", "58080");
		// the service can't be reached: once more on the fallback service
		services.stop(0);
		assertEquals("200", bridge.testConnection("http"));
		// The fallback was asked exactly once.
		assertEquals(1, fallbackTests.size());

		options.setWANHostname(null); // and no WAN address
		assertNull(options.getWANHostname());
		assertEquals("Not connected to the Internet", bridge.testConnection("http"));
	}

	@Test
	public void natLoopbackUrls() throws Exception {
		ServerBridge bridge = main.getBridge();
		// The URL cache turns a media URL into a key used in the stream proxy path.
		String key = bridge.getUrlCache().encode("http://nas.example:58090/a.wav");
		// Only a URL on the WAN host and http port, with the stream/proxy path and a known key, is
		// rewritten to the LAN address; the https port, an unknown key or another path come back
		// unchanged.
		assertEquals("http://10.213.0.1:58080/stream/proxy/" + key, bridge.fixNatLoopbackUrl("http://wan.example:58080/stream/proxy/" + key));
		for (String url : new String[] { "http://wan.example:58080/stream/proxy/unknown", "http://wan.example:58081/stream/proxy/" + key,
				"http://wan.example:58080/other/proxy/" + key })
			assertEquals(url, bridge.fixNatLoopbackUrl(url));
		// the stream proxy fetches this server's stream URL on a public name (where nothing answers) at the LAN address
		String loop = bridge.getUrlCache().encode("http://public.example:58080/stream/proxy/" + key);
		// The proxied bytes must equal the WAV exactly.
		assertArrayEquals(wav, BubbleHttpServerTest.bytes((HttpURLConnection) new URL("http://127.0.0.1:58080/stream/proxy/" + loop).openConnection()));
	}

	@Test
	public void cloudProbe() throws Exception {
		main.getOptions().setWANHostname("wan.example");
		// Media on a public host and on a private host must both probe as one channel and
		// seekable.
		for (String url : new String[] { "http://public.example:58090/a.wav", "http://nas.example:58090/a.wav" }) {
			ProbeResult result = DlnaProbeHelper.probeMediaUrl(url, null, null, 30000);
			assertEquals(1, result.getAudioStream().channels);
			assertEquals(Boolean.TRUE, result.isSeekable());
		}
		// the public host directly, the private one through the WAN stream proxy
		assertEquals("http://public.example:58090/a.wav", probes.get(0));
		assertTrue(probes.get(1).startsWith("http://wan.example:58080/stream/proxy/"));
		// ffprobe found at start: run here; without it (no FFPROBE_FOUND) the cloud's, when allowed
		int caps = main.getOptions().getFFMPEGCapabilities();
		assertEquals(1, FFMpegUtils.getCachedFFProbeInfo("http://public.example:58090/a.wav", "", null, true).getAudioStream().channels);
		main.getOptions().setFFMPEGCapabilities(caps & ~FFMPEGCapabilities.FFPROBE_FOUND);
		assertEquals(1, FFMpegUtils.getCachedFFProbeInfo("http://public.example:58090/a.wav", "nolocal", null, false).getAudioStream().channels);
		// Neither call reached the cloud: the first ran locally and the second passed false as its
		// last argument.
		assertEquals(2, probes.size());
		// Without FFPROBE_FOUND and with true as the last argument, the probe goes to the cloud,
		// making its third request.
		assertEquals(1, FFMpegUtils.getCachedFFProbeInfo("http://public.example:58090/a.wav", "cloud", null, true).getAudioStream().channels);
		// The capabilities are restored because the program is shared with the other tests.
		main.getOptions().setFFMPEGCapabilities(caps);
		assertEquals(3, probes.size());
		// -useNumericIpInStreamURL: the stream URL has the WAN name's address
		new CmdLineParser(main.getOptions()).parseArgument("-useNumericIpInStreamURL");
		DlnaProbeHelper.probeMediaUrl("http://nas.example:58090/a.wav", null, null, 30000);
		// The fourth request carries the numeric address in place of the WAN host name.
		assertTrue(probes.get(3).startsWith("http://10.213.0.1:58080/stream/proxy/"));
	}

	@Test
	public void webSettingsChangeTheRunningServer() throws Exception {
		main.getOptions().setWANHostname("wan.example");
		// A RequestFactory client on the program's gwtRequest endpoint fetches the current options
		// and edits them in a new request.
		AppRequestFactory rf = BubbleHttpServerTest.requestFactory("http://127.0.0.1:58080/gwtRequest");
		AllRequest edit = rf.allRequest();
		OptionsProxy options = edit.edit(BubbleHttpServerTest.fire(rf.allRequest().getOptions()));
		options.setEnableAccessLog(true);
		// Saving must switch the running options, and requests must start appearing in
		// access_log.txt in the data directory.
		BubbleHttpServerTest.fire(edit.saveOptions(options));
		assertTrue(main.getOptions().getEnableAccessLog());
		// Even a 404 for an unknown key is logged; the log is polled because it is written
		// asynchronously.
		assertEquals(404, BubbleHttpServerTest.status("http://127.0.0.1:58080/stream/audio/nokey", null, null));
		File accessLog = new File(tmp.getRoot(), "access_log.txt");
		GoogleCastDiscoveryTest.await(() -> accessLog.exists() && Files.readString(accessLog.toPath()).contains("/stream/audio/nokey"));

		BubbleHttpServerTest.fire(rf.allRequest().setCredentials("bob", "s3cret"));
		// New credentials hold for remote clients: the right pair gets 200, and the default user
		// with an empty password gets 401.
		assertEquals(List.of(200, 401), List.of(remoteStatus("bob", "s3cret"), remoteStatus("Admin", "")));
		// The connection test also works through the RequestFactory.
		assertEquals("200", BubbleHttpServerTest.fire(rf.allRequest().testConnection("http")));
	}

	// /res/connectiontest asked by a remote client (from the namespace's public address) that logs in as it is asked
	static int remoteStatus(String user, String password) throws IOException {
		// Credentials apply to any scope, and HttpClient sends them after a 401 challenge.
		BasicCredentialsProvider credentials = new BasicCredentialsProvider();
		credentials.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(user, password));
		try (CloseableHttpClient client = HttpClients.custom().setDefaultCredentialsProvider(credentials)
				.setDefaultRequestConfig(RequestConfig.custom().setLocalAddress(InetAddress.getByName("public.example")).build()).build()) {
			return client.execute(new HttpGet("http://10.213.0.1:58080/res/connectiontest")).getStatusLine().getStatusCode();
		}
	}

	// records the request body (or the path) and hands the request on
	static HttpHandler record(HttpHandler handler, List<String> requests) {
		// Reading the body consumes the stream, so setStreams puts a copy back for the wrapped
		// handler; null keeps the original response stream.
		return exchange -> {
			byte[] body = exchange.getRequestBody().readAllBytes();
			// Non-empty bodies are recorded as UTF-8 text; requests without a body are recorded as
			// their path.
			requests.add(body.length > 0 ? new String(body, "UTF-8") : exchange.getRequestURI().getPath());
			exchange.setStreams(new ByteArrayInputStream(body), null);
			handler.handle(exchange);
		};
	}

	// the WAV file, with byte ranges
	static void serveWav(HttpExchange exchange) throws IOException {
		// Only the start of a range is used, and the reply runs to the end; for example bytes=100-
		// on a WAV of n bytes gives 206 with bytes 100-(n-1)/n.
		String range = exchange.getRequestHeaders().getFirst("Range");
		int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
		exchange.getResponseHeaders().set("Content-Type", "audio/wav");
		if (range != null)
			exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (wav.length - 1) + "/" + wav.length);
		boolean head = exchange.getRequestMethod().equals("HEAD");
		// For HEAD, a length of -1 means no body, so the headers alone describe the file.
		exchange.sendResponseHeaders(range == null ? 200 : 206, head ? -1 : wav.length - from);
		try (OutputStream out = exchange.getResponseBody()) {
			if (!head)
				out.write(wav, from, wav.length - from);
		}
	}
}
