package com.evvera.bubbleupnpserver.server.device;

import com.evvera.bubbleupnpserver.server.Constants;
import com.evvera.bubbleupnpserver.server.Main;
import com.evvera.bubbleupnpserver.server.Options;
import com.evvera.common.json.JsonUtils;

import java.util.Locale;
import java.util.logging.Logger;

import org.b.c_2;
import org.fourthline.cling.a.a.d_2;
import org.fourthline.cling.a.a.f;
import org.fourthline.cling.a.a.g;
import org.fourthline.cling.a.a.h;
import org.fourthline.cling.a.a.i;
import org.fourthline.cling.a.a.j;
import org.fourthline.cling.a.a.k;

@g(
		a = @h(
			a="bubblesoftapps-com", 
			b="Main"
		),
		b = @i(
			a="bubblesoftapps-com", 
			b="Main",
			c=1
		)
)
@k(
		a={
				@j(a="BaseLanURL", i=false),
				@j(a="VersionInfo", i=false)
		}
)
public class MainService {
	
	private static final Logger log = Logger.getLogger(MainService.class.getName());  

	String versionInfo;
		
    @d_2(b=@f(a="BaseLanURL"))
    public String getBaseLanURL() {

    	Options options = Main.getInstance().getOptions();
    	
    	String ipAddress;
    	
    	// The host comes from a_2.a().getLocalAddress() when a_2.b() is true, and from the
    	// configured LAN IP address otherwise.
    	if(org.fourthline.cling.d.b.a_2.b())
    		ipAddress = org.fourthline.cling.d.b.a_2.a().getLocalAddress();
    	else
    		ipAddress = options.getLANIPAddress();
    	
    	// Locale.ROOT keeps the port in plain ASCII digits without grouping.
    	String baseURL = String.format(Locale.ROOT, "http://%s:%d", ipAddress, options.getHttpPort());
    	
    	String contextPath = options.getWebContextPath();
    	
    	if(!("/".equals(contextPath))) {
    		baseURL += contextPath;
    	}
    	
    	return baseURL;
    }
    
    @d_2(b=@f(a="VersionInfo"))
    public String getVersionInfo() {
    	c_2 props = new c_2();
    	props.b("currentVersionString", Constants.APP_VERSION);
    	// This code is a fixed literal and does not follow Constants.APP_VERSION.
    	props.b("currentVersionCode", 101);
        // The value is the string output of JsonUtils.toJson, stored as a single property.
        props.b("serverInfo", JsonUtils.toJson(Main.getInstance().getServerInfo()));
    	return props.toString();
    }
        
}
