/*
 * Keeps a map, keyed by UDN, of the LAN's Media Servers as the UPnP registry reports them. The
 * registry calls remoteDeviceAdded and remoteDeviceRemoved as a listener, and each real change is
 * broadcast to the /sse clients. startDiscovery must run first to fill the map, and stopDiscovery
 * empties it. proxyResources rewrites browse results so that media URLs point at this server's
 * /stream proxy, with keys kept in the shared urlCache.
 */
package com.evvera.bubbleupnpserver.server;

import com.evvera.bubbleupnpserver.server.model.MediaServerClientDevice;
import com.evvera.bubbleupnpserver.server.model.RendererDeviceOptions;
import com.evvera.bubbleupnpserver.server.servlets.EventBroadcastServlet;
import com.evvera.bubbleupnpserver.server.servlets.StreamProxyServlet;
import com.evvera.common.utils.UpnpContext;
import com.evvera.upnp.utils.didl.DIDLItem;
import com.evvera.upnp.utils.didl.DIDLObject;
import com.evvera.upnp.utils.didl.Resource;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.fourthline.cling.bridge.link.proxy.ProxyDiscovery;
import org.jupnp.model.message.header.UDADeviceTypeHeader;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.registry.Registry;

/**
 * Discovers the Media Servers on the LAN through the UPnP registry, each with its saved options;
 * the clients of /sse hear of each one added or removed.
 */
public class BridgeProxyDiscovery extends ProxyDiscovery implements DeviceDiscovery {

    private static final Logger log = Logger.getLogger(BridgeProxyDiscovery.class.getName());

    private static final UDADeviceType MEDIA_SERVER_TYPE = new UDADeviceType("MediaServer");
    // the /sse event of a Media Server added or removed
    static final String MEDIA_SERVERS_CHANGED = "mediaServersChanged";

    private final Options options;
    // the keys of the stream URLs that proxyResources makes
    private final UpnpContext urlCache;
    // /sse: its clients hear when the list of Media Servers changed
    private final EventBroadcastServlet eventBroadcastServlet;
    // keyed by UDN
    private final Map<String, MediaServerClientDevice> mediaServers = new ConcurrentHashMap<String, MediaServerClientDevice>();

    // the bridge's discovery (ServerBridge)
    public BridgeProxyDiscovery(ServerBridgeUpnpService bridge, Options options, UpnpContext urlCache, EventBroadcastServlet eventBroadcastServlet) {
        super(bridge.getUpnpService());
        this.options = options;
        this.urlCache = urlCache;
        this.eventBroadcastServlet = eventBroadcastServlet;
    }

    /**
     * Takes the Media Servers already known to the registry, listens for the others and searches
     * for them.
     */
    public void startDiscovery() {
        // The listener is added first, then the registry's current devices, then the search. So a
        // server that appears between these steps is still caught, and one seen twice just
        // replaces its entry.
        Registry registry = getUpnpService().getRegistry();
        registry.addListener(this);
        for (RemoteDevice device : registry.getRemoteDevices())
            remoteDeviceAdded(registry, device);
        getUpnpService().getControlPoint().search(new UDADeviceTypeHeader(MEDIA_SERVER_TYPE));
    }

    public void stopDiscovery() {
        getUpnpService().getRegistry().removeListener(this);
        // Cleared without any event to the /sse clients.
        mediaServers.clear();
    }

    @Override
    public void remoteDeviceAdded(Registry registry, RemoteDevice device) {
        // Only the type name is compared, so a MediaServer of any version matches and every other
        // device is ignored.
        if (!MEDIA_SERVER_TYPE.getType().equals(device.getType().getType()))
            return;
        String udn = device.getIdentity().getUdn().getIdentifierString();
        // A device seen again replaces its entry, with its options looked up again, and still
        // broadcasts a change.
        mediaServers.put(udn, new MediaServerClientDevice(device, options.getMediaServerDeviceOptions(device)));
        log.info("Media Server added: " + device.getDisplayString());
        eventBroadcastServlet.broadcast(MEDIA_SERVERS_CHANGED);
    }

    @Override
    public void remoteDeviceRemoved(Registry registry, RemoteDevice device) {
        // Only a known Media Server leads to the log line and the broadcast. Removals of other
        // devices are silent.
        if (mediaServers.remove(device.getIdentity().getUdn().getIdentifierString()) != null) {
            log.info("Media Server removed: " + device.getDisplayString());
            eventBroadcastServlet.broadcast(MEDIA_SERVERS_CHANGED);
        }
    }

    @Override
    public Iterable<MediaServerClientDevice> getMediaServerDevices() {
        // A live view of the concurrent map: it follows later adds and removals, and iterating it
        // while discovery changes the map does not throw.
        return mediaServers.values();
    }

    @Override
    public MediaServerClientDevice getMediaServerDevice(String udn) {
        return mediaServers.get(udn);
    }

    /**
     * Each item's res URLs become this server's /stream/&lt;audio|video|image&gt;/&lt;key&gt; URLs (the type from
     * the item's class), and album art /stream/image/&lt;key&gt;, at the LAN address and HTTP port. URLs
     * other than http(s) ones, and the res URLs of other items, stay as they are.
     */
    @Override
    public void proxyResources(List<DIDLObject> objects) {
        for (DIDLObject object : objects) {
            // Album art is rewritten for every object, containers included, before the type check.
            object.mapAlbumArtURIs(url -> makeStreamUrl("image", url));
            String type = StreamProxyServlet.getStreamTypeName(object.getUpnpClassId());
            // Containers, and items whose class gives no stream type, keep their res URLs.
            if (!(object instanceof DIDLItem) || type.equals("unknown"))
                continue;
            for (Resource resource : ((DIDLItem) object).getResources())
                resource.setURI(makeStreamUrl(type, resource.getURI()));
        }
    }

    private String makeStreamUrl(String type, String url) {
        if (!url.startsWith("http://") && !url.startsWith("https://"))
            return url;
        // The builder is made per call, but its keys go to the shared urlCache, so they outlive
        // it. The LAN address and port are read on each call, so URLs made after an address change
        // use the new one.
        return new ProxyUrlBuilder(urlCache).makeProxyUrl(options.getLANIPAddress(), options.getHttpPort(),
                options.makeContextPath("/stream/" + type), url, null, false);
    }

    /**
     * Null when the device is not a discovered Media Server.
     */
    public MediaServerClientDevice getClientDevice(Device device) {
        return mediaServers.get(device.getIdentity().getUdn().getIdentifierString());
    }

    /**
     * The saved settings of a renderer the server presents (a Google Cast renderer), made on first
     * sight from what its ConnectionManager says it plays.
     */
    public RendererDeviceOptions getDeviceConfig(Device device) {
        return options.getRendererDeviceOptions(device, getUpnpService().getControlPoint(), null);
    }
}
