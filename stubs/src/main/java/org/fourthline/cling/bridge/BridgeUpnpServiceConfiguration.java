// Stands in for the Cling bridge module (org.fourthline.cling.bridge), which no registry serves: the
// bridge's web endpoint, the local base URL and the context path of its REST resources, and which
// devices it exposes. Only what the program calls is here.
package org.fourthline.cling.bridge;

import java.net.URL;

import org.jupnp.model.meta.Device;

public class BridgeUpnpServiceConfiguration {

    /**
     * The program always passes null as the third argument. Nothing in this stand-in reads the
     * arguments: it proxies no devices to remote clients.
     */
    public BridgeUpnpServiceConfiguration(URL localBaseURL, String contextPath, Object unused) {
    }

    /**
     * Whether the bridge exposes this device; all of them unless a subclass says otherwise.
     */
    public boolean isExposed(Device device) {
        return true;
    }
}
