/*
 * Stands in for Google Cast devices on the LAN: advertises each by mDNS/DNS-SD (JmDNS) as a
 * "_googlecast._tcp.local." service on the cast port 8009, named "<model>-<id>" as cast devices
 * name theirs, with the TXT records a cast device publishes: id, fn (its friendly name), md (its
 * model name) and ic (its icon path). It can withdraw an advertised device again.
 */
package com.evvera.stubs.cast;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

public class GoogleCastDeviceStandIn implements Closeable {

	public static final String SERVICE_TYPE = "_googlecast._tcp.local.";

	private final JmDNS jmDns;

	// answers on the interface of this address
	public GoogleCastDeviceStandIn(InetAddress address) throws IOException {
		jmDns = JmDNS.create(address, "castdevices");
	}

	// a null fn or md leaves that TXT record out
	public ServiceInfo advertise(String id, String fn, String md) throws IOException {
		Map<String, String> txt = new LinkedHashMap<String, String>();
		txt.put("id", id);
		if (fn != null)
			txt.put("fn", fn);
		if (md != null)
			txt.put("md", md);
		txt.put("ic", "/setup/icon.png");
		ServiceInfo info = ServiceInfo.create(SERVICE_TYPE, (md == null ? "Cast" : md.replace(' ', '-')) + "-" + id, 8009, 0, 0, txt);
		jmDns.registerService(info);
		return info;
	}

	public void withdraw(ServiceInfo info) {
		jmDns.unregisterService(info);
	}

	@Override
	public void close() throws IOException {
		jmDns.close();
	}
}
