/*
 * Bridges UPnP control points to one Google Cast device. Actions on the AVTransportService and
 * RenderingControlService inner classes reach the device through openSession, load and
 * mediaCommand, and every device answer passes through request into onStatus. Statuses the device
 * sends on its own arrive on the channel's reader thread through onMessage and go to onStatus too.
 * The renderer's monitor guards all transport and volume fields; network waits happen outside it,
 * and sessionLock, always taken before the monitor, makes concurrent callers share one channel and
 * one app launch. A change only marks tick counters, which the shared events thread turns into
 * LastChange events.
 */
package com.evvera.upnp.googlecast;

import com.evvera.bubbleupnpserver.server.Constants;
import com.evvera.bubbleupnpserver.server.Main;
import com.evvera.bubbleupnpserver.server.model.RendererDeviceOptions;
import com.evvera.castv2.channel.CastChannel;
import com.evvera.common.utils.HttpUtils;
import com.evvera.upnp.transcoding.TranscodingClient;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import javax.xml.transform.Source;

import org.apache.http.client.HttpClient;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.ModelUtil;
import org.jupnp.model.ValidationException;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.meta.ModelDetails;
import org.jupnp.model.types.ErrorCode;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.model.types.UnsignedIntegerTwoBytes;
import org.jupnp.support.avtransport.AVTransportErrorCode;
import org.jupnp.support.avtransport.AVTransportException;
import org.jupnp.support.avtransport.AbstractAVTransportService;
import org.jupnp.support.avtransport.lastchange.AVTransportLastChangeParser;
import org.jupnp.support.connectionmanager.ConnectionManagerService;
import org.jupnp.support.contentdirectory.DIDLParser;
import org.jupnp.support.lastchange.LastChange;
import org.jupnp.support.lastchange.LastChangeAwareServiceManager;
import org.jupnp.support.lastchange.LastChangeDelegator;
import org.jupnp.support.lastchange.LastChangeParser;
import org.jupnp.support.model.Channel;
import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.DeviceCapabilities;
import org.jupnp.support.model.MediaInfo;
import org.jupnp.support.model.PersonWithRole;
import org.jupnp.support.model.PlayMode;
import org.jupnp.support.model.PositionInfo;
import org.jupnp.support.model.ProtocolInfo;
import org.jupnp.support.model.ProtocolInfos;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.SeekMode;
import org.jupnp.support.model.StorageMedium;
import org.jupnp.support.model.TransportAction;
import org.jupnp.support.model.TransportInfo;
import org.jupnp.support.model.TransportSettings;
import org.jupnp.support.model.TransportState;
import org.jupnp.support.model.TransportStatus;
import org.jupnp.support.model.item.Item;
import org.jupnp.support.renderingcontrol.AbstractAudioRenderingControl;
import org.jupnp.support.renderingcontrol.RenderingControlException;
import org.jupnp.support.renderingcontrol.lastchange.RenderingControlLastChangeParser;

/**
 * A Google Cast device found on the LAN (mDNS), presented as a UPnP AV MediaRenderer local device
 * named after it. Its UDN derives from the cast device id, so a device keeps its UDN across runs.
 * Its ConnectionManager lists the formats a cast device plays; a group plays audio only.
 *
 * Its AVTransport and RenderingControl drive a cast session (CastChannel, opened on first use): the
 * app castAppId is launched on the device, and the transport URI is LOADed into its media player
 * with the title, artist, album and album art of the URI's DIDL metadata. Media the device can't
 * play (a MIME type not among the sinks, or audio above 96 kHz) is loaded as this server's
 * /chromecast/transcode URL (TranscodingClient); album art goes through this server's
 * /stream/image when isAlbumArtTranscodingSupported. The device's MEDIA_STATUS and RECEIVER_STATUS
 * give the transport state, the position, the volume and the mute; each change is evented
 * (LastChange). At the end of a track the transport is STOPPED, its URI cleared when
 * resetTransportURIOnTrackEnd.
 */
public class GoogleCastMediaRenderer implements CastChannel.Listener {
	private static final Logger log = Logger.getLogger(GoogleCastMediaRenderer.class.getName());

	/**
	 * Group renderers get only this list; isSink matches a content type against these formats
	 * case-insensitively.
	 */
	private static final String AUDIO_SINKS = "http-get:*:audio/mpeg:*,http-get:*:audio/mp4:*,http-get:*:audio/aac:*,"
			+ "http-get:*:audio/flac:*,http-get:*:audio/wav:*,http-get:*:audio/ogg:*,http-get:*:audio/webm:*";
	/**
	 * The leading comma lets this string be appended to AUDIO_SINKS as one comma-separated list.
	 */
	private static final String VIDEO_IMAGE_SINKS = ",http-get:*:video/mp4:*,http-get:*:video/webm:*,"
			+ "http-get:*:image/jpeg:*,http-get:*:image/png:*,http-get:*:image/gif:*,http-get:*:image/webp:*";
	/**
	 * A resource with a sample frequency above this is transcoded even when its type is a sink,
	 * e.g. 192000 Hz audio/flac; a resource with no sample frequency is never transcoded for this
	 * reason.
	 */
	private static final int MAX_SAMPLERATE = 96000;
	private static final UnsignedIntegerFourBytes INSTANCE_ID = new UnsignedIntegerFourBytes(0);
	/**
	 * REQUEST_TIMEOUT_MS bounds receiver and media commands; LOAD_TIMEOUT_MS bounds only the LOAD,
	 * and bind derives the service lock timeout from it.
	 */
	private static final int REQUEST_TIMEOUT_MS = 10000, LOAD_TIMEOUT_MS = 30000;

