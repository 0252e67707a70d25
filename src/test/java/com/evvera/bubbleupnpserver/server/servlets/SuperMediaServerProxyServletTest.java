/*
 * Starts the whole server on fixed local ports and checks, over HTTP with Basic login, that the
 * SuperMediaServer device description and its service descriptor are served from the UPnP stream
 * server. It then checks two failures: clearing the bridge's superMediaServer field gives 404, and
 * disabling the UPnP router gives 412. request reads the login from the running Main, so it only
 * works between Main.start and main.stop.
 */
package com.evvera.bubbleupnpserver.server.servlets;

import static com.evvera.bubbleupnpserver.server.BubbleHttpServerTest.body;
import static com.evvera.bubbleupnpserver.server.BubbleHttpServerTest.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.jupnp.model.meta.LocalDevice;

import com.evvera.bubbleupnpserver.server.Main;
import com.evvera.bubbleupnpserver.server.Options;
import com.evvera.bubbleupnpserver.server.ServerBridge;

// Runs UPnP: only inside the private network namespace (scripts/lan).
public class SuperMediaServerProxyServletTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// the device contexts ask every client for the login (BasicAuthenticator)
	static HttpURLConnection request(String method, String path) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:58062" + path).openConnection();
		c.setRequestMethod(method);
		Options options = Main.getInstance().getOptions();
		c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((options.getLogin() + ":" + options.getPassword()).getBytes("UTF-8")));
		return c;
	}

	@Test
	public void theSuperMediaServerDescriptionAndResourcesComeFromTheUpnpStreamServer() throws Exception {
		// The httpPort 58062 must match the port hard-coded in request; port forwarding and Cast
		// discovery are switched off for the run.
		Main main = Main.start(new String[] { "-dataDir", tmp.getRoot().getPath(), "-httpPort", "58062", "-httpsPort", "58063",
				"-disableUPnPPortForwarding", "-disableGoogleCastDiscovery" });
		try {
			LocalDevice device = main.getBridge().getSuperMediaServer().getDevice();
			String description = body(request("GET", "/SuperMediaServer/DeviceDescription.xml"));
			assertTrue(description, description.contains("<UDN>" + device.getIdentity().getUdn() + "</UDN>")
					&& description.contains("urn:schemas-upnp-org:device:MediaServer:1"));
			HttpURLConnection head = request("HEAD", "/SuperMediaServer/DeviceDescription.xml");
			assertEquals(200, head.getResponseCode());
			assertTrue(head.getContentType().startsWith("text/xml"));
			head.disconnect();
			// The descriptor path comes from the UPnP namespace for the device's first service
			// rather than being written out, so the test follows whatever path the library
			// assigns.
			String scpd = main.getUpnpService().getConfiguration().getNamespace().getDescriptorPath(device.getServices()[0]).toString();
			assertTrue(body(request("GET", scpd)).contains("GetProtocolInfo"));
			assertEquals(404, status(request("GET", "/dev/other/desc")));

			// Reflection nulls the private superMediaServer field to reach the 404 branch, then
			// puts the same holder back so the 412 check below still has a device.
			Field superMediaServer = ServerBridge.class.getDeclaredField("superMediaServer");
			superMediaServer.setAccessible(true);
			Object holder = superMediaServer.get(main.getBridge());
			superMediaServer.set(main.getBridge(), null);
			assertEquals(404, status(request("GET", "/SuperMediaServer/DeviceDescription.xml")));
			superMediaServer.set(main.getBridge(), holder);
			// With the router disabled, the URL that answered 200 above now gives 412; the finally
			// block stops Main even when an assertion fails, so the fixed ports are freed.
			main.getUpnpService().getRouter().disable();
			assertEquals(412, status(request("GET", "/SuperMediaServer/DeviceDescription.xml")));
		} finally {
			main.stop();
		}
	}
}
