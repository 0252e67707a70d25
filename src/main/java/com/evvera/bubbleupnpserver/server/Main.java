package com.evvera.bubbleupnpserver.server;

import com.evvera.common.SystemSleepManager;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.jupnp.UpnpService;

import com.evvera.upnp.transport.AppUpnpService;
import com.evvera.upnp.transport.UpnpConfiguration;

/**
 * The application root: it owns the options, the UPnP service, the shared HTTP client and the data
 * and cache directories. There is one instance, reached through getInstance().
 */
public class Main {

    private static Main instance;

    private final Options options;
    private final File userAppDir;
    private final DefaultHttpClient httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(), new BasicHttpParams());
    private UpnpService upnpService;

    public Main(Options options, File userAppDir) {
        this.options = options;
        this.userAppDir = userAppDir;
        instance = this;
    }

    public static Main getInstance() {
        return instance;
    }

    public Options getOptions() {
        return options;
    }

    public HttpClient getHttpClient() {
        return httpClient;
    }

    public UpnpService getUpnpService() {
        return upnpService;
    }

    // Creates and starts the program's UPnP service (SSDP, and its own HTTP stream client and server).
    public UpnpService startUpnpService() {
        upnpService = new AppUpnpService(new UpnpConfiguration());
        upnpService.startup();
        return upnpService;
    }

    // What the server runs on, as sent to clients with the version.
    public Map<String, String> getServerInfo() {
        Map<String, String> info = new LinkedHashMap<String, String>();
        info.put("os", System.getProperty("os.name") + " " + System.getProperty("os.version") + " " + System.getProperty("os.arch"));
        info.put("java", System.getProperty("java.version") + " " + System.getProperty("java.vendor"));
        return info;
    }

    public File getUserAppDir() {
        return userAppDir;
    }

    // the data dir's "cache" folder, served at /stream/cache; null when it can't be made
    public File getWebFileCacheDir() {
        File dir = new File(userAppDir, "cache");
        return dir.isDirectory() || dir.mkdirs() ? dir : null;
    }

    private final SystemSleepManager systemSleepManager = new SystemSleepManager();

    public SystemSleepManager getSystemSleepManager() {
        return systemSleepManager;
    }
}
