package com.evvera.bubbleupnpserver.server;

import com.evvera.common.SystemSleepManager;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionOperator;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.OperatedClientConnection;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.conn.DefaultClientConnectionOperator;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.jupnp.UpnpService;
import org.jupnp.model.message.header.UDADeviceTypeHeader;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UDADeviceType;
import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;

import com.evvera.upnp.servlets.FFMpegUtils;
import com.evvera.upnp.transport.AppUpnpService;
import com.evvera.upnp.transport.UpnpConfiguration;
import com.evvera.upnp.transport.UpnpRouter;

/**
 * The application root: it owns the options, the UPnP service, the shared HTTP client and the data
 * and cache directories. There is one instance, reached through getInstance().
 */
public class Main {

    private static final Logger logger = Logger.getLogger(Main.class.getName());

    // how long the start waits for the Internet gateway to answer
    private static final int GATEWAY_SEARCH_TIMEOUT_SEC = 5;

    private static Main instance;

    private final Options options;
    private final File userAppDir;
    // a refused connection fails with HttpHostConnectException, as the callers expect (HttpClient 4.5's
    // operator of this client throws the bare ConnectException)
    private final DefaultHttpClient httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager() {
        @Override
        protected ClientConnectionOperator createConnectionOperator(SchemeRegistry schemeRegistry) {
            return new DefaultClientConnectionOperator(schemeRegistry) {
                @Override
                public void openConnection(OperatedClientConnection conn, HttpHost target, InetAddress local, HttpContext context,
                        HttpParams params) throws IOException {
                    try {
                        super.openConnection(conn, target, local, context, params);
                    } catch (ConnectException e) {
                        throw e instanceof HttpHostConnectException ? e : new HttpHostConnectException(target, e);
                    }
                }
            };
        }
    }, new BasicHttpParams());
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

    // The Android application context (android.content.Context); this program runs on a plain JVM, where there
    // is none. Typed by its caller, so that no method of Main names an Android class: the java launcher looks
    // at Main's methods, and Android's classes are not on a plain JVM's class path.
    public static <T> T getAndroidContext() {
        return null;
    }

    // the data dir's "proxytmp" folder, where /proxy buffers whole streams; null when it can't be made
    public File getProxyTempDir() {
        File dir = new File(userAppDir, "proxytmp");
        return dir.isDirectory() || dir.mkdirs() ? dir : null;
    }

    private ServerBridge bridge;
    private Handler logFileHandler;

    /**
     * The program: start(args), and stop() when the JVM shuts down (Ctrl-C, SIGTERM).
     */
    public static void main(String[] args) {
        final Main main;
        try {
            main = start(args);
        } catch (CmdLineException e) {
            System.err.println(e.getMessage());
            e.getParser().printUsage(System.err);
            System.exit(1);
            return;
        } catch (Exception e) {
            logger.severe("cannot start: " + e);
            System.exit(1);
            return;
        }
        Runtime.getRuntime().addShutdownHook(new Thread(main::stop, "shutdown"));
    }

    /**
     * Takes the options of configuration.xml in -dataDir (the working directory by default; the
     * file is written with the defaults when missing) with the command line's over them, sets up
     * logging, detects what ffmpeg can do, starts the UPnP service on the LAN address (-lanIp, else
     * the first one found), looks for the Internet gateway unless -disableUPnPPortForwarding, and
     * starts the server bridge.
     */
    public static Main start(String[] args) throws CmdLineException, MalformedURLException {
        Options commandLine = new Options();
        new CmdLineParser(commandLine).parseArgument(args);
        File dataDir = new File(commandLine.getDataDir() != null ? commandLine.getDataDir() : System.getProperty("user.dir")).getAbsoluteFile();
        dataDir.mkdirs();
        Options options = Options.load(dataDir.getPath());
        new CmdLineParser(options).parseArgument(args);
        // the command line's values are checked as the file's are
        options.commit();

        Main main = new Main(options, dataDir);
        main.setUpLogging();
        options.setFFMPEGCapabilities(FFMpegUtils.detectFFmpegCapabilities(options));
        logger.info(String.format("ffmpeg capabilities: %d, MP3 encoder: %s, AAC encoder: %s",
                options.getFFMPEGCapabilities(), options.getMP3Encoder(), options.getAACEncoder()));
        if (options.getLANIPAddress() != null)
            System.setProperty("org.jupnp.network.useAddresses", options.getLANIPAddress());
        main.startUpnpService();
        options.setDiscoveredLANIPAddress(main.findLanAddress());
        logger.info("LAN address: " + options.getLANIPAddress());

        Service gateway = null;
        if (options.getDisableUPnPPortForwarding())
            logger.info("UPnP port forwarding disabled by configuration");
        else
            gateway = main.findInternetGateway();

        main.bridge = new ServerBridge(main.upnpService);
        main.bridge.start(options, gateway);
        return main;
    }

    /**
     * Stops the server bridge (its port mappings removed first), then the UPnP service, which says
     * byebye for the local devices.
     */
    public synchronized void stop() {
        if (bridge != null) {
            bridge.stop(true);
            bridge = null;
        }
        if (upnpService != null) {
            upnpService.shutdown();
            upnpService = null;
        }
        httpClient.getConnectionManager().shutdown();
        if (logFileHandler != null) {
            Logger.getLogger("").removeHandler(logFileHandler);
            logFileHandler.close();
        }
    }

    // the root logger as the options say: -logLevel, the console unless -nologstdout, rotated files in the data dir unless -nologfile
    private void setUpLogging() {
        Logger root = Logger.getLogger("");
        Level level = options.getLogLevel();
        root.setLevel(level);
        for (Handler handler : root.getHandlers()) {
            if (handler instanceof ConsoleHandler && options.isNoLogStdout())
                root.removeHandler(handler);
            else
                handler.setLevel(level);
        }
        if (options.getEnableLogToFile()) {
            try {
                logFileHandler = new FileHandler(new File(userAppDir, "server%g.log").getPath(), options.getLogFileMaxSize(), 5, true);
                logFileHandler.setFormatter(new SimpleFormatter());
                logFileHandler.setLevel(level);
                root.addHandler(logFileHandler);
            } catch (IOException e) {
                logger.warning("cannot log to file: " + e);
            }
        }
    }

    // the first IPv4 address the UPnP service is bound to, null when none
    private String findLanAddress() {
        if (upnpService.getRouter() instanceof UpnpRouter && ((UpnpRouter) upnpService.getRouter()).getNetworkAddressFactory() != null)
            for (InetAddress address : ((UpnpRouter) upnpService.getRouter()).getNetworkAddressFactory().getBindAddressArray())
                if (address instanceof Inet4Address)
                    return address.getHostAddress();
        return null;
    }

    // the WAN connection service of the Internet gateway on the LAN, null when none answers in time
    private Service findInternetGateway() {
        CountDownLatch latch = new CountDownLatch(1);
        DeviceLatchCallback callback = new DeviceLatchCallback(latch);
        upnpService.getRegistry().addListener(callback);
        try {
            for (Device device : upnpService.getRegistry().getDevices())
                callback.deviceAdded(upnpService.getRegistry(), device);
            upnpService.getControlPoint().search(new UDADeviceTypeHeader(new UDADeviceType("InternetGatewayDevice", 1)));
            if (!latch.await(GATEWAY_SEARCH_TIMEOUT_SEC, TimeUnit.SECONDS)) {
                logger.info("no Internet gateway found: no UPnP port forwarding");
                return null;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        } finally {
            upnpService.getRegistry().removeListener(callback);
        }
        Device gateway = callback.getDevice().getDevice().getRoot();
        if (gateway instanceof RemoteDevice)
            options.setLANGatewayIPAddress(((RemoteDevice) gateway).getIdentity().getDescriptorURL().getHost());
        logger.info("Internet gateway: " + gateway.getDisplayString());
        return callback.getDevice();
    }

    public ServerBridge getBridge() {
        return bridge;
    }

    // whether the shared HTTP client speaks https
    public boolean isTLSHttpClient() {
        return httpClient.getConnectionManager().getSchemeRegistry().get("https") != null;
    }
}
