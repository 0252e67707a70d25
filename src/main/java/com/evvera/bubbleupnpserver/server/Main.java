/*
 * Runs the whole server from the command line. start merges configuration.xml with the arguments
 * and sets up logging and ffmpeg detection. startNetwork then brings up the UPnP service, the LAN
 * address, the netmask, the Internet gateway and the ServerBridge. A single-threaded scheduler
 * prunes dead remote devices and, when the machine's IPv4 address changes, rebuilds the network
 * through stopNetwork and startNetwork. Other classes reach the shared options, bridge, UPnP
 * service and HTTP client through the static instance. stop, run by a shutdown hook, takes
 * everything down.
 */
package com.evvera.bubbleupnpserver.server;

import com.evvera.common.SystemSleepManager;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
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
import org.jupnp.transport.impl.NetworkAddressFactoryImpl;
import org.jupnp.transport.spi.InitializationException;
import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;

import com.evvera.common.utils.HttpUtils;
import com.evvera.upnp.servlets.FFMpegUtils;
import com.evvera.upnp.transport.AppUpnpService;
import com.evvera.upnp.transport.UpnpConfiguration;
import com.evvera.upnp.transport.UpnpNetworkAddressFactory;
import com.evvera.upnp.transport.UpnpRouter;

/**
 * The application root: it owns the options, the UPnP service, the shared HTTP client and the data
 * and cache directories. There is one instance, reached through getInstance().
 */
public class Main {

    private static final Logger logger = Logger.getLogger(Main.class.getName());

    // how long the start waits for the Internet gateway to answer
    private static final int GATEWAY_SEARCH_TIMEOUT_SEC = 5;
    // how long a remote device has to give its description in the discovery maintenance
    private static final int DEVICE_CHECK_TIMEOUT_MS = 10000;

    /**
     * Set by the constructor. The latest Main built wins, and getInstance returns null before any
     * is built.
     */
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
    /**
     * Replaced by startUpnpService on every network start and set to null by stopNetwork. The
     * maintenance checks take null to mean stopped.
     */
    private UpnpService upnpService;

    public Main(Options options, File userAppDir) {
        this.options = options;
        this.userAppDir = userAppDir;
        // Published at once, so getInstance already works during start's own steps.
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
        // A fresh service is built on each call, so a restart after stopNetwork never reuses one
        // that was shut down.
        upnpService = new AppUpnpService(new UpnpConfiguration(options.getBlastAliveInterval()));
        upnpService.startup();
        return upnpService;
    }

