/*
 * Builds a local UPnP device that carries a single service, the annotated MainService, so that
 * clients can discover it and call its actions. The service metadata is read from MainService's
 * annotations, and a service manager is attached that creates the MainService instance. The device
 * is assembled once in the constructor and handed out through getDevice().
 */
package com.evvera.bubbleupnpserver.server.device;

import com.evvera.bubbleupnpserver.server.Constants;
import com.evvera.upnp.common.LocalServiceManager;

import java.util.logging.Logger;

import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.model.ValidationException;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.meta.ModelDetails;
import org.jupnp.model.types.DeviceType;
import org.jupnp.model.types.UDN;

public class ServerDeviceHolder {

	private static final Logger log = Logger.getLogger(ServerDeviceHolder.class.getName());  

	// the server-services device's type, in the namespace of its service
	static final DeviceType DEVICE_TYPE = new DeviceType("bubblesoftapps-com", "Main", 1);

	/**
	 * Final and created in the constructor, so every call to getDevice() returns the same device.
	 */
	protected final LocalDevice device;

	public LocalDevice getDevice() {
		return device;
	}

	/**
	 * Throws ValidationException when jupnp rejects the device model being assembled, in which
	 * case no holder is created.
	 */
	public ServerDeviceHolder() throws ValidationException {

		AnnotationLocalServiceBinder factory = new AnnotationLocalServiceBinder();

		LocalService serverService = factory.read(MainService.class);

		// The manager gets its implementation object from createServiceInstance(). Overriding it makes that object a
		// plain MainService.
		serverService.setManager(new LocalServiceManager(serverService) {

			protected MainService createMainService() {
				return new MainService();
			}

			@Override
			protected Object createServiceInstance() {
				return createMainService();
			}
		});			        	

		String deviceName = "BubbleUPnP Server Services";
				
		// The UDN salt adds this class's name to APP_PACKAGE, so it differs from the media server
		// device, whose salt is APP_PACKAGE alone. The type is DEVICE_TYPE, and the one name
		// serves as friendly name, model name and model description.
		device = new LocalDevice(
				new DeviceIdentity(
						UDN.uniqueSystemIdentifier(Constants.APP_PACKAGE + getClass().getName())
						),
						DEVICE_TYPE,
						new DeviceDetails(                
								deviceName,
								new ManufacturerDetails("Acme Apps",
										"http://vendor.example/server/"), 
										new ModelDetails(
												deviceName,
												deviceName,
												Constants.APP_VERSION)),
												new LocalService[] {
														serverService						
										}
				);
	}
	
}
