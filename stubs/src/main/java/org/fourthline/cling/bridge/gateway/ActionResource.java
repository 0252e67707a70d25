// Stands in for the Cling bridge module (org.fourthline.cling.bridge), which no registry serves: the
// bridge's REST resource for invoking actions of bridged devices. The program only registers it
// with RESTEasy; this stand-in bridges no devices, so it serves no request.
package org.fourthline.cling.bridge.gateway;

import javax.ws.rs.Path;

@Path("/dev")
public class ActionResource {
}
