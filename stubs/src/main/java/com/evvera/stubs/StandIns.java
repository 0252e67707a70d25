/*
 * Not a stand-in itself: the launcher that starts, inside the private network namespace
 * (scripts/lan, with the host names of HOSTS resolving to the LAN address), every stand-in the
 * program talks to when it runs (scripts/start):
 * - HTTPS on port 58052: the connectivity-test service (/connectiontest2), the WAN IP service
 *   (/whatsmyip) and the cloud ffprobe service (/ffprobe);
 * - HTTPS on port 443: the fallback connectivity-test service (/connectiontest2);
 * - HTTP on port 80: the plain-text WAN IP service;
 * - the Internet gateway (UPnP, jUPnP) and one Google Cast device (mDNS, and the Cast v2 protocol on
 *   its port 8009) on the LAN.
 * Argument: the file to write the TLS key store to; a JVM trusts the HTTPS stand-ins with it as its
 * trust store (StandInServers.STORE_PASSWORD). Prints "stand-ins ready" once all answer, and at exit
 * how many port mappings the gateway still holds.
 */
package com.evvera.stubs;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Map;
import java.util.UUID;

import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceImpl;

import com.evvera.stubs.cast.GoogleCastDeviceStandIn;
import com.evvera.stubs.igd.InternetGatewayStandIn;
import com.evvera.stubs.net.CloudFfprobeStandIn;
import com.evvera.stubs.net.ConnectivityTestStandIn;
import com.evvera.stubs.net.StandInServers;
import com.evvera.stubs.net.WanIpStandIn;
import com.evvera.upnp.transport.UpnpConfiguration;

public class StandIns {

	public static final String[] HOSTS = { "connectivity.example", "connectivity-fallback.example", "ipcheck.example",
			"probe-service.example", "icanhazip.com" };

	public static void main(String[] args) throws Exception {
		File keyStore = StandInServers.makeKeyStore(new File(args[0]), HOSTS);
		ConnectivityTestStandIn connectivityTest = new ConnectivityTestStandIn();
		WanIpStandIn wanIp = new WanIpStandIn();
		StandInServers.https(58052, keyStore, Map.of("/connectiontest2", connectivityTest, "/whatsmyip", wanIp, "/ffprobe", new CloudFfprobeStandIn()));
		StandInServers.https(443, keyStore, Map.of("/connectiontest2", connectivityTest));
		StandInServers.http(80, Map.of("/", wanIp));

		UpnpService lan = new UpnpServiceImpl(new UpnpConfiguration());
		lan.startup();
		InternetGatewayStandIn gateway = new InternetGatewayStandIn();
		lan.getRegistry().addDevice(gateway.getDevice());
		Runtime.getRuntime().addShutdownHook(new Thread(() -> System.out.println("gateway port mappings at exit: " + gateway.getPortMappings().size())));

		GoogleCastDeviceStandIn castDevice = new GoogleCastDeviceStandIn(lanAddress());
		castDevice.listen();
		castDevice.advertise(UUID.randomUUID().toString().replace("-", ""), "Living Room TV", "Chromecast");
		System.out.println("stand-ins ready");
		Thread.currentThread().join();
	}

	// the first IPv4 address of an interface that is up, not loopback
	static InetAddress lanAddress() throws Exception {
		for (NetworkInterface nic : java.util.Collections.list(NetworkInterface.getNetworkInterfaces()))
			if (nic.isUp() && !nic.isLoopback())
				for (InetAddress address : java.util.Collections.list(nic.getInetAddresses()))
					if (address instanceof Inet4Address)
						return address;
		throw new IllegalStateException("no LAN address");
	}
}
