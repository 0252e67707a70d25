// Stands in for the Cling bridge module (org.fourthline.cling.bridge), which no registry serves: the
// page that an outside connection test fetches through the bridge's REST context (GET
// <context>/res/connectiontest). Answering it with 200 shows that the server can be reached.
package org.fourthline.cling.bridge.gateway;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

@Path("/connectiontest")
public class ConnectionTestResource {

    @GET
    @Produces("text/plain")
    public String get() {
        return "OK";
    }
}
