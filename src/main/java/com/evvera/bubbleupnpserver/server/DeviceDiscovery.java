package com.evvera.bubbleupnpserver.server;

import com.evvera.bubbleupnpserver.server.model.MediaServerClientDevice;

import org.jupnp.UpnpService;

/**
 * The registry of the Media Servers discovered on the LAN, which the Super Media Server aggregates.
 */
public interface DeviceDiscovery {

    Iterable<MediaServerClientDevice> getMediaServerDevices();

    /**
     * Returns null when no Media Server with this UDN is known (any more).
     */
    MediaServerClientDevice getMediaServerDevice(String udn);

    UpnpService getUpnpService();
}
