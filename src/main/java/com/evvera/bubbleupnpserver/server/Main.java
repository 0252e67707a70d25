package com.evvera.bubbleupnpserver.server;

import java.io.File;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.jupnp.UpnpService;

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

    public File getUserAppDir() {
        return userAppDir;
    }

    // no web file cache unless one is set up
    public File getWebFileCacheDir() {
        return null;
    }

    // The Android application context; this program runs on a plain JVM, where there is none.
    public static android.content.Context getAndroidContext() {
        return null;
    }
}
