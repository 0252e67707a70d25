package com.evvera.bubbleupnpserver.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.controlpoint.SubscriptionCallback;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.gena.CancelReason;
import org.jupnp.model.gena.GENASubscription;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.message.header.UDADeviceTypeHeader;
import org.jupnp.model.meta.Action;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDAServiceType;

import com.evvera.bubbleupnpserver.server.device.MainServiceTest;
import com.evvera.stubs.cast.GoogleCastDeviceStandIn;
import com.evvera.stubs.net.StandInServers;
import com.evvera.upnp.transport.UpnpConfiguration;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

// The program with a cast device (stand-in speaking Cast v2) on the namespace LAN, driven by a LAN
// control point: only inside the private network namespace (scripts/lan).
public class GoogleCastMediaRendererTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static Main main;
	static GoogleCastDeviceStandIn castDevice;
	static HttpServer media;
	static UpnpService lan;
	/**
	 * Found in start on the remote device named Living Room TV (DLNA) and used by every action
	 * call.
	 */
	static Service avTransport, renderingControl;
	static String host;

	@BeforeClass
	public static void start() throws Exception {
		main = Main.start(new String[] { "-dataDir", tmp.getRoot().getPath(), "-httpPort", "58066", "-httpsPort", "58067", "-disableUPnPPortForwarding" });
		host = main.getOptions().getLANIPAddress();
		castDevice = new GoogleCastDeviceStandIn(InetAddress.getByName(host));
		castDevice.listen();
		castDevice.advertise(String.format("%032x", 7), "Living Room TV", "Chromecast");
		// Port 58068 serves every path with serveWav, so any file name works as a media URL.
		media = StandInServers.http(58068, Map.of("/", GoogleCastMediaRendererTest::serveWav));
		lan = new UpnpServiceImpl(new UpnpConfiguration());
		lan.startup();
		// Searches for MediaRenderer devices only; await then polls the LAN registry, for up to 30
		// seconds, until both services are found.
		lan.getControlPoint().search(new UDADeviceTypeHeader(new UDADeviceType("MediaRenderer")));
		GoogleCastDiscoveryTest.await(() -> {
			for (RemoteDevice device : lan.getRegistry().getRemoteDevices())
				if (device.getDetails().getFriendlyName().equals("Living Room TV (DLNA)")) {
					avTransport = device.findService(new UDAServiceType("AVTransport"));
					renderingControl = device.findService(new UDAServiceType("RenderingControl"));
				}
			return avTransport != null && renderingControl != null;
		});
	}

	@AfterClass
	public static void stop() throws Exception {
		lan.shutdown();
		main.stop();
		castDevice.close();
		media.stop(0);
	}

	@Test
	public void aControlPointPlaysPausesSeeksStopsAndSetsTheVolumeOnTheCastDevice() throws Exception {
		List<String> events = new CopyOnWriteArrayList<String>();
		// Records each LastChange value the AVTransport service sends, or the failure message, so
		// the test can wait for the PLAYING event.
		lan.getControlPoint().execute(new SubscriptionCallback(avTransport) {
			@Override
			protected void eventReceived(GENASubscription subscription) {
				events.add(subscription.getCurrentValues().get("LastChange").toString());
			}

			protected void established(GENASubscription subscription) {
			}

			protected void failed(GENASubscription subscription, UpnpResponse response, Exception e, String msg) {
				events.add("failed: " + msg);
			}

			protected void ended(GENASubscription subscription, CancelReason reason, UpnpResponse response) {
			}

			protected void eventsMissed(GENASubscription subscription, int missed) {
			}
		});
		String uri = "http://" + host + ":58068/tone.wav";
		// At 8000 Hz the track goes to the cast device as it is, with its own URL and content
		// type.
		call(avTransport, "SetAVTransportURI", "CurrentURI", uri, "CurrentURIMetaData", didl(uri, 8000, "0:01:00"));
		call(avTransport, "Play", "Speed", "1");
		JSONObject loaded = castDevice.mediaStatus().getJSONObject("media");
		assertEquals(uri, loaded.getString("contentId"));
		assertEquals("audio/wav", loaded.getString("contentType"));
		assertEquals("Tone", loaded.getJSONObject("metadata").getString("title"));
		assertEquals("Tester", loaded.getJSONObject("metadata").getString("artist"));
		String art = loaded.getJSONObject("metadata").getJSONArray("images").getJSONObject(0).getString("url");
		// The album art URL is replaced with one under /stream/image/ on the program's own port
		// 58066.
		assertTrue(art, art.startsWith("http://" + host + ":58066/stream/image/"));
		assertEquals("PLAYING", castDevice.mediaStatus().getString("playerState"));
		assertEquals("PLAYING", state());
		GoogleCastDiscoveryTest.await(() -> events.stream().anyMatch(e -> e.contains("<TransportState val=\"PLAYING\"/>")));

		call(avTransport, "Pause");
		assertEquals("PAUSED", castDevice.mediaStatus().getString("playerState"));
		// The cast PAUSED state maps to the UPnP PAUSED_PLAYBACK transport state, and IDLE after
		// Stop maps to STOPPED.
		assertEquals("PAUSED_PLAYBACK", state());
		call(avTransport, "Seek", "Unit", "REL_TIME", "Target", "0:00:20");
		assertEquals(20, castDevice.mediaStatus().getDouble("currentTime"), 0.01);
		assertEquals("00:00:20", call(avTransport, "GetPositionInfo").getOutput("RelTime").toString());
		call(avTransport, "Stop");
		assertEquals("IDLE", castDevice.mediaStatus().getString("playerState"));
		assertEquals("STOPPED", state());

		call(renderingControl, "SetVolume", "Channel", "Master", "DesiredVolume", "30");
		// UPnP volume 30 becomes cast level 0.3, and reading it back gives 30 again.
		assertEquals(0.3, castDevice.receiverStatus().getJSONObject("volume").getDouble("level"), 0.001);
		assertEquals("30", call(renderingControl, "GetVolume", "Channel", "Master").getOutput("CurrentVolume").toString());
	}

	@Test
	public void audioAbove96kHzIsTranscodedByThisServerAndItsEndStopsTheTransport() throws Exception {
		String uri = "http://" + host + ":58068/tone-192k.wav";
		// A 192000 Hz sample rate in the metadata is above 96 kHz, so the program sends a FLAC
		// transcode from its own /chromecast/transcode URL instead of the source URL.
		call(avTransport, "SetAVTransportURI", "CurrentURI", uri, "CurrentURIMetaData", didl(uri, 192000, "0:00:01"));
		call(avTransport, "Play", "Speed", "1");
		JSONObject loaded = castDevice.mediaStatus().getJSONObject("media");
		assertTrue(loaded.getString("contentId"), loaded.getString("contentId").startsWith("http://" + host + ":58066/chromecast/transcode?key="));
		assertEquals("audio/flac", loaded.getString("contentType"));
		assertEquals("PLAYING", castDevice.mediaStatus().getString("playerState"));

		GoogleCastDiscoveryTest.await(() -> state().equals("STOPPED"));
		assertEquals("FINISHED", castDevice.mediaStatus().getString("idleReason"));
		assertNull(call(avTransport, "GetMediaInfo").getOutput("CurrentURI").getValue());
	}

	static String state() {
		// Returns the current transport state of instance 0, for example PLAYING or STOPPED.
		return call(avTransport, "GetTransportInfo").getOutput("CurrentTransportState").toString();
	}

	/**
	 * Builds DIDL-Lite metadata for one music track with title Tone, artist Tester, album art on
	 * the media server, and a res element carrying the given sample frequency and duration.
	 */
	static String didl(String uri, int sampleFrequency, String duration) {
		return "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" "
				+ "xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\"><item id=\"1\" parentID=\"0\" restricted=\"1\"><dc:title>Tone</dc:title>"
				+ "<upnp:artist>Tester</upnp:artist><upnp:albumArtURI>http://" + host + ":58068/art.jpg</upnp:albumArtURI>"
				+ "<upnp:class>object.item.audioItem.musicTrack</upnp:class><res protocolInfo=\"http-get:*:audio/wav:*\" sampleFrequency=\""
				+ sampleFrequency + "\" duration=\"" + duration + "\">" + uri + "</res></item></DIDL-Lite>";
	}

	// the action on instance 0 with the other arguments given (name, value...), which must succeed
	static ActionInvocation call(Service service, String actionName, String... arguments) {
		// Arguments come in name, value pairs, each value parsed with its argument's datatype; an
		// odd count would read past the end of the array.
		Action action = service.getAction(actionName);
		ActionInvocation invocation = new ActionInvocation(action);
		invocation.setInput("InstanceID", action.getInputArgument("InstanceID").getDatatype().valueOf("0"));
		for (int i = 0; i < arguments.length; i += 2)
			invocation.setInput(arguments[i], action.getInputArgument(arguments[i]).getDatatype().valueOf(arguments[i + 1]));
		MainServiceTest.run(lan, invocation);
		return invocation;
	}

	// two seconds of silence at the sample rate the name gives (192 kHz or 8 kHz)
	static void serveWav(HttpExchange exchange) throws java.io.IOException {
		float rate = exchange.getRequestURI().getPath().contains("192k") ? 192000 : 8000;
		ByteArrayOutputStream wav = new ByteArrayOutputStream();
		// The audio is 16-bit mono, so two seconds is rate × 2 frames of 2 bytes each: at 8000 Hz
		// that is 16000 frames in 32000 zero bytes.
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[(int) rate * 4]), new AudioFormat(rate, 16, 1, true, false), (long) rate * 2),
				AudioFileFormat.Type.WAVE, wav);
		exchange.getResponseHeaders().set("Content-Type", "audio/wav");
		// The WAV is built in memory first so its length can be sent as the content length.
		exchange.sendResponseHeaders(200, wav.size());
		try (OutputStream out = exchange.getResponseBody()) {
			wav.writeTo(out);
		}
	}
}
