/*
 * Exercises Main end to end on the private LAN: one test starts the program with a settings file
 * and command-line ports, then checks its local-versus-remote address rules, its HTTP endpoint,
 * its UPnP announcements and the port mappings it asks a gateway for. It then checks that stop
 * removes those mappings and announcements without logging a warning. The other test moves the LAN
 * interface to a new address with the ip tool and checks that followNetworkChange rebinds the HTTP
 * server and the MediaServer announcement. A separate in-process jUPnP service acts as the LAN's
 * control point, and GoogleCastDiscoveryTest's await polls for the asynchronous results.
 */
package com.evvera.bubbleupnpserver.server;

import static com.evvera.bubbleupnpserver.server.GoogleCastDiscoveryTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.types.UDAServiceType;
import org.jupnp.support.igd.callback.PortMappingDelete;
import org.jupnp.support.model.PortMapping;

import com.evvera.stubs.cast.GoogleCastDeviceStandIn;
import com.evvera.stubs.igd.InternetGatewayStandIn;
import com.evvera.upnp.transport.UpnpConfiguration;

// Runs UPnP and mDNS: only inside the private network namespace (scripts/lan).
public class MainTest {

	/**
	 * Each test gets its own data directory, so a settings file written by one test never reaches
	 * the other.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Lists only the type part of each device in the control point's registry; callers poll it
	 * because discovery and byebye messages arrive asynchronously.
	 */
	static List<String> remoteDevices(UpnpService lan) {
		List<String> types = new ArrayList<String>();
		for (RemoteDevice device : lan.getRegistry().getRemoteDevices())
			types.add(device.getType().getType());
		return types;
	}

	/**
	 * Renders each mapping as protocol/external->client:internal, for example TCP/58070->the LAN
	 * address:58070, so the whole set can be compared as strings.
	 */
	static List<String> mappings(InternetGatewayStandIn gateway) {
		List<String> mappings = new ArrayList<String>();
		for (PortMapping mapping : gateway.getPortMappings())
			mappings.add(mapping.getProtocol() + "/" + mapping.getExternalPort() + "->" + mapping.getInternalClient() + ":" + mapping.getInternalPort());
		return mappings;
	}

