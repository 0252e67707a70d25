package com.evvera.bubbleupnpserver.server.device;

import com.evvera.bubbleupnpserver.server.Constants;
import com.evvera.upnp.common.LocalServiceManager;

import java.util.logging.Logger;

import org.fourthline.cling.a.a.b_2;
import org.fourthline.cling.c.d.d_2;
import org.fourthline.cling.c.d.e;
import org.fourthline.cling.c.d.g;
import org.fourthline.cling.c.d.h;
import org.fourthline.cling.c.d.i;
import org.fourthline.cling.c.d.j;
import org.fourthline.cling.c.h.af;
import org.fourthline.cling.c.n;

public class ServerDeviceHolder {

	private static final Logger log = Logger.getLogger(ServerDeviceHolder.class.getName());  

	protected final g device;

	public g getDevice() {
		return device;
	}

	public ServerDeviceHolder() throws n {

		b_2 factory = new b_2();

		h serverService = factory.a(MainService.class);

		// The manager gets its implementation object from b(). Overriding b() makes that object a
		// plain MainService.
		serverService.setManager(new LocalServiceManager(serverService) {

			protected MainService createMainService() {
				return new MainService();
			}

			@Override
			protected Object b() {
				return createMainService();
			}
		});			        	

		String deviceName = "BubbleUPnP Server Services";
				
		// The identity input is APP_PACKAGE plus this class's name, so renaming or moving the
		// class changes it.
		device = new g(
				new e(
						af.b(Constants.APP_PACKAGE + getClass().getName())
						),
						org.fourthline.cling.c.h.g.a,
						new d_2(                
								deviceName,
								new i("Acme Apps",
										"http://vendor.example/server/"), 
										new j(
												deviceName,
												deviceName,
												Constants.APP_VERSION)),
												new h[] {
														serverService						
										}
				);
		device.setAdvertising(true);        
	}
	
}
