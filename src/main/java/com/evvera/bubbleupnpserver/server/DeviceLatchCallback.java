package com.evvera.bubbleupnpserver.server;

import java.util.concurrent.CountDownLatch;
import java.util.logging.Logger;

import org.fourthline.cling.c.d.o;
import org.fourthline.cling.support.model.PortMapping;

/**
 * Counts the latch down once for each added device that a(device) accepts, keeping the most recent
 * match.
 */
public class DeviceLatchCallback extends org.fourthline.cling.support.b.a_2
{
	private static final Logger	logger	= Logger.getLogger(DeviceLatchCallback.class.getName());

	CountDownLatch latch;
	o		      	device;

	public DeviceLatchCallback(CountDownLatch latch)
	{
		// Starts with no port mappings.
		super(new PortMapping[0]);
		this.latch = latch;
	}

	@Override
	public synchronized void deviceAdded(org.fourthline.cling.e.d_2 registry, org.fourthline.cling.c.d.c_2 device)
	{
		o foundDevice = a(device);

		if (foundDevice == null)
			return;

		this.device = foundDevice;
		latch.countDown();
	}

	public o getDevice()
	{
		return device;
	}
}
