package com.evvera.bubbleupnpserver.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import javax.jmdns.ServiceInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.jupnp.model.meta.LocalDevice;

import com.evvera.stubs.cast.GoogleCastDeviceStandIn;

// Runs UPnP and mDNS: only inside the private network namespace (scripts/lan).
public class GoogleCastDiscoveryTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static void await(Callable<Boolean> condition) throws Exception {
		// Polls up to 300 times, 100 ms apart (30 seconds), then checks once more so that a
		// timeout fails the test.
		for (int i = 0; i < 300 && !condition.call(); i++)
			Thread.sleep(100);
		assertTrue(condition.call());
	}

	// the friendly names of the MediaRenderer local devices
	static List<String> renderers(Main main) {
		List<String> names = new ArrayList<String>();
		for (LocalDevice device : main.getUpnpService().getRegistry().getLocalDevices())
			if (device.getType().getType().equals("MediaRenderer"))
				names.add(device.getDetails().getFriendlyName());
		// Sorted so the list compares equal whatever order the registry gives.
		Collections.sort(names);
		return names;
	}

	@Test
	public void castDevicesOnTheLanBecomeMediaRenderers() throws Exception {
		Main main = Main.start(new String[] { "-dataDir", tmp.getRoot().getPath(), "-httpPort", "58060", "-httpsPort", "58061", "-disableUPnPPortForwarding" });
		try (GoogleCastDeviceStandIn lan = new GoogleCastDeviceStandIn(InetAddress.getByName(main.getOptions().getLANIPAddress()))) {
			ServiceInfo tv = lan.advertise(id(1), "Living Room TV", "Chromecast");
			lan.advertise(id(1), "Living Room TV", "Chromecast Ultra"); // the same id again: once
			lan.advertise(id(2), "POCOPHONE F1", "Pixel"); // discarded
			lan.advertise(id(3), null, "Chromecast"); // no fn
			lan.advertise(id(4), "Kitchen", null); // no md
			lan.advertise(id(5), "Bedroom", "Google Cast Group");
			await(() -> renderers(main).contains("Bedroom (DLNA)"));
			// The extra two seconds give rejected advertisements time to appear if they had been
			// accepted; only the Bedroom group and the first Living Room TV remain.
			Thread.sleep(2000);
			assertEquals(List.of("Bedroom (DLNA)", "Living Room TV (DLNA)"), renderers(main));

			lan.withdraw(tv);
			await(() -> renderers(main).size() == 1);

			// at most 30
			for (int i = 100; i < 130; i++)
				lan.advertise(id(i), "Speaker " + i, "Chromecast Audio");
			// With Bedroom still present, 30 more devices make 31 candidates, of which 30 become
			// renderers; the pause shows the count stays there.
			await(() -> renderers(main).size() == 30);
			Thread.sleep(2000);
			assertEquals(30, renderers(main).size());
		} finally {
			main.stop();
		}
	}

	static String id(int n) {
		// Returns 32 lowercase hex digits, zero-padded: id(5) is 31 zeros followed by 5.
		return String.format("%032x", n);
	}
}
