// Stands in for the Cling bridge module (org.fourthline.cling.bridge), which no registry serves: the
// names of the servlet-context attributes the bridge's web side is given its objects under.
package org.fourthline.cling.bridge;

public class Constants {

    // the BridgeUpnpService, on the bridge's REST context
    public static final String ATTR_UPNP_SERVICE = "org.fourthline.cling.bridge.upnpService";

    // the program's configuration, on the web UI's context
    public static final String ATTR_CONFIGURATION = "org.fourthline.cling.bridge.configuration";
}
