// Stands in for the Cling bridge module (org.fourthline.cling.bridge), which no registry serves: the
// base of the project's device discovery, a registry listener bound to the UPnP service it listens on.
// Only what the program calls so far is here.
package org.fourthline.cling.bridge.link.proxy;

import org.jupnp.UpnpService;
import org.jupnp.registry.DefaultRegistryListener;

public class ProxyDiscovery extends DefaultRegistryListener {

    private final UpnpService upnpService;

    public ProxyDiscovery(UpnpService upnpService) {
        this.upnpService = upnpService;
    }

    public UpnpService getUpnpService() {
        return upnpService;
    }
}
