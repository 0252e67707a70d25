/*
 * Static entry points for the web UI. Each one reads Main.getInstance() at call time and passes
 * the request on to the options, the bridge's web server or the bridge itself. So Main must
 * already be constructed, and saveOptions and setCredentials go straight to the bridge's web
 * server.
 */
package com.evvera.bubbleupnpserver.server;

import java.util.List;

import com.evvera.bubbleupnpserver.server.model.MediaServerDeviceOptions;
import com.evvera.bubbleupnpserver.server.model.RendererDeviceOptions;
import com.evvera.bubbleupnpserver.server.model.VideoTranscodeProfile;

/**
 * Server-wide operations; its static methods serve the web UI's AllRequest.
 */
public class All {

    public static Options getOptions() {
        return Main.getInstance().getOptions();
    }

    // null when no renderer with this UDN has been seen
    public static RendererDeviceOptions getRendererDeviceOptions(String udn) {
        return Main.getInstance().getOptions().getRendererDeviceOptions(udn);
    }

    // null when no Media Server with this UDN has been seen
    public static MediaServerDeviceOptions getMediaServerDeviceOptions(String udn) {
        return Main.getInstance().getOptions().getMediaServerDeviceOptions(udn);
    }

    @SuppressWarnings("unchecked")
    public static List<VideoTranscodeProfile> getVideoTranscodeProfiles() {
        return Main.getInstance().getOptions().getVideoTranscodeProfiles();
    }

    /**
     * The web UI saved its edit of the options (their setters saved configuration.xml): what acts on
     * the running server is applied to it, the access log turned on or off, and the WAN host name
     * checked again (setWANHostname: kept when it resolves, else dropped and the WAN address fetched
     * again).
     */
    public static void saveOptions(Options options) {
        // The access-log switch is the one option pushed to the running web server here.
        Main.getInstance().getBridge().getWebServer().setAccessLogEnabled(options.getEnableAccessLog());
        options.setWANHostname(options.getWANHostname());
    }

    // the new login is asked at once
    public static void setCredentials(String login, String password) {
        Main.getInstance().getOptions().setCredentials(login, password);
        // Stored in the options first, then handed to the running web server.
        Main.getInstance().getBridge().getWebServer().configureLogin(login, password);
    }

    // "200", or why the test failed (doExternalConnectivityTest)
    public static String testConnection(String scheme) {
        return doExternalConnectivityTest(scheme);
    }

    /**
     * Whether this server can be reached from the Internet with the scheme ("http" or "https"):
     * "200" when the outside connectivity-test service reached it, otherwise a text that says why
     * not (ServerBridge.testConnection).
     */
    public static String doExternalConnectivityTest(String scheme) {
        ServerBridge bridge = Main.getInstance().getBridge();
        // The bridge is null while Main.stopNetwork and startNetwork move the server to a new LAN
        // address, and it can exist without running.
        if (bridge == null || !bridge.isRunning())
            return "server bridge not running";
        return bridge.testConnection(scheme);
    }
}
