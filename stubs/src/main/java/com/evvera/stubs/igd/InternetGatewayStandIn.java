/*
 * Stands in for the Internet gateway (home router) on the LAN that the program asks for port
 * forwarding: a UPnP InternetGatewayDevice:1 with a WANDevice:1 holding a WANConnectionDevice:1 and
 * its WANIPConnection:1 service. The service keeps the port mappings that AddPortMapping adds and
 * DeletePortMapping removes (error 714 NoSuchEntryInArray for an unknown one). Add getDevice() to a
 * jUPnP registry to put the gateway on the LAN.
 */
package com.evvera.stubs.igd;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.binding.annotations.UpnpAction;
import org.jupnp.binding.annotations.UpnpInputArgument;
import org.jupnp.binding.annotations.UpnpService;
import org.jupnp.binding.annotations.UpnpServiceId;
import org.jupnp.binding.annotations.UpnpServiceType;
import org.jupnp.binding.annotations.UpnpStateVariable;
import org.jupnp.binding.annotations.UpnpStateVariables;
import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.ValidationException;
import org.jupnp.model.action.ActionException;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.model.types.UnsignedIntegerTwoBytes;
import org.jupnp.support.model.PortMapping;

/**
 * Offers only the AddPortMapping and DeletePortMapping actions, whereas the WANIPConnection:1 of a
 * real gateway also answers others such as GetExternalIPAddress and GetGenericPortMappingEntry.
 */
public class InternetGatewayStandIn {

	@UpnpService(serviceId = @UpnpServiceId("WANIPConn1"), serviceType = @UpnpServiceType(value = "WANIPConnection", version = 1))
	@UpnpStateVariables({
			@UpnpStateVariable(name = "RemoteHost", datatype = "string", sendEvents = false),
			@UpnpStateVariable(name = "ExternalPort", datatype = "ui2", sendEvents = false),
			@UpnpStateVariable(name = "PortMappingProtocol", datatype = "string", allowedValues = { "TCP", "UDP" }, sendEvents = false),
			@UpnpStateVariable(name = "InternalPort", datatype = "ui2", sendEvents = false),
			@UpnpStateVariable(name = "InternalClient", datatype = "string", sendEvents = false),
			@UpnpStateVariable(name = "PortMappingEnabled", datatype = "boolean", sendEvents = false),
			@UpnpStateVariable(name = "PortMappingDescription", datatype = "string", sendEvents = false),
			@UpnpStateVariable(name = "PortMappingLeaseDuration", datatype = "ui4", sendEvents = false) })
	public static class WANIPConnectionService {

		// by protocol and external port
		final Map<String, PortMapping> portMappings = new LinkedHashMap<String, PortMapping>();

		@UpnpAction
		public synchronized void addPortMapping(
				@UpnpInputArgument(name = "NewRemoteHost", stateVariable = "RemoteHost") String remoteHost,
				@UpnpInputArgument(name = "NewExternalPort", stateVariable = "ExternalPort") UnsignedIntegerTwoBytes externalPort,
				@UpnpInputArgument(name = "NewProtocol", stateVariable = "PortMappingProtocol") String protocol,
				@UpnpInputArgument(name = "NewInternalPort", stateVariable = "InternalPort") UnsignedIntegerTwoBytes internalPort,
				@UpnpInputArgument(name = "NewInternalClient", stateVariable = "InternalClient") String internalClient,
				@UpnpInputArgument(name = "NewEnabled", stateVariable = "PortMappingEnabled") Boolean enabled,
				@UpnpInputArgument(name = "NewPortMappingDescription", stateVariable = "PortMappingDescription") String description,
				@UpnpInputArgument(name = "NewLeaseDuration", stateVariable = "PortMappingLeaseDuration") UnsignedIntegerFourBytes leaseDuration) {
			// Mappings never expire here, whatever the lease duration, and an add for a protocol
			// and port already mapped replaces the entry even for another client, whereas the IGD
			// spec ends a nonzero lease and answers 718 ConflictInMappingEntry.
			portMappings.put(protocol + "/" + externalPort, new PortMapping(enabled, leaseDuration, remoteHost, externalPort,
					internalPort, internalClient, PortMapping.Protocol.valueOf(protocol), description));
		}

		@UpnpAction
		public synchronized void deletePortMapping(
				@UpnpInputArgument(name = "NewRemoteHost", stateVariable = "RemoteHost") String remoteHost,
				@UpnpInputArgument(name = "NewExternalPort", stateVariable = "ExternalPort") UnsignedIntegerTwoBytes externalPort,
				@UpnpInputArgument(name = "NewProtocol", stateVariable = "PortMappingProtocol") String protocol) throws ActionException {
			// The remote host plays no part in the match, though the IGD spec keys a mapping on
			// the remote host as well as the external port and protocol.
			if (portMappings.remove(protocol + "/" + externalPort) == null)
				throw new ActionException(714, "NoSuchEntryInArray");
		}
	}

	private final WANIPConnectionService connection = new WANIPConnectionService();
	private final LocalDevice device;

	@SuppressWarnings("unchecked")
	public InternetGatewayStandIn() throws ValidationException {
		LocalService<WANIPConnectionService> service = new AnnotationLocalServiceBinder().read(WANIPConnectionService.class);
		service.setManager(new DefaultServiceManager<WANIPConnectionService>(service, WANIPConnectionService.class) {
			@Override
			protected WANIPConnectionService createServiceInstance() {
				return connection;
			}
		});

		LocalDevice connectionDevice = new LocalDevice(new DeviceIdentity(new UDN(UUID.randomUUID())),
				new UDADeviceType("WANConnectionDevice", 1), new DeviceDetails("WAN Connection Device"), service);
		LocalDevice wanDevice = new LocalDevice(new DeviceIdentity(new UDN(UUID.randomUUID())),
				new UDADeviceType("WANDevice", 1), new DeviceDetails("WAN Device"), new LocalService[0], new LocalDevice[] { connectionDevice });
		device = new LocalDevice(new DeviceIdentity(new UDN(UUID.randomUUID())),
				new UDADeviceType("InternetGatewayDevice", 1), new DeviceDetails("Internet Gateway"), new LocalService[0],
				new LocalDevice[] { wanDevice });
	}

	public LocalDevice getDevice() {
		return device;
	}

	// the mappings in force, oldest first
	public List<PortMapping> getPortMappings() {
		synchronized (connection) {
			return new ArrayList<PortMapping>(connection.portMappings.values());
		}
	}
}
