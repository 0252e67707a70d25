/*
 * Acts as a registry listener: each added device is checked with the inherited
 * discoverConnectionService, and a thread waiting on the caller's latch can then read the kept
 * service.
 */
package com.evvera.bubbleupnpserver.server;

import java.util.concurrent.CountDownLatch;
import java.util.logging.Logger;

import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.Service;
import org.jupnp.registry.Registry;
import org.jupnp.support.igd.PortMappingListener;
import org.jupnp.support.model.PortMapping;

/**
 * Counts the latch down once for each added device that discoverConnectionService(device) accepts, keeping the most recent
 * match.
 */
public class DeviceLatchCallback extends PortMappingListener
{
	private static final Logger	logger	= Logger.getLogger(DeviceLatchCallback.class.getName());

	CountDownLatch latch;
	Service		      	connectionService;

	public DeviceLatchCallback(CountDownLatch latch)
	{
		// No mappings are passed, so the inherited listener serves here only to find a connection
		// service.
		super(new PortMapping[0]);
		this.latch = latch;
	}

	/**
	 * Synchronized so that concurrent notifications update the kept service and the latch one at a
	 * time.
	 */
	@Override
	public synchronized void deviceAdded(Registry registry, Device device)
	{
		Service connectionService = discoverConnectionService(device);

		if (connectionService == null)
			return;

		this.connectionService = connectionService;
		latch.countDown();
	}

	public Service getConnectionService()
	{
		return connectionService;
	}
}
