/*
 * Implemented by BridgeProxyDiscovery, which fills it from the UPnP registry. Callers look servers
 * up by UDN and must expect a lookup to turn null once a server leaves. They pass browse results
 * through proxyResources before handing them on.
 */
package com.evvera.bubbleupnpserver.server;

import com.evvera.bubbleupnpserver.server.model.MediaServerClientDevice;
import com.evvera.upnp.utils.didl.DIDLObject;

import java.util.List;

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

    /**
     * Points the media and album art URLs of objects a Media Server returned at this server's
     * stream proxy, which serves them to the Super Media Server's clients.
     */
    void proxyResources(List<DIDLObject> objects);
}
