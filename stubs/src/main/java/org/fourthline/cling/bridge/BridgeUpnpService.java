// Stands in for the Cling bridge module (org.fourthline.cling.bridge), which no registry serves: the
// bridge's UPnP service. It wraps the program's jUPnP service (its registry and router are that
// service's) and owns the bridge's link manager. Only what the program calls is here.
package org.fourthline.cling.bridge;

import java.util.logging.Logger;

import org.fourthline.cling.bridge.link.LinkManager;
import org.fourthline.cling.bridge.link.proxy.ProxyDiscovery;
import org.jupnp.UpnpService;
import org.jupnp.registry.Registry;
import org.jupnp.transport.Router;

import com.evvera.upnp.transport.UpnpRouter;

public class BridgeUpnpService {

    private static final Logger log = Logger.getLogger(BridgeUpnpService.class.getName());

    private final UpnpService upnpService;
    private final LinkManager linkManager;
    private boolean shutdown;

    public BridgeUpnpService(UpnpService upnpService, BridgeUpnpServiceConfiguration configuration) {
        this.upnpService = upnpService;
        this.linkManager = createLinkManager();
    }

    /**
     * Called once, by the constructor.
     */
    protected LinkManager createLinkManager() {
        return new LinkManager(this, new ProxyDiscovery(upnpService));
    }

    public UpnpService getUpnpService() {
        return upnpService;
    }

    public LinkManager getLinkManager() {
        return linkManager;
    }

    public Registry getRegistry() {
        return upnpService.getRegistry();
    }

    /**
     * Null when the wrapped service does not run on the program's router (UpnpRouter).
     */
    public UpnpRouter getRouter() {
        Router router = upnpService.getRouter();
        return router instanceof UpnpRouter ? (UpnpRouter) router : null;
    }

    /**
     * Stops the bridge's discovery listening on the registry. The wrapped service keeps running; a
     * second call does nothing.
     */
    public synchronized void shutdown() {
        if (shutdown)
            return;
        shutdown = true;
        Registry registry = upnpService.getRegistry();
        if (registry != null)
            registry.removeListener(linkManager.getDeviceDiscovery());
        log.info("bridge shut down");
    }
}
