package com.evvera.bubbleupnpserver.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UDAServiceType;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.evvera.stubs.igd.InternetGatewayStandIn;
import com.evvera.upnp.transport.UpnpConfiguration;

// Runs UPnP: only inside the private network namespace (scripts/lan).
public class DeviceLatchCallbackTest {


	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void keepsTheWanIpConnectionOfAGatewayOnTheLan() throws Exception {
		InternetGatewayStandIn gateway = new InternetGatewayStandIn();
		CountDownLatch latch = new CountDownLatch(1);
		DeviceLatchCallback callback = new DeviceLatchCallback(latch);

		// a device that is not a gateway does not count
		callback.deviceAdded(null, gateway.getDevice().getEmbeddedDevices()[0]);
		assertEquals(1, latch.getCount());
		assertNull(callback.getConnectionService());

		UpnpService lan = new UpnpServiceImpl(new UpnpConfiguration());
		lan.startup();
		UpnpService program = new Main(Options.load(tmp.getRoot().getPath()), tmp.getRoot()).startUpnpService();
		try {
			lan.getRegistry().addDevice(gateway.getDevice());
			program.getRegistry().addListener(callback);
			program.getControlPoint().search();

			// Allows up to 30 seconds for discovery and the latch count-down.
			assertTrue(latch.await(30, TimeUnit.SECONDS));
			Service service = callback.getConnectionService();
			assertEquals(new UDAServiceType("WANIPConnection", 1), service.getServiceType());
			assertTrue(service.getDevice() instanceof RemoteDevice);
			assertEquals(gateway.getDevice().getIdentity().getUdn(), service.getDevice().getRoot().getIdentity().getUdn());
		} finally {
			program.shutdown();
			lan.shutdown();
		}
	}
}
