/*
 * Stands in for a Google Cast device on the LAN: advertises it by mDNS/DNS-SD (JmDNS) as a
 * "_googlecast._tcp.local." service on the cast port 8009, named "<model>-<id>" as cast devices
 * name theirs, with the TXT records a cast device publishes: id, fn (its friendly name), md (its
 * model name) and ic (its icon path). It can withdraw an advertised device again.
 *
 * Once listening, it speaks the Cast v2 protocol on that port as a cast device does: TLS with a
 * self-signed certificate, each CastMessage (com.evvera.castv2.CastProtos) framed by its 4-byte
 * big-endian length, JSON payloads. It answers PING with PONG; its receiver launches whatever app
 * it is asked to (LAUNCH), stops it (STOP), sets its volume and mute (SET_VOLUME) and answers its
 * RECEIVER_STATUS; the app's media player fetches the content URL it is told to LOAD (an URL it
 * can't fetch gives LOAD_FAILED and an IDLE status with idleReason ERROR), then PLAYs, PAUSEs,
 * SEEKs and STOPs it, its playback time advancing while PLAYING, up to the media's duration (as
 * the LOAD gives it) where it ends: IDLE with idleReason FINISHED, sent to every sender. Every
 * status it sends is kept from what it was told.
 */
package com.evvera.stubs.cast;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;
import javax.net.ssl.SSLServerSocket;

import org.json.JSONArray;
import org.json.JSONObject;

import com.evvera.castv2.CastProtos.CastMessage;
import com.evvera.stubs.net.StandInServers;

public class GoogleCastDeviceStandIn implements Closeable {

	public static final String SERVICE_TYPE = "_googlecast._tcp.local.";
	public static final int PORT = 8009;
	private static final String RECEIVER = "urn:x-cast:com.google.cast.receiver", MEDIA = "urn:x-cast:com.google.cast.media";

	private final InetAddress address;
	private final JmDNS jmDns;
	private SSLServerSocket server;
	private final List<DataOutputStream> senders = new CopyOnWriteArrayList<DataOutputStream>();
	private final ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor();

	// the receiver: its volume, the app running
	private double level = 1;
	private boolean muted;
	private String appId, sessionId, transportId;
	private int launches;
	// the app's media player
	private int mediaSessionId;
	private JSONObject media;
	private String playerState = "IDLE", idleReason;
	private double currentTime;
	private long since;

	// answers on the interface of this address
	public GoogleCastDeviceStandIn(InetAddress address) throws IOException {
		this.address = address;
		jmDns = JmDNS.create(address, "castdevices");
	}

	// a null fn or md leaves that TXT record out
	public ServiceInfo advertise(String id, String fn, String md) throws IOException {
		Map<String, String> txt = new LinkedHashMap<String, String>();
		txt.put("id", id);
		if (fn != null)
			txt.put("fn", fn);
		if (md != null)
			txt.put("md", md);
		txt.put("ic", "/setup/icon.png");
		ServiceInfo info = ServiceInfo.create(SERVICE_TYPE, (md == null ? "Cast" : md.replace(' ', '-')) + "-" + id, PORT, 0, 0, txt);
		jmDns.registerService(info);
		return info;
	}

	public void withdraw(ServiceInfo info) {
		jmDns.unregisterService(info);
	}