	@Test
	public void startServesAnnouncesAndForwardsPortsStopUndoesIt() throws Exception {
		InternetGatewayStandIn gateway = new InternetGatewayStandIn();
		// The control point hosts the gateway as a local device, so the program can discover it on
		// the LAN and send its port-mapping actions there.
		UpnpService lan = new UpnpServiceImpl(new UpnpConfiguration());
		lan.startup();
		lan.getRegistry().addDevice(gateway.getDevice());
		List<String> warnings = new ArrayList<String>();
		// Collects WARNING-and-above messages from ServerBridge's logger; the test ends by
		// requiring the list to be empty, which is how the quiet handling of the failed deletion
		// is checked.
		Logger.getLogger(ServerBridge.class.getName()).addHandler(new Handler() {
			public void publish(LogRecord record) {
				if (record.getLevel().intValue() >= java.util.logging.Level.WARNING.intValue())
					warnings.add(record.getMessage());
			}
			public void flush() {
			}
			public void close() {
			}
		});

		// the file's https port, the command line's http port
		File config = new File(tmp.getRoot(), Options.DEFAULT_FILENAME);
		// Only the https port comes from the file, so two expected mappings prove the file and the
		// command line are merged.
		Files.write(config.toPath(), "<settings><httpsPort>58071</httpsPort></settings>".getBytes("UTF-8"));
		// Cast discovery is off, so the device advertised below must never appear as a renderer.
		Main main = Main.start(new String[] { "-dataDir", tmp.getRoot().getPath(), "-httpPort", "58070", "-disableGoogleCastDiscovery" });
		// The cast advertisement is bound to the program's LAN address so it goes out on the same
		// network.
		GoogleCastDeviceStandIn cast = new GoogleCastDeviceStandIn(InetAddress.getByName(main.getOptions().getLANIPAddress()));
		try {
			cast.advertise(GoogleCastDiscoveryTest.id(1), "Living Room TV", "Chromecast");
			String lanIp = main.getOptions().getLANIPAddress();
			// the LAN's clients are local (the netmask of the LAN address's interface), the gateway and the rest remote
			assertEquals("255.255.255.0", main.getOptions().getNetmask());
			assertFalse(main.getOptions().isRemoteIPAddress("10.213.0.2"));
			assertTrue(main.getOptions().isRemoteIPAddress(main.getOptions().getLANGatewayIPAddress()));
			assertTrue(main.getOptions().isRemoteIPAddress("10.213.1.2"));
			// A 200 on loopback shows the http port from the command line is the one in use.
			assertEquals(200, BubbleHttpServerTest.status("http://127.0.0.1:58070/res/connectiontest", null, null));

			// The program must announce both a MediaServer and a root device of type Main.
			lan.getControlPoint().search();
			await(() -> remoteDevices(lan).contains("MediaServer") && remoteDevices(lan).contains("Main"));
			// Waiting for the count first avoids comparing a partly filled list.
			await(() -> mappings(gateway).size() == 2);
			assertEquals(Set.of("TCP/58070->" + lanIp + ":58070", "TCP/58071->" + lanIp + ":58071"), new HashSet<String>(mappings(gateway)));

			// the gateway forgot one: its removal fails with 714, quietly
			lan.getControlPoint().execute(new PortMappingDelete(gateway.getDevice().findService(new UDAServiceType("WANIPConnection")),
					gateway.getPortMappings().get(1)) {
				public void success(org.jupnp.model.action.ActionInvocation invocation) {
				}
				public void failure(org.jupnp.model.action.ActionInvocation invocation, org.jupnp.model.message.UpnpResponse response, String msg) {
				}
			}).get();
			Thread.sleep(5000); // time enough for a cast device to be found
			assertTrue(GoogleCastDiscoveryTest.renderers(main).isEmpty());
		} finally {
			// In finally, so ports and announcements are released even when an assertion fails.
			main.stop();
		}
		// The gateway must end empty even though one removal failed, and the warnings list must
		// stay empty despite that failure.
		assertTrue(mappings(gateway).isEmpty());
		assertEquals(List.of(), warnings);
		// Byebye messages reach the control point asynchronously, hence the wait.
		await(() -> remoteDevices(lan).isEmpty());
		cast.close();
		lan.shutdown();
	}

	@Test
	public void movesToANewLanAddress() throws Exception {
		// Port forwarding is off, so no gateway is needed and only the address change is under
		// test.
		Main main = Main.start(new String[] { "-dataDir", tmp.getRoot().getPath(), "-httpPort", "58072", "-httpsPort", "58073",
				"-disableUPnPPortForwarding", "-disableGoogleCastDiscovery" });
		UpnpService lan = null;
		try {
			main.followNetworkChange(); // the same address: nothing moves
			assertEquals("10.213.0.1", main.getOptions().getLANIPAddress());
			// The new address is added before the old one is removed, so the interface is never
			// left without an address.
			ip("add", "10.213.1.1/24");
			ip("del", "10.213.0.1/24");
			main.followNetworkChange();
			assertEquals("10.213.1.1", main.getOptions().getLANIPAddress());
			assertEquals(200, BubbleHttpServerTest.status("http://10.213.1.1:58072/res/connectiontest", null, null));
			// A control point started after the move must find the MediaServer with its descriptor
			// URL on the new address.
			UpnpService client = lan = new UpnpServiceImpl(new UpnpConfiguration());
			lan.startup();
			lan.getControlPoint().search();
			await(() -> client.getRegistry().getRemoteDevices().stream().anyMatch(
					device -> device.getType().getType().equals("MediaServer") && device.getIdentity().getDescriptorURL().getHost().equals("10.213.1.1")));
		} finally {
			// The original address is restored before stop, so later tests find the namespace as
			// they expect.
			ip("add", "10.213.0.1/24");
			ip("del", "10.213.1.1/24");
			main.stop();
			if (lan != null)
				lan.shutdown();
		}
	}

	// changes an address of the namespace's LAN interface
	static void ip(String command, String address) throws Exception {
		// Runs ip addr add or del on lan0 with its output shown, and fails the test unless the
		// command exits with 0.
		assertEquals(0, new ProcessBuilder("ip", "addr", command, address, "dev", "lan0").inheritIO().start().waitFor());
	}
}