    // What the server runs on, as sent to clients with the version.
    public Map<String, String> getServerInfo() {
        // Insertion order is kept, so clients get os before java. Each value joins JVM system
        // properties with spaces.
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
        // Null when the path exists as a plain file or mkdirs fails. An existing directory is
        // returned as is.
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

    /**
     * Set by startNetwork and nulled by stopNetwork, so it is null between the two during an
     * address change.
     */
    private ServerBridge bridge;
    private Handler logFileHandler;
    private ScheduledExecutorService maintenance;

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
            // Never reached, but it lets the compiler see main as assigned on every path that goes
            // on.
            return;
        } catch (Exception e) {
            logger.severe("cannot start: " + e);
            System.exit(1);
            return;
        }
        // Added only after a successful start, so stop never runs on a Main whose start failed.
        Runtime.getRuntime().addShutdownHook(new Thread(main::stop, "shutdown"));
    }

    /**
     * Takes the options of configuration.xml in -dataDir (the working directory by default; the
     * file is written with the defaults when missing) with the command line's over them, sets up
     * logging, detects what ffmpeg can do, starts the UPnP service on the LAN address (-lanIp, else
     * the first one found), looks for the Internet gateway unless -disableUPnPPortForwarding, and
     * starts the server bridge; then checks the remote devices and the LAN address at the intervals
     * the options give.
     */
    public static Main start(String[] args) throws CmdLineException, MalformedURLException {
        // A throwaway Options, parsed only to learn -dataDir before the file can be loaded. Bad
        // arguments surface here as CmdLineException.
        Options commandLine = new Options();
        new CmdLineParser(commandLine).parseArgument(args);
        File dataDir = new File(commandLine.getDataDir() != null ? commandLine.getDataDir() : System.getProperty("user.dir")).getAbsoluteFile();
        // Made before loading, so Options.load has a directory to write the defaults into.
        dataDir.mkdirs();
        Options options = Options.load(dataDir.getPath());
        // Parsed again into the loaded options, so command-line values override the file's.
        new CmdLineParser(options).parseArgument(args);
        // the command line's values are checked as the file's are
        options.commit();

        Main main = new Main(options, dataDir);
        // Logging is set up before ffmpeg detection and the network, so their messages already
        // follow the level and reach the log file.
        main.setUpLogging();
        options.setFFMPEGCapabilities(FFMpegUtils.detectFFmpegCapabilities(options));
        logger.info(String.format("ffmpeg capabilities: %d, MP3 encoder: %s, AAC encoder: %s",
                options.getFFMPEGCapabilities(), options.getMP3Encoder(), options.getAACEncoder()));
        // Set before the UPnP service starts, so jupnp binds only that address.
        if (options.getLANIPAddress() != null)
            System.setProperty("org.jupnp.network.useAddresses", options.getLANIPAddress());
        main.startNetwork();
        // Scheduled after the network is up, so the first check finds a running service.
        main.scheduleMaintenance();
        return main;
    }

    // the UPnP service on the LAN address (its netmask taken from its interface), the Internet gateway and
    // the server bridge: at start, and again on a new LAN address
    private void startNetwork() throws MalformedURLException {
        // Started first, because the LAN address is read from the addresses this service bound.
        startUpnpService();
        options.setDiscoveredLANIPAddress(findLanAddress());
        options.setNetmask(findNetmask(options.getLANIPAddress()));
        logger.info("LAN address: " + options.getLANIPAddress() + ", netmask: " + options.getNetmask());

        Service gateway = null;
        if (options.getDisableUPnPPortForwarding())
            logger.info("UPnP port forwarding disabled by configuration");
        else
            gateway = findInternetGateway();

        // A new bridge on every start. It gets the gateway's connection service, or null when
        // forwarding is disabled or no gateway answered.
        bridge = new ServerBridge(upnpService);
        bridge.start(options, gateway);
    }

    /**
     * Stops the server bridge (its port mappings removed first), then the UPnP service, which says
     * byebye for the local devices.
     */
    private void stopNetwork() {
        // Each part is nulled once stopped, so a second stopNetwork (an address change, then stop)
        // does nothing.
        if (bridge != null) {
            bridge.stop(true);
            bridge = null;
        }
        if (upnpService != null) {
            upnpService.shutdown();
            upnpService = null;
        }
    }

    /**
     * Synchronized with followNetworkChange, so a shutdown cannot interleave with a restart.
     * Maintenance is halted first, with shutdownNow interrupting a running check, so no check
     * starts on a half-stopped network.
     */
    public synchronized void stop() {
        if (maintenance != null)
            maintenance.shutdownNow();
        stopNetwork();
        httpClient.getConnectionManager().shutdown();
        // The file handler goes last, so messages logged while stopping still reach the file.
        if (logFileHandler != null) {
            Logger.getLogger("").removeHandler(logFileHandler);
            logFileHandler.close();
        }
    }

    // the root logger as the options say: -logLevel, the console unless -nologstdout, rotated files in the data dir unless -nologfile
    private void setUpLogging() {
        Logger root = Logger.getLogger("");
        Level level = options.getLogLevel();
        // The root logger and each kept handler both get the level, because a handler's own level
        // also filters: a console handler left at INFO would drop FINE records.
        root.setLevel(level);
        for (Handler handler : root.getHandlers()) {
            // Only console handlers are dropped for -nologstdout. Any other handler stays and gets
            // the new level.
            if (handler instanceof ConsoleHandler && options.isNoLogStdout())
                root.removeHandler(handler);
            else
                handler.setLevel(level);
        }
        if (options.getEnableLogToFile()) {
            try {
                // Up to five files, server0.log to server4.log, of at most getLogFileMaxSize bytes
                // each, appended to across restarts. When the current file is full they rotate and
                // the oldest is lost.
                logFileHandler = new FileHandler(new File(userAppDir, "server%g.log").getPath(), options.getLogFileMaxSize(), 5, true);
                logFileHandler.setFormatter(new SimpleFormatter());
                logFileHandler.setLevel(level);
                root.addHandler(logFileHandler);
            } catch (IOException e) {
                // The program then runs on without a log file.
                logger.warning("cannot log to file: " + e);
            }
        }
    }

    // the first IPv4 address the UPnP service is bound to, null when none
    private String findLanAddress() {
        // Only the program's own UpnpRouter exposes its address factory. With any other router the
        // address is null.
        if (upnpService.getRouter() instanceof UpnpRouter && ((UpnpRouter) upnpService.getRouter()).getNetworkAddressFactory() != null)
            return firstIpv4Address(((UpnpRouter) upnpService.getRouter()).getNetworkAddressFactory());
        return null;
    }

    private static String firstIpv4Address(UpnpNetworkAddressFactory addresses) {
        // Bind order decides: the first IPv4 address wins and IPv6 ones are skipped.
        for (InetAddress address : addresses.getBindAddressArray())
            if (address instanceof Inet4Address)
                return address.getHostAddress();
        return null;
    }

    // the netmask of an IPv4 address on its interface, in dotted form (255.255.255.0); null when unknown
    private static String findNetmask(String address) {
        try {
            InetAddress inet = InetAddress.getByName(address);
            // Null when no interface holds the address, and the netmask is then null.
            NetworkInterface nic = NetworkInterface.getByInetAddress(inet);
            if (nic != null)
                for (InterfaceAddress interfaceAddress : nic.getInterfaceAddresses())
                    if (interfaceAddress.getAddress().equals(inet)) {
                        int prefix = interfaceAddress.getNetworkPrefixLength();
                        // The prefix length becomes a mask with that many leading one bits: for
                        // 24, -1 << 8 is 0xFFFFFF00, printed as 255.255.255.0. Prefix 0 is handled
                        // apart because Java masks the shift count to five bits, so -1 << 32 would
                        // stay -1.
                        int mask = prefix == 0 ? 0 : -1 << (32 - prefix);
                        // The unsigned shift keeps the top byte at 255 rather than -1.
                        return String.format(Locale.ROOT, "%d.%d.%d.%d", mask >>> 24, (mask >> 16) & 255, (mask >> 8) & 255, mask & 255);
                    }
        } catch (IOException e) {
            logger.warning("cannot find the netmask of " + address + ": " + e);
        }
        return null;
    }

    // the periodic checks of -discoveryMaintenanceInterval and -monitorNetworkChangesInterval (0: none)
    private void scheduleMaintenance() {
        // One daemon thread, so the two checks never run at the same time and the thread alone
        // does not keep the JVM running.
        maintenance = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "maintenance");
            thread.setDaemon(true);
            return thread;
        });
        int discoveryInterval = options.getDiscoveryMaintenanceInterval(), networkInterval = options.getMonitorNetworkChangesInterval();
        if (discoveryInterval > 0)
            maintenance.scheduleWithFixedDelay(this::removeUnresponsiveDevices, discoveryInterval, discoveryInterval, TimeUnit.SECONDS);
        if (networkInterval > 0)
            maintenance.scheduleWithFixedDelay(this::followNetworkChange, networkInterval, networkInterval, TimeUnit.SECONDS);
    }

    /**
     * Removes the remote devices whose description can no longer be fetched: gone without a byebye,
     * they leave what the program offers (a Media Server, the Super Media Server).
     */
    public void removeUnresponsiveDevices() {
        // Read once into a local, because stop or an address change may replace the field or null
        // it meanwhile.
        UpnpService service = upnpService;
        if (service == null)
            return;
        // Copied first, since removeDevice changes the registry while the loop runs.
        for (RemoteDevice device : new ArrayList<RemoteDevice>(service.getRegistry().getRemoteDevices())) {
            String url = device.getIdentity().getDescriptorURL().toString();
            int status;
            try {
                status = HttpUtils.fetchStatusCode(httpClient, url, DEVICE_CHECK_TIMEOUT_MS, HttpUtils.HttpMethod.GET);
            } catch (IOException e) {
                // A failed request counts as status 0, so devices that cannot be reached are
                // removed too.
                status = 0;
            }
            // Any status other than 200, redirects included, removes the device. The registry then
            // tells its listeners, such as BridgeProxyDiscovery, which drops a Media Server from
            // its list.
            if (status != 200) {
                logger.info(String.format(Locale.ROOT, "removing unresponsive device %s: %s => %d", device.getDisplayString(), url, status));
                service.getRegistry().removeDevice(device);
            }
        }
    }

    /**
     * When the LAN address that the machine offers now (found as at start) is not the one the program
     * runs on, moves to it as at start: UPnP service and devices, web server, port mappings, options.
     */
    public synchronized void followNetworkChange() {
        if (upnpService == null)
            return; // stopped
        String machineAddress;
        try {
            // A new factory with jupnp's default ports looks at the machine's interfaces as they
            // are now, apart from the running service.
            machineAddress = firstIpv4Address(new UpnpNetworkAddressFactory(NetworkAddressFactoryImpl.DEFAULT_TCP_HTTP_LISTEN_PORT,
                    NetworkAddressFactoryImpl.DEFAULT_MULTICAST_RESPONSE_LISTEN_PORT));
        } catch (InitializationException e) {
            // Nothing changes until the next check.
            logger.warning("no LAN address: " + e);
            return;
        }
        // For example, running on address A while the machine now offers B leads to a restart. The
        // same address, or none at all, leaves things as they are.
        if (machineAddress == null || machineAddress.equals(options.getLANIPAddress()))
            return;
        logger.info(String.format("LAN address changed: %s => %s", options.getLANIPAddress(), machineAddress));
        // Stopped fully first, so the old bridge's port mappings and UPnP devices are gone before
        // new ones are made.
        stopNetwork();
        try {
            startNetwork();
        } catch (Exception e) {
            logger.severe("cannot start on the new LAN address: " + e);
        }
    }

    // the WAN connection service of the Internet gateway on the LAN, null when none answers in time
    private Service findInternetGateway() {
        CountDownLatch latch = new CountDownLatch(1);
        DeviceLatchCallback callback = new DeviceLatchCallback(latch);
        // The listener is added before the known devices are replayed and the search is sent, so a
        // gateway that answers in between still reaches the callback.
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
            // The interrupt flag is restored, and startNetwork goes on with no gateway.
            Thread.currentThread().interrupt();
            return null;
        } finally {
            // Removed on every path, so the callback hears nothing after the search.
            upnpService.getRegistry().removeListener(callback);
        }
        // getRoot climbs from the service's device to the gateway's root device. The host of its
        // descriptor URL is taken as the gateway's LAN address.
        Device gateway = callback.getConnectionService().getDevice().getRoot();
        if (gateway instanceof RemoteDevice)
            options.setLANGatewayIPAddress(((RemoteDevice) gateway).getIdentity().getDescriptorURL().getHost());
        logger.info("Internet gateway: " + gateway.getDisplayString());
        return callback.getConnectionService();
    }

    public ServerBridge getBridge() {
        return bridge;
    }

    // whether the shared HTTP client speaks https
    public boolean isTLSHttpClient() {
        // True when an https scheme is registered in the client's scheme registry.
        return httpClient.getConnectionManager().getSchemeRegistry().get("https") != null;
    }
}