	// the Cast v2 protocol on the cast port, over TLS with a certificate of its own
	public void listen() throws Exception {
		File keyStore = File.createTempFile("castdevice", ".p12");
		keyStore.deleteOnExit();
		server = (SSLServerSocket) StandInServers.tls(StandInServers.makeKeyStore(keyStore, "castdevice.local")).getServerSocketFactory().createServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(address, PORT));
		start(() -> {
			try {
				while (true) {
					Socket sender = server.accept();
					start(() -> serve(sender));
				}
			} catch (IOException e) {
				// closed
			}
		});
		clock.scheduleWithFixedDelay(this::checkEnd, 100, 100, TimeUnit.MILLISECONDS);
	}

	private static void start(Runnable task) {
		Thread thread = new Thread(task, "GoogleCastDeviceStandIn");
		thread.setDaemon(true);
		thread.start();
	}

	private void serve(Socket socket) {
		try (Socket sender = socket) {
			DataInputStream in = new DataInputStream(sender.getInputStream());
			DataOutputStream out = new DataOutputStream(sender.getOutputStream());
			senders.add(out);
			try {
				while (true) {
					byte[] bytes = new byte[in.readInt()];
					in.readFully(bytes);
					CastMessage message = CastMessage.parseFrom(bytes);
					JSONObject request = new JSONObject(message.getPayloadUtf8());
					JSONObject answer = answer(message.getNamespace(), message.getDestinationId(), request);
					if (answer != null && request.has("requestId"))
						answer.put("requestId", request.getInt("requestId"));
					if (answer != null)
						send(out, message.getDestinationId(), message.getSourceId(), message.getNamespace(), answer);
				}
			} finally {
				senders.remove(out);
			}
		} catch (IOException e) {
			// the sender went away
		}
	}

	private static void send(DataOutputStream out, String sourceId, String destinationId, String namespace, JSONObject payload) throws IOException {
		byte[] bytes = CastMessage.newBuilder().setProtocolVersion(CastMessage.ProtocolVersion.CASTV2_1_0).setSourceId(sourceId)
				.setDestinationId(destinationId).setNamespace(namespace).setPayloadType(CastMessage.PayloadType.STRING)
				.setPayloadUtf8(payload.toString()).build().toByteArray();
		synchronized (out) {
			out.writeInt(bytes.length);
			out.write(bytes);
			out.flush();
		}
	}

	// a status every sender gets (destination "*")
	private void broadcast(String sourceId, String namespace, JSONObject payload) {
		for (DataOutputStream out : senders) {
			try {
				send(out, sourceId, "*", namespace, payload);
			} catch (IOException e) {
				senders.remove(out);
			}
		}
	}

	// null: no answer (CONNECT, CLOSE, PONG)
	private JSONObject answer(String namespace, String destinationId, JSONObject request) {
		String type = request.optString("type");
		switch (namespace) {
		case "urn:x-cast:com.google.cast.tp.heartbeat":
			return type.equals("PING") ? new JSONObject().put("type", "PONG") : null;
		case RECEIVER:
			return receiver(type, request);
		case MEDIA:
			if (!destinationId.equals(transportId()))
				return invalid("INVALID_DESTINATION");
			if (type.equals("LOAD"))
				return load(request);
			return player(type, request);
		default:
			// Every other namespace gets no answer here, whereas a real Cast device also answers
			// device-authentication challenges.
			return null;
		}
	}

	private synchronized JSONObject receiver(String type, JSONObject request) {
		switch (type) {
		case "GET_STATUS":
			break;
		case "LAUNCH":
			appId = request.getString("appId");
			sessionId = UUID.randomUUID().toString();
			transportId = "web-" + ++launches;
			stopMedia("INTERRUPTED");
			break;
		case "STOP":
			if (!request.optString("sessionId").equals(sessionId))
				return invalid("INVALID_SESSION_ID");
			appId = sessionId = transportId = null;
			stopMedia("CANCELLED");
			break;
		case "SET_VOLUME":
			JSONObject volume = request.getJSONObject("volume");
			level = Math.max(0, Math.min(1, volume.optDouble("level", level)));
			muted = volume.optBoolean("muted", muted);
			break;
		default:
			return invalid("INVALID_COMMAND");
		}
		return new JSONObject().put("type", "RECEIVER_STATUS").put("status", receiverStatus());
	}

	// fetches the content URL before it plays it, as a cast device does
	private JSONObject load(JSONObject request) {
		JSONObject loaded = request.getJSONObject("media");
		String error = fetch(loaded.getString("contentId"));
		synchronized (this) {
			stopMedia("INTERRUPTED");
			mediaSessionId++;
			media = loaded;
			if (error != null) {
				stopMedia("ERROR");
				broadcast(transportId, MEDIA, mediaStatusMessage());
				return new JSONObject().put("type", "LOAD_FAILED").put("detailedErrorCode", 301).put("reason", error);
			}
			currentTime = request.optDouble("currentTime", 0);
			since = System.nanoTime();
			playerState = request.optBoolean("autoplay", true) ? "PLAYING" : "PAUSED";
			idleReason = null;
			return mediaStatusMessage();
		}
	}

	// null when the URL gives content
	private static String fetch(String url) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(30000);
			try (InputStream in = connection.getInputStream()) {
				if (in.read(new byte[65536]) < 0)
					return "no content: " + url;
			} finally {
				connection.disconnect();
			}
			return null;
		} catch (IOException e) {
			return e.toString();
		}
	}

	private synchronized JSONObject player(String type, JSONObject request) {
		if (type.equals("GET_STATUS"))
			return mediaStatusMessage();
		if (media == null || playerState.equals("IDLE") || request.optInt("mediaSessionId") != mediaSessionId)
			return invalid("INVALID_MEDIA_SESSION_ID");
		switch (type) {
		case "PLAY":
			setPlayerState("PLAYING");
			break;
		case "PAUSE":
			setPlayerState("PAUSED");
			break;
		case "SEEK":
			currentTime = request.getDouble("currentTime");
			since = System.nanoTime();
			break;
		case "STOP":
			stopMedia("CANCELLED");
			break;
		default:
			return invalid("INVALID_COMMAND");
		}
		return mediaStatusMessage();
	}

	private void setPlayerState(String state) {
		currentTime = playbackTime();
		since = System.nanoTime();
		playerState = state;
	}

	private void stopMedia(String reason) {
		if (media != null && !playerState.equals("IDLE")) {
			setPlayerState("IDLE");
			idleReason = reason;
		}
	}

	// the end of the media: every sender is told
	private synchronized void checkEnd() {
		double duration = media == null ? 0 : media.optDouble("duration", 0);
		if (playerState.equals("PLAYING") && duration > 0 && playbackTime() >= duration) {
			stopMedia("FINISHED");
			currentTime = duration;
			broadcast(transportId, MEDIA, mediaStatusMessage());
		}
	}

	private double playbackTime() {
		return currentTime + (playerState.equals("PLAYING") ? (System.nanoTime() - since) / 1e9 : 0);
	}

	private synchronized String transportId() {
		return transportId;
	}

	private static JSONObject invalid(String reason) {
		return new JSONObject().put("type", "INVALID_REQUEST").put("reason", reason);
	}

	public synchronized JSONObject receiverStatus() {
		JSONArray applications = new JSONArray();
		if (appId != null)
			applications.put(new JSONObject().put("appId", appId).put("displayName", "Media Receiver").put("sessionId", sessionId)
					.put("transportId", transportId).put("namespaces", new JSONArray().put(new JSONObject().put("name", MEDIA))));
		return new JSONObject().put("applications", applications)
				.put("volume", new JSONObject().put("controlType", "attenuation").put("level", level).put("muted", muted).put("stepInterval", 0.05));
	}

	// null before any media was loaded
	public synchronized JSONObject mediaStatus() {
		if (media == null)
			return null;
		return new JSONObject().put("mediaSessionId", mediaSessionId).put("playbackRate", 1).put("playerState", playerState)
				.put("currentTime", playbackTime()).put("supportedMediaCommands", 15).put("idleReason", idleReason).put("media", media)
				.put("volume", new JSONObject().put("level", level).put("muted", muted));
	}

	private JSONObject mediaStatusMessage() {
		JSONObject status = mediaStatus();
		return new JSONObject().put("type", "MEDIA_STATUS").put("status", status == null ? new JSONArray() : new JSONArray().put(status));
	}

	@Override
	public void close() throws IOException {
		jmDns.close();
		clock.shutdownNow();
		if (server != null)
			server.close();
	}
}
