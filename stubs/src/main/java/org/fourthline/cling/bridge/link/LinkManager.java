// Stands in for the Cling bridge module (org.fourthline.cling.bridge), which no registry serves: the
// bridge's link manager, which holds the device discovery the bridge proxies devices from. Only what
// the program calls is here.
package org.fourthline.cling.bridge.link;

import org.fourthline.cling.bridge.BridgeUpnpService;
import org.fourthline.cling.bridge.link.proxy.ProxyDiscovery;

public class LinkManager {

    private final ProxyDiscovery deviceDiscovery;

    public LinkManager(BridgeUpnpService upnpService, ProxyDiscovery deviceDiscovery) {
        this.deviceDiscovery = deviceDiscovery;
    }

    public ProxyDiscovery getDeviceDiscovery() {
        return deviceDiscovery;
    }
}
