package com.evvera.upnp.googlecast;

import com.evvera.bubbleupnpserver.server.Constants;
import com.evvera.bubbleupnpserver.server.model.RendererDeviceOptions;
import com.evvera.upnp.transcoding.TranscodingClient;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.logging.Logger;

import org.apache.http.client.HttpClient;
import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.ValidationException;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.meta.ModelDetails;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;
import org.jupnp.support.connectionmanager.ConnectionManagerService;
import org.jupnp.support.model.ProtocolInfos;

/**
 * A Google Cast device found on the LAN (mDNS), presented as a UPnP AV MediaRenderer local device
 * named after it. Its UDN derives from the cast device id, so a device keeps its UDN across runs.
 * Its ConnectionManager lists the formats a cast device plays; a group plays audio only.
 */
public class GoogleCastMediaRenderer {
	private static final Logger log = Logger.getLogger(GoogleCastMediaRenderer.class.getName());

	private static final String AUDIO_SINKS = "http-get:*:audio/mpeg:*,http-get:*:audio/mp4:*,http-get:*:audio/aac:*,"
			+ "http-get:*:audio/flac:*,http-get:*:audio/wav:*,http-get:*:audio/ogg:*,http-get:*:audio/webm:*";
	private static final String VIDEO_IMAGE_SINKS = ",http-get:*:video/mp4:*,http-get:*:video/webm:*,"
			+ "http-get:*:image/jpeg:*,http-get:*:image/png:*,http-get:*:image/gif:*,http-get:*:image/webp:*";

	private final String hostAddress;
	private final int port;
	private final String displayName;
	private final LocalDevice device;
	private RendererDeviceOptions deviceConfig;
	private boolean released;

	@SuppressWarnings("unchecked")
	public GoogleCastMediaRenderer(String hostAddress, int port, String fn, String friendlyName, String id, String appVersion,
			String ic, boolean isGroup, String castAppId, TranscodingClient transcodingClient, HttpClient httpClient,
			String lanIp, int httpPort, boolean resetTransportURIOnTrackEnd, boolean isAlbumArtTranscodingSupported)
			throws ValidationException {
		this.hostAddress = hostAddress;
		this.port = port;
		this.displayName = friendlyName;

		final ProtocolInfos sinks = new ProtocolInfos(isGroup ? AUDIO_SINKS : AUDIO_SINKS + VIDEO_IMAGE_SINKS);
		LocalService<ConnectionManagerService> connectionManager = new AnnotationLocalServiceBinder().read(ConnectionManagerService.class);
		connectionManager.setManager(new DefaultServiceManager<ConnectionManagerService>(connectionManager, null) {
			@Override
			protected ConnectionManagerService createServiceInstance() {
				return new ConnectionManagerService(new ProtocolInfos(), sinks);
			}
		});

		UDN udn = new UDN(UUID.nameUUIDFromBytes((Constants.APP_PACKAGE + ".googlecast." + id).getBytes(StandardCharsets.UTF_8)));
		device = new LocalDevice(new DeviceIdentity(udn), new UDADeviceType("MediaRenderer", 1),
				new DeviceDetails(friendlyName, new ManufacturerDetails("Google Inc."), new ModelDetails(fn, "Google Cast device", appVersion)),
				connectionManager);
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
	 * The device is no longer presented. This renderer opens no cast session, so there is none for
	 * stopSession to stop.
	 */
	public synchronized void release(boolean stopSession) {
		if (released)
			return;
		released = true;
		log.info(String.format("released Google Cast renderer %s (%s:%d)", displayName, hostAddress, port));
	}
}
