// Stands in for the Cling bridge module (org.fourthline.cling.bridge), which no registry serves: the
// bridge's REST resource for devices proxied over a link. The program only registers it with
// RESTEasy; this stand-in makes no links, so it serves no request.
package org.fourthline.cling.bridge.link.proxy;

import javax.ws.rs.Path;

@Path("/link/{EndpointId}/proxy")
public class ProxyResource {
}
