// Stands in for the Cling bridge module (org.fourthline.cling.bridge), which no registry serves: the
// bridge's REST resource for links with remote bridges. The program only registers it with
// RESTEasy; this stand-in makes no links, so it serves no request.
package org.fourthline.cling.bridge.link;

import javax.ws.rs.Path;

@Path("/link")
public class LinkResource {
}
