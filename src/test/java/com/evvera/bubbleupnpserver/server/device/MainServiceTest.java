/*
 * Checks that the program's Main UPnP service reports its LAN base URL and its version
 * information, first by a direct call made outside any request and then through a real control
 * point. The test starts the program's UPnP stack with the server device registered, plus a
 * second, independent UPnP stack that plays the LAN client. That client searches by service type,
 * polls until a remote device offers the service, and invokes actions through the call and run
 * helpers. Both stacks are shut down in finally, so a failed assertion does not leave them bound.
 */
package com.evvera.bubbleupnpserver.server.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.json.JSONObject;
import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.controlpoint.ActionCallback;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.message.header.ServiceTypeHeader;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.ServiceType;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.kohsuke.args4j.CmdLineParser;

import com.evvera.bubbleupnpserver.server.Constants;
import com.evvera.bubbleupnpserver.server.Main;
import com.evvera.bubbleupnpserver.server.Options;
import com.evvera.common.json.JsonUtils;
import com.evvera.upnp.transport.UpnpConfiguration;

// Runs UPnP: only inside the private network namespace (scripts/lan).
public class MainServiceTest {


	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void aControlPointOnTheLanGetsTheBaseLanUrlAndTheVersionInfo() throws Exception {
		Options options = Options.load(tmp.getRoot().getPath());
		Main main = new Main(options, tmp.getRoot());
		String port = ":" + options.getHttpPort();

		// not called through a request: the configured LAN address, and no path for the root context
		options.setDiscoveredLANIPAddress("192.0.2.7");
		assertEquals("http://192.0.2.7" + port, new MainService().getBaseLanURL(null));

		// The context path is parsed before startUpnpService, so the URL answered over UPnP
		// carries it, while the earlier direct call saw no path.
		new CmdLineParser(options).parseArgument("-webContextPath", "/media");
		UpnpService program = main.startUpnpService();
		UpnpService lan = new UpnpServiceImpl(new UpnpConfiguration());
		try {
			program.getRegistry().addDevice(new ServerDeviceHolder().getDevice());
			lan.startup();
			ServiceType type = new ServiceType("bubblesoftapps-com", "Main", 1);
			lan.getControlPoint().search(new ServiceTypeHeader(type));
			Service service = null;
			// Polls for up to 300 rounds of 100 ms, about 30 seconds, until a remote device in the
			// client's registry offers the service type.
			for (int i = 0; i < 300 && service == null; i++, Thread.sleep(100))
				for (RemoteDevice device : lan.getRegistry().getRemoteDevices())
					service = device.findService(type);
			assertNotNull(service);

			// the host is the address the request came in on
			assertEquals("http://10.213.0.1" + port + "/media", call(lan, service, "GetBaseLanURL", "BaseLanURL"));

			// VersionInfo arrives as one JSON string, and the server info inside it is itself a
			// JSON string, compared with a fresh serialization of the same object.
			JSONObject versionInfo = new JSONObject(call(lan, service, "GetVersionInfo", "VersionInfo"));
			assertEquals(Constants.APP_VERSION, versionInfo.getString("currentVersionString"));
			assertEquals(101, versionInfo.getInt("currentVersionCode"));
			assertEquals(JsonUtils.toJson(main.getServerInfo()), versionInfo.getString("serverInfo"));
		} finally {
			lan.shutdown();
			program.shutdown();
		}
	}

	private static String call(UpnpService upnpService, Service service, String action, String output) {
		// Builds the invocation from the action's description and runs it synchronously through
		// run, which fails the test on error; the named output is then read as text.
		ActionInvocation invocation = new ActionInvocation(service.getAction(action));
		run(upnpService, invocation);
		return invocation.getOutput(output).getValue().toString();
	}

	// runs the action as upnpService's control point, which must succeed
	public static void run(UpnpService upnpService, ActionInvocation invocation) {
		// A one-element array, because the anonymous callback can only write to an effectively
		// final variable; it stays null when success runs.
		final String[] failure = new String[1];
		new ActionCallback(invocation, upnpService.getControlPoint()) {
			@Override
			public void success(ActionInvocation invocation) {
			}

			@Override
			public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
				failure[0] = defaultMsg;
			}
		}.run();
		// On failure, the UPnP default message appears as the actual value, which shows why the
		// action failed.
		assertEquals(null, failure[0]);
	}
}