	/**
	 * The LastChange events of all renderers, sent in turn: a change goes out at the next two ticks,
	 * 500 ms apart, since jUPnP drops an event that comes within 200 ms of the last one a
	 * subscriber got (its initial event too).
	 */
	private static final ScheduledExecutorService events = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread thread = new Thread(r, "GoogleCastMediaRenderer-events");
		// A daemon thread, so the shared executor doesn't keep the JVM running.
		thread.setDaemon(true);
		return thread;
	});
	private static final int EVENT_TICK_MS = 500;

	private final String hostAddress;
	private final int port;
	private final String displayName;
	private final String castAppId;
	private final TranscodingClient transcodingClient;
	private final HttpClient httpClient;
	private final String lanIp;
	private final int httpPort;
	private final boolean resetTransportURIOnTrackEnd;
	private final boolean isAlbumArtTranscodingSupported;
	/**
	 * One list, used both by the ConnectionManager's sink protocol infos and by isSink when
	 * deciding whether to transcode.
	 */
	private final ProtocolInfos sinks;
	private final LocalDevice device;
	private final LastChangeAwareServiceManager<AVTransportService> avTransport;
	private final LastChangeAwareServiceManager<RenderingControlService> renderingControl;
	private RendererDeviceOptions deviceConfig;
	/**
	 * Set once by release and never reset; openChannel refuses to open a channel afterwards.
	 */
	private boolean released;
	private final ScheduledFuture<?> eventTicks;
	// the ticks that still send a change
	private int avTransportTicks, renderingControlTicks;

	// held while the session is opened (the app launched): never while the reader thread waits for this object
	private final Object sessionLock = new Object();
	/**
	 * Null until openChannel; onClosed clears it only when the closed channel is this one.
	 */
	private CastChannel channel;
	/**
	 * Set together by openSession and cleared together by onClosed or by a RECEIVER_STATUS that no
	 * longer lists the session; transportId is where media messages are sent.
	 */
	private String sessionId, transportId;
	/**
	 * Zero means no media is loaded: mediaCommand refuses, and play loads instead of resuming.
	 */
	private int mediaSessionId;
	// a LOAD is under way: statuses the device sends on its own are of the media it replaces
	private boolean loading;

	/**
	 * An empty uri means no media; setURI and getResource match resources against it.
	 */
	private String uri = "", uriMetaData = "";
	private Item item;
	private TransportState state = TransportState.NO_MEDIA_PRESENT;
	private TransportStatus status = TransportStatus.OK;
	/**
	 * Seconds; position is as of positionNanos, and getPosition extrapolates from there.
	 */
	private double duration, position;
	private long positionNanos;
	/**
	 * Percent, 0 to 100, of the device's 0.0 to 1.0 level.
	 */
	private int volume = 100;
	private boolean muted;

	public GoogleCastMediaRenderer(String hostAddress, int port, String fn, String friendlyName, String id, String appVersion,
			String ic, boolean isGroup, String castAppId, TranscodingClient transcodingClient, HttpClient httpClient,
			String lanIp, int httpPort, boolean resetTransportURIOnTrackEnd, boolean isAlbumArtTranscodingSupported)
			throws ValidationException {
		this.hostAddress = hostAddress;
		this.port = port;
		this.displayName = friendlyName;
		this.castAppId = castAppId;
		this.transcodingClient = transcodingClient;
		this.httpClient = httpClient;
		this.lanIp = lanIp;
		this.httpPort = httpPort;
		this.resetTransportURIOnTrackEnd = resetTransportURIOnTrackEnd;
		this.isAlbumArtTranscodingSupported = isAlbumArtTranscodingSupported;

		// A group gets audio formats only, so video or image content for a group is transcoded or
		// offered as is.
		sinks = new ProtocolInfos(isGroup ? AUDIO_SINKS : AUDIO_SINKS + VIDEO_IMAGE_SINKS);
		LocalService<ConnectionManagerService> connectionManager = new AnnotationLocalServiceBinder().read(ConnectionManagerService.class);
		connectionManager.setManager(new DefaultServiceManager<ConnectionManagerService>(connectionManager, null) {
			@Override
			protected ConnectionManagerService createServiceInstance() {
				// No source protocols: the renderer only receives media.
				return new ConnectionManagerService(new ProtocolInfos(), sinks);
			}
		});
		// jUPnP 2.7.1 lacks the LastChange schemas these parsers name: they go without validation
		LastChangeParser avTransportEvents = new AVTransportLastChangeParser() {
			@Override
			protected Source[] getSchemaSources() {
				return null;
			}
		};
		LastChangeParser renderingControlEvents = new RenderingControlLastChangeParser() {
			@Override
			protected Source[] getSchemaSources() {
				return null;
			}
		};
		// Each parser serves both its LastChange and its manager, so events are built and sent
		// with the same parser.
		avTransport = bind(AVTransportService.class, new AVTransportService(new LastChange(avTransportEvents)), avTransportEvents);
		renderingControl = bind(RenderingControlService.class, new RenderingControlService(new LastChange(renderingControlEvents)), renderingControlEvents);

		// nameUUIDFromBytes makes a name-based UUID from the bytes, so the same cast id always
		// yields the same UDN.
		UDN udn = new UDN(UUID.nameUUIDFromBytes((Constants.APP_PACKAGE + ".googlecast." + id).getBytes(StandardCharsets.UTF_8)));
		device = new LocalDevice(new DeviceIdentity(udn), new UDADeviceType("MediaRenderer", 1),
				new DeviceDetails(friendlyName, new ManufacturerDetails("Google Inc."), new ModelDetails(fn, "Google Cast device", appVersion)),
				new LocalService[] { connectionManager, avTransport.getService(), renderingControl.getService() });
		// Fixed delay: the next tick starts 500 ms after the previous one ends, so a slow fire
		// never runs ticks back to back.
		eventTicks = events.scheduleWithFixedDelay(this::sendEvents, EVENT_TICK_MS, EVENT_TICK_MS, TimeUnit.MILLISECONDS);
	}

	// the service, whose actions wait for the device (a LOAD up to LOAD_TIMEOUT_MS) while they hold its lock
	@SuppressWarnings("unchecked")
	private static <T extends LastChangeDelegator> LastChangeAwareServiceManager<T> bind(Class<T> type, T implementation, LastChangeParser parser) {
		LocalService<T> service = new AnnotationLocalServiceBinder().read(type);
		// Every createServiceInstance returns the one implementation built by the renderer, so the
		// renderer and jUPnP share the same service object.
		LastChangeAwareServiceManager<T> manager = new LastChangeAwareServiceManager<T>(service, parser) {
			@Override
			protected T createServiceInstance() {
				return implementation;
			}

			@Override
			protected int getLockTimeoutMillis() {
				// 2 × 30000 = 60000 ms, so an action waiting for the lock can outlast a LOAD that
				// runs to its full timeout.
				return 2 * LOAD_TIMEOUT_MS;
			}
		};
		service.setManager(manager);
		return manager;
	}

	public LocalDevice getDevice() {
		return device;
	}

	public void setDeviceConfig(RendererDeviceOptions deviceConfig) {
		this.deviceConfig = deviceConfig;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getIpAddress() {
		return hostAddress;
	}

	/**
	 * The device is no longer presented: its cast channel is closed, after the app this renderer
	 * launched is stopped when stopSession.
	 */
	public void release(boolean stopSession) {
		// The channel and session are read under the monitor, and the STOP request and close run
		// outside it, so the reader thread's onMessage can still take the monitor during the 2000
		// ms wait.
		CastChannel ch;
		String sid;
		synchronized (this) {
			if (released)
				return;
			released = true;
			// cancel(false) lets a tick that is already running finish; no further ticks start.
			eventTicks.cancel(false);
			ch = channel;
			sid = sessionId;
		}
		if (ch != null) {
			// STOP is sent only when a session was launched and stopSession asks for it; a failure
			// is logged and the channel is closed anyway.
			if (stopSession && sid != null) {
				try {
					ch.request(CastChannel.NS_RECEIVER, CastChannel.RECEIVER_ID, new JSONObject().put("type", "STOP").put("sessionId", sid), 2000);
				} catch (IOException e) {
					log.warning(String.format("%s: stopping the cast session failed: %s", displayName, e));
				}
			}
			ch.close();
		}
		log.info(String.format("released Google Cast renderer %s (%s:%d)", displayName, hostAddress, port));
	}

	// the open channel to the device, with its receiver status read
	private CastChannel openChannel() throws IOException {
		// sessionLock, then the monitor: concurrent callers wait here rather than each opening a
		// channel.
		synchronized (sessionLock) {
			synchronized (this) {
				if (released)
					throw new IOException("renderer released");
				if (channel != null)
					return channel;
			}
			// The connection is made outside the monitor; this renderer is the listener, so
			// onMessage and onClosed come back to it.
			CastChannel ch = new CastChannel(hostAddress, port, this);
			// Stored before GET_STATUS, so onClosed recognises this channel if it closes during
			// that request.
			synchronized (this) {
				channel = ch;
			}
			// The answer goes through onStatus, which reads the device's volume and mute into this
			// renderer.
			request(ch, CastChannel.NS_RECEIVER, CastChannel.RECEIVER_ID, new JSONObject().put("type", "GET_STATUS"), "RECEIVER_STATUS", REQUEST_TIMEOUT_MS);
			return ch;
		}
	}

	// the channel, connected to the app castAppId, launched unless this renderer has it running
	private CastChannel openSession() throws IOException {
		synchronized (sessionLock) {
			CastChannel ch = openChannel();
			synchronized (this) {
				// A session recorded by this renderer is reused; a RECEIVER_STATUS without it
				// would have cleared sessionId.
				if (sessionId != null)
					return ch;
			}
			JSONObject answer = request(ch, CastChannel.NS_RECEIVER, CastChannel.RECEIVER_ID,
					new JSONObject().put("type", "LAUNCH").put("appId", castAppId), "RECEIVER_STATUS", REQUEST_TIMEOUT_MS);
			// onStatus has already processed this answer, but with sessionId still null it did not
			// check the session. The app is found by appId, e.g. appId equal to castAppId with
			// transportId T and sessionId S: the channel connects to T, and S and T are recorded.
			JSONArray apps = answer.getJSONObject("status").optJSONArray("applications");
			for (int i = 0; apps != null && i < apps.length(); i++) {
				JSONObject app = apps.getJSONObject(i);
				if (castAppId.equals(app.optString("appId"))) {
					ch.connect(app.getString("transportId"));
					synchronized (this) {
						sessionId = app.getString("sessionId");
						transportId = app.getString("transportId");
					}
					return ch;
				}
			}
			// A RECEIVER_STATUS that lacks the app fails the launch and leaves sessionId null, so
			// the next call launches again.
			throw new IOException("app not running after LAUNCH: " + castAppId);
		}
	}

	/**
	 * Sends a request and takes in the device's answer as any status it sends; IOException unless
	 * the answer is of the expected type.
	 */
	private JSONObject request(CastChannel ch, String namespace, String destinationId, JSONObject payload, String expectedType, int timeoutMs) throws IOException {
		// The type is read first so the error message names the request.
		String type = payload.getString("type");
		JSONObject answer = ch.request(namespace, destinationId, payload, timeoutMs);
		// Any answer is taken in as a status with answer true, even one of an unexpected type, so
		// a MEDIA_STATUS answer counts while a LOAD is under way.
		onStatus(answer, true);
		// An answer of any other type, such as an error message, becomes an IOException carrying
		// the whole payload.
		if (!expectedType.equals(answer.optString("type")))
			throw new IOException(String.format("%s %s failed: %s", displayName, type, answer));
		return answer;
	}

	// PLAY, PAUSE, SEEK or STOP of the media loaded
	private void mediaCommand(JSONObject payload) throws IOException {
		CastChannel ch;
		String transport;
		// The channel, transport and mediaSessionId are read under the monitor; the request then
		// waits outside it.
		synchronized (this) {
			if (mediaSessionId == 0)
				throw new IOException("no media loaded");
			ch = channel;
			transport = transportId;
			payload.put("mediaSessionId", mediaSessionId);
		}
		// Media commands go to the app's transportId, and the MEDIA_STATUS answer updates the
		// state through onStatus.
		request(ch, CastChannel.NS_MEDIA, transport, payload, "MEDIA_STATUS", REQUEST_TIMEOUT_MS);
	}

	@Override
	public void onMessage(String namespace, JSONObject payload) {
		// answer false: while a LOAD is under way, onStatus ignores the MEDIA_STATUS the device
		// sends on its own.
		onStatus(payload, false);
	}

	@Override
	public synchronized void onClosed(CastChannel closed) {
		// A channel that has already been replaced is ignored.
		if (closed != channel)
			return;
		channel = null;
		sessionId = null;
		transportId = null;
		// idle with no reason: STOPPED without an error status.
		if (mediaSessionId != 0)
			idle("");
	}

	private synchronized void onStatus(JSONObject payload, boolean answer) {
		String type = payload.optString("type");
		if (type.equals("RECEIVER_STATUS")) {
			JSONObject receiver = payload.getJSONObject("status");
			JSONObject level = receiver.optJSONObject("volume");
			if (level != null) {
				// The level is a fraction; 0.37 becomes 37. A missing level keeps the current
				// value, e.g. volume 45 gives the default 0.45 and stays 45.
				volume = (int) Math.round(level.optDouble("level", volume / 100.0) * 100);
				muted = level.optBoolean("muted", muted);
				// Evented even when unchanged, since any volume object in the status counts as a
				// change.
				renderingControlTicks = 2;
			}
			JSONArray apps = receiver.optJSONArray("applications");
			boolean running = false;
			for (int i = 0; apps != null && i < apps.length(); i++)
				running |= apps.getJSONObject(i).optString("sessionId").equals(sessionId);
			// The device no longer runs this renderer's session, e.g. another app was launched on
			// it; the media is treated as gone too.
			if (sessionId != null && !running) {
				log.info(String.format("%s: cast session %s ended", displayName, sessionId));
				sessionId = null;
				transportId = null;
				if (mediaSessionId != 0)
					idle("");
			}
		} else if (type.equals("MEDIA_STATUS") && (answer || !loading)) {
			JSONArray statuses = payload.getJSONArray("status");
			// An empty status list means nothing is loaded any more.
			if (statuses.length() == 0) {
				if (mediaSessionId != 0)
					idle("");
				return;
			}
			// Only the first media session in the list is followed.
			JSONObject media = statuses.getJSONObject(0);
			if (media.optString("playerState").equals("IDLE")) {
				idle(media.optString("idleReason"));
				return;
			}
			// The id of the loaded media; later PLAY, PAUSE, SEEK and STOP commands carry it.
			mediaSessionId = media.getInt("mediaSessionId");
			// position and positionNanos are set together, so getPosition extrapolates from this
			// status.
			position = media.optDouble("currentTime", position);
			positionNanos = System.nanoTime();
			if (media.optJSONObject("media") != null)
				duration = media.getJSONObject("media").optDouble("duration", duration);
			// Other player states update position and duration but leave the transport state as it
			// was.
			switch (media.optString("playerState")) {
			case "PLAYING":
				setState(TransportState.PLAYING);
				break;
			case "PAUSED":
				setState(TransportState.PAUSED_PLAYBACK);
				break;
			case "BUFFERING":
				setState(TransportState.TRANSITIONING);
				break;
			}
		}
	}

	// no media loaded any more: STOPPED; FINISHED is the end of the track, ERROR a failure
	private void idle(String idleReason) {
		// Every caller holds the monitor.
		mediaSessionId = 0;
		position = 0;
		// ERROR_OCCURRED stays until load or setAVTransportURI sets OK again.
		if (idleReason.equals("ERROR"))
			status = TransportStatus.ERROR_OCCURRED;
		if (idleReason.equals("FINISHED") && resetTransportURIOnTrackEnd)
			setURI("", "");
		// STOPPED in every case, even when the URI has just been cleared.
		setState(TransportState.STOPPED);
	}

	private void setState(TransportState state) {
		this.state = state;
		// Two ticks, so the change goes out twice, 500 ms apart.
		avTransportTicks = 2;
	}

	private synchronized void setURI(String uri, String uriMetaData) {
		this.uri = uri;
		this.uriMetaData = uriMetaData;
		item = null;
		duration = 0;
		// Empty or NOT_IMPLEMENTED metadata is not parsed; item stays null and duration 0.
		if (!uriMetaData.isEmpty() && !uriMetaData.equals("NOT_IMPLEMENTED")) {
			try {
				List<Item> items = new DIDLParser().parse(uriMetaData).getItems();
				item = items.isEmpty() ? null : items.get(0);
			} catch (Exception e) {
				log.warning(String.format("%s: bad DIDL metadata: %s", displayName, e));
			}
		}
		Res res = getResource();
		if (res != null && res.getDuration() != null)
			duration = ModelUtil.fromTimeString(res.getDuration());
	}

	// the item's resource of the transport URI, else its first one; null without metadata
	private Res getResource() {
		// Callers hold the monitor.
		if (item == null || item.getResources().isEmpty())
			return null;
		for (Res res : item.getResources())
			if (uri.equals(res.getValue()))
				return res;
		return item.getFirstResource();
	}

	private void sendEvents() {
		boolean avTransportChanged, renderingControlChanged;
		synchronized (this) {
			// Each tick sends a pending change and counts it down: a change sets 2, the first tick
			// sends and leaves 1, the second sends and leaves 0.
			avTransportChanged = avTransportTicks > 0;
			renderingControlChanged = renderingControlTicks > 0;
			avTransportTicks = Math.max(0, avTransportTicks - 1);
			renderingControlTicks = Math.max(0, renderingControlTicks - 1);
		}
		// Fired outside the monitor. The state for the event is read when fire runs, so both sends
		// of a change carry the latest state.
		if (avTransportChanged)
			fire(avTransport);
		if (renderingControlChanged)
			fire(renderingControl);
	}

	// the event of the service's current state, sent once the action under way is done
	private <T extends LastChangeDelegator> void fire(LastChangeAwareServiceManager<T> manager) {
		try {
			T service = manager.getImplementation();
			service.appendCurrentState(service.getLastChange(), INSTANCE_ID);
			manager.fireLastChange();
		} catch (Exception e) {
			log.warning(String.format("%s: LastChange event failed: %s", displayName, e));
		}
	}

	// seconds since the start of the track, as of the last status
	private synchronized double getPosition() {
		// Time only advances while PLAYING. E.g. position 10 s and 2.5 s since the status give
		// 12.5 s; with a duration of 12 s the result is 12 s.
		double elapsed = state == TransportState.PLAYING ? (System.nanoTime() - positionNanos) / 1e9 : 0;
		return duration > 0 ? Math.min(duration, position + elapsed) : position + elapsed;
	}

	/**
	 * The LOAD message's media: the transport URI, else this server's transcoding URL for it, with
	 * its content type and the metadata.
	 */
	private JSONObject makeMedia(String uri, Item item, Res res, double duration) throws IOException {
		// The content type comes from the resource's protocol info; when it is missing or a
		// wildcard, it is asked of the URI over HTTP.
		String contentType = res != null && res.getProtocolInfo() != null ? res.getProtocolInfo().getContentFormat() : null;
		if (contentType == null || contentType.equals(ProtocolInfo.WILDCARD))
			contentType = HttpUtils.getContentType(httpClient, uri, null);
		// Parameters are dropped, e.g. audio/L16;rate=44100 gives audio/L16, which is not a sink
		// and so is transcoded.
		contentType = contentType == null ? "application/octet-stream" : contentType.split(";")[0].trim();
		String url = uri;
		// Only with a transcodingClient; without one, media is loaded as is even when the device
		// can't play it.
		if (transcodingClient != null && (!isSink(contentType) || (res != null && res.getSampleFrequency() != null && res.getSampleFrequency() > MAX_SAMPLERATE))) {
			url = transcodingClient.getTranscodeUrl(uri);
			contentType = transcodingClient.getTranscodedContentType(url);
			log.info(String.format("%s: transcoding %s as %s", displayName, uri, contentType));
		}
		// 3 is the cast music track metadata type and 0 the generic one, chosen by the final
		// content type.
		JSONObject metadata = new JSONObject().put("metadataType", contentType.startsWith("audio/") ? 3 : 0);
		if (item != null) {
			metadata.put("title", item.getTitle());
			PersonWithRole artist = item.getFirstPropertyValue(DIDLObject.Property.UPNP.ARTIST.class);
			// The first artist, else the DIDL creator; putOpt leaves the key out when the value is
			// null.
			metadata.putOpt("artist", artist != null ? artist.getName() : item.getCreator());
			metadata.putOpt("albumName", item.getFirstPropertyValue(DIDLObject.Property.UPNP.ALBUM.class));
			URI albumArt = item.getFirstPropertyValue(DIDLObject.Property.UPNP.ALBUM_ART_URI.class);
			if (albumArt != null)
				metadata.put("images", new JSONArray().put(new JSONObject().put("url", getAlbumArtUrl(albumArt.toString()))));
		}
		JSONObject media = new JSONObject().put("contentId", url).put("streamType", "BUFFERED").put("contentType", contentType).put("metadata", metadata);
		// Sent only when known, i.e. positive.
		if (duration > 0)
			media.put("duration", duration);
		return media;
	}

	private boolean isSink(String contentType) {
		// E.g. Audio/FLAC matches the sink audio/flac.
		for (ProtocolInfo sink : sinks)
			if (sink.getContentFormat().equalsIgnoreCase(contentType))
				return true;
		return false;
	}

	// http(s) album art through this server's /stream/image (as a JPEG at most 1024 wide) when supported
	private String getAlbumArtUrl(String url) {
		// URLs that don't start with http go to the device unchanged.
		if (!isAlbumArtTranscodingSupported || !url.startsWith("http"))
			return url;
		return Main.getInstance().getBridge().getProxyUrlBuilder().makeProxyUrl(lanIp, httpPort,
				Main.getInstance().getOptions().makeContextPath("/stream/image"), url, null, false) + "?w=1024";
	}

	// the transport URI loaded into the device's player, which plays it
	private void load() throws IOException {
		String loadUri;
		Item loadItem;
		Res res;
		double loadDuration;
		// The URI and metadata are taken under the monitor, so a concurrent setAVTransportURI
		// doesn't change what is loaded midway.
		synchronized (this) {
			if (uri.isEmpty())
				throw new IOException("no transport URI");
			loadUri = uri;
			loadItem = item;
			res = getResource();
			loadDuration = duration;
			// From here on, onStatus ignores the MEDIA_STATUS the device sends on its own, which
			// would describe the media being replaced.
			loading = true;
			status = TransportStatus.OK;
			setState(TransportState.TRANSITIONING);
		}
		try {
			// Built before the session is opened, so a failed content type lookup fails the play
			// without launching the app.
			JSONObject media = makeMedia(loadUri, loadItem, res, loadDuration);
			CastChannel ch = openSession();
			String session, transport;
			synchronized (this) {
				session = sessionId;
				transport = transportId;
			}
			// Plays from the start; the MEDIA_STATUS answer sets mediaSessionId and the state
			// despite loading being set.
			request(ch, CastChannel.NS_MEDIA, transport, new JSONObject().put("type", "LOAD").put("sessionId", session)
					.put("media", media).put("autoplay", true).put("currentTime", 0), "MEDIA_STATUS", LOAD_TIMEOUT_MS);
		} catch (IOException | RuntimeException e) {
			synchronized (this) {
				status = TransportStatus.ERROR_OCCURRED;
				setState(TransportState.STOPPED);
			}
			throw e;
		} finally {
			synchronized (this) {
				// Cleared in every case, so later statuses from the device are followed again.
				loading = false;
			}
		}
	}

	private static AVTransportException failed(IOException e) {
		return new AVTransportException(ErrorCode.ACTION_FAILED, e.getMessage());
	}

	/**
	 * An inner class: its actions take the renderer's monitor for the shared fields and call the
	 * renderer's device methods.
	 */
	public class AVTransportService extends AbstractAVTransportService {

		AVTransportService(LastChange lastChange) {
			super(lastChange);
		}

		@Override
		public UnsignedIntegerFourBytes[] getCurrentInstanceIds() {
			return new UnsignedIntegerFourBytes[] { INSTANCE_ID };
		}

		@Override
		public void setAVTransportURI(UnsignedIntegerFourBytes instanceId, String currentURI, String currentURIMetaData) throws AVTransportException {
			boolean stop;
			synchronized (GoogleCastMediaRenderer.this) {
				// Null arguments become empty strings; an empty URI leaves NO_MEDIA_PRESENT.
				setURI(currentURI == null ? "" : currentURI, currentURIMetaData == null ? "" : currentURIMetaData);
				stop = mediaSessionId != 0;
				status = TransportStatus.OK;
				setState(uri.isEmpty() ? TransportState.NO_MEDIA_PRESENT : TransportState.STOPPED);
			}
			// Media still loaded from the previous URI is stopped on the device, outside the
			// monitor since the request waits for an answer.
			if (stop)
				stop(instanceId);
		}

		@Override
		public void setNextAVTransportURI(UnsignedIntegerFourBytes instanceId, String nextURI, String nextURIMetaData) throws AVTransportException {
			throw new AVTransportException(ErrorCode.OPTIONAL_ACTION);
		}

		@Override
		public MediaInfo getMediaInfo(UnsignedIntegerFourBytes instanceId) {
			synchronized (GoogleCastMediaRenderer.this) {
				// One track when a URI is set, else none; the duration is truncated to whole
				// seconds.
				return new MediaInfo(uri, uriMetaData, new UnsignedIntegerFourBytes(uri.isEmpty() ? 0 : 1), ModelUtil.toTimeString((long) duration), StorageMedium.NETWORK);
			}
		}

		@Override
		public TransportInfo getTransportInfo(UnsignedIntegerFourBytes instanceId) {
			synchronized (GoogleCastMediaRenderer.this) {
				return new TransportInfo(state, status);
			}
		}

		@Override
		public PositionInfo getPositionInfo(UnsignedIntegerFourBytes instanceId) {
			synchronized (GoogleCastMediaRenderer.this) {
				// Relative and absolute time are both the extrapolated position truncated, e.g.
				// 12.9 s gives 0:00:12.
				String time = ModelUtil.toTimeString((long) getPosition());
				return new PositionInfo(uri.isEmpty() ? 0 : 1, ModelUtil.toTimeString((long) duration), uriMetaData, uri, time, time, Integer.MAX_VALUE, Integer.MAX_VALUE);
			}
		}

		@Override
		public DeviceCapabilities getDeviceCapabilities(UnsignedIntegerFourBytes instanceId) {
			return new DeviceCapabilities(new StorageMedium[] { StorageMedium.NETWORK });
		}

		@Override
		public TransportSettings getTransportSettings(UnsignedIntegerFourBytes instanceId) {
			return new TransportSettings(PlayMode.NORMAL);
		}

		@Override
		public void stop(UnsignedIntegerFourBytes instanceId) throws AVTransportException {
			synchronized (GoogleCastMediaRenderer.this) {
				// With nothing loaded, no request is sent; only the state is set again.
				if (mediaSessionId == 0) {
					setState(uri.isEmpty() ? TransportState.NO_MEDIA_PRESENT : TransportState.STOPPED);
					return;
				}
			}
			try {
				mediaCommand(new JSONObject().put("type", "STOP"));
			} catch (IOException e) {
				throw failed(e);
			}
		}

		@Override
		public void play(UnsignedIntegerFourBytes instanceId, String speed) throws AVTransportException {
			try {
				boolean loaded;
				synchronized (GoogleCastMediaRenderer.this) {
					loaded = mediaSessionId != 0;
				}
				// Loaded media resumes with PLAY; otherwise the transport URI is loaded, with
				// autoplay. speed is ignored.
				if (loaded)
					mediaCommand(new JSONObject().put("type", "PLAY"));
				else
					load();
			} catch (IOException e) {
				throw failed(e);
			}
		}

		@Override
		public void pause(UnsignedIntegerFourBytes instanceId) throws AVTransportException {
			try {
				mediaCommand(new JSONObject().put("type", "PAUSE"));
			} catch (IOException e) {
				throw failed(e);
			}
		}

		@Override
		public void record(UnsignedIntegerFourBytes instanceId) throws AVTransportException {
			throw new AVTransportException(ErrorCode.OPTIONAL_ACTION);
		}

		@Override
		public void seek(UnsignedIntegerFourBytes instanceId, String unit, String target) throws AVTransportException {
			// Only relative time is accepted; the target becomes seconds, e.g. 0:01:30 gives 90.
			if (SeekMode.valueOrExceptionOf(unit) != SeekMode.REL_TIME)
				throw new AVTransportException(AVTransportErrorCode.SEEKMODE_NOT_SUPPORTED, unit);
			try {
				mediaCommand(new JSONObject().put("type", "SEEK").put("currentTime", ModelUtil.fromTimeString(target)));
			} catch (IOException e) {
				throw failed(e);
			}
		}

		@Override
		public void next(UnsignedIntegerFourBytes instanceId) throws AVTransportException {
			throw new AVTransportException(AVTransportErrorCode.TRANSITION_NOT_AVAILABLE);
		}

		@Override
		public void previous(UnsignedIntegerFourBytes instanceId) throws AVTransportException {
			throw new AVTransportException(AVTransportErrorCode.TRANSITION_NOT_AVAILABLE);
		}

		@Override
		public void setPlayMode(UnsignedIntegerFourBytes instanceId, String newPlayMode) throws AVTransportException {
			// NORMAL is accepted and changes nothing; any other mode is refused.
			if (!PlayMode.NORMAL.name().equals(newPlayMode))
				throw new AVTransportException(AVTransportErrorCode.PLAYMODE_NOT_SUPPORTED, newPlayMode);
		}

		@Override
		public void setRecordQualityMode(UnsignedIntegerFourBytes instanceId, String newRecordQualityMode) throws AVTransportException {
			throw new AVTransportException(ErrorCode.OPTIONAL_ACTION);
		}

		@Override
		protected TransportAction[] getCurrentTransportActions(UnsignedIntegerFourBytes instanceId) {
			synchronized (GoogleCastMediaRenderer.this) {
				// TRANSITIONING and NO_MEDIA_PRESENT offer no actions.
				switch (state) {
				case PLAYING:
					return new TransportAction[] { TransportAction.Stop, TransportAction.Pause, TransportAction.Seek };
				case PAUSED_PLAYBACK:
					return new TransportAction[] { TransportAction.Play, TransportAction.Stop, TransportAction.Seek };
				case STOPPED:
					return new TransportAction[] { TransportAction.Play };
				default:
					return new TransportAction[0];
				}
			}
		}
	}

	/**
	 * Reads come from the fields onStatus fills; writes send SET_VOLUME, and the RECEIVER_STATUS
	 * answer updates those fields and events the change.
	 */
	public class RenderingControlService extends AbstractAudioRenderingControl {

		RenderingControlService(LastChange lastChange) {
			super(lastChange);
		}

		@Override
		public UnsignedIntegerFourBytes[] getCurrentInstanceIds() {
			return new UnsignedIntegerFourBytes[] { INSTANCE_ID };
		}

		@Override
		protected Channel[] getCurrentChannels() {
			return new Channel[] { Channel.Master };
		}

		@Override
		public boolean getMute(UnsignedIntegerFourBytes instanceId, String channelName) throws RenderingControlException {
			// Called for its check of the channel name; only Master is offered, and the result is
			// unused.
			getChannel(channelName);
			synchronized (GoogleCastMediaRenderer.this) {
				return muted;
			}
		}

		@Override
		public void setMute(UnsignedIntegerFourBytes instanceId, String channelName, boolean desiredMute) throws RenderingControlException {
			getChannel(channelName);
			setVolume(new JSONObject().put("muted", desiredMute));
		}

		@Override
		public UnsignedIntegerTwoBytes getVolume(UnsignedIntegerFourBytes instanceId, String channelName) throws RenderingControlException {
			getChannel(channelName);
			synchronized (GoogleCastMediaRenderer.this) {
				return new UnsignedIntegerTwoBytes(volume);
			}
		}

		@Override
		public void setVolume(UnsignedIntegerFourBytes instanceId, String channelName, UnsignedIntegerTwoBytes desiredVolume) throws RenderingControlException {
			getChannel(channelName);
			// Capped at 100 and scaled, e.g. 40 gives 0.4 and 150 gives 1.0.
			setVolume(new JSONObject().put("level", Math.min(100, desiredVolume.getValue()) / 100.0));
		}

		// the device's volume set: its level or its mute
		private void setVolume(JSONObject level) throws RenderingControlException {
			try {
				// openChannel, not openSession: volume and mute work without launching the app.
				request(openChannel(), CastChannel.NS_RECEIVER, CastChannel.RECEIVER_ID, new JSONObject().put("type", "SET_VOLUME").put("volume", level),
						"RECEIVER_STATUS", REQUEST_TIMEOUT_MS);
			} catch (IOException e) {
				throw new RenderingControlException(ErrorCode.ACTION_FAILED, e.getMessage());
			}
		}
	}
}
