/*
 * Exposes two UPnP actions on a custom Main service: one returns the HTTP base URL for reaching
 * the server on the LAN, the other a JSON string with version and server information. The jupnp
 * annotation binder reads the class annotations to build the service description and maps each
 * action's return value to the state variable named in its output argument. Both actions read
 * shared state through Main.getInstance(), so they rely on that singleton being set up before a
 * client calls them.
 */
package com.evvera.bubbleupnpserver.server.device;

import com.evvera.bubbleupnpserver.server.Constants;
import com.evvera.bubbleupnpserver.server.Main;
import com.evvera.bubbleupnpserver.server.Options;
import com.evvera.common.json.JsonUtils;

import java.util.Locale;
import java.util.logging.Logger;

import org.json.JSONObject;
import org.jupnp.binding.annotations.UpnpAction;
import org.jupnp.binding.annotations.UpnpOutputArgument;
import org.jupnp.binding.annotations.UpnpService;
import org.jupnp.binding.annotations.UpnpServiceId;
import org.jupnp.binding.annotations.UpnpServiceType;
import org.jupnp.binding.annotations.UpnpStateVariable;
import org.jupnp.binding.annotations.UpnpStateVariables;
import org.jupnp.model.profile.RemoteClientInfo;

@UpnpService(
		serviceId = @UpnpServiceId(
			namespace="bubblesoftapps-com", 
			value="Main"
		),
		serviceType = @UpnpServiceType(
			namespace="bubblesoftapps-com", 
			value="Main",
			version=1
		)
)
@UpnpStateVariables(
		value={
				@UpnpStateVariable(name="BaseLanURL", datatype="string", sendEvents=false),
				@UpnpStateVariable(name="VersionInfo", sendEvents=false)
		}
)
public class MainService {
	
	private static final Logger log = Logger.getLogger(MainService.class.getName());  

	String versionInfo;
		
    @UpnpAction(out=@UpnpOutputArgument(name="BaseLanURL"))
    public String getBaseLanURL(RemoteClientInfo clientInfo) {

    	Options options = Main.getInstance().getOptions();
    	
    	String ipAddress;
    	
    	// The host comes from clientInfo.getLocalAddress() when the call came in a request, and
    	// from the configured LAN IP address otherwise.
    	if(clientInfo != null)
    		ipAddress = clientInfo.getLocalAddress().getHostAddress();
    	else
    		ipAddress = options.getLANIPAddress();
    	
    	String baseURL = String.format(Locale.ROOT, "http://%s:%d", ipAddress, options.getHttpPort());
    	
    	String contextPath = options.getWebContextPath();
    	
    	if(!("/".equals(contextPath))) {
    		baseURL += contextPath;
    	}
    	
    	return baseURL;
    }
    
    @UpnpAction(out=@UpnpOutputArgument(name="VersionInfo"))
    public String getVersionInfo() {
    	// A new object is built on every call, so serverInfo reflects the server state at call
    	// time, and only its string form is returned to the client.
    	JSONObject props = new JSONObject();
    	props.put("currentVersionString", Constants.APP_VERSION);
    	props.put("currentVersionCode", 101);
        props.put("serverInfo", JsonUtils.toJson(Main.getInstance().getServerInfo()));
    	return props.toString();
    }
        
}
