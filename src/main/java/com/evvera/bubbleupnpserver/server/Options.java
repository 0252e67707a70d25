/*
 * Holds the server's settings by combining command-line options (args4j @Option fields) with
 * values kept in an XML file through Simple XML. load() works out the file path inside a data
 * directory and reads the file. The @Commit hook then clamps or resets out-of-range values and
 * rewrites the file if anything changed; a missing file instead yields defaults that are saved at
 * once. Most setters change one field and call save(), which writes the whole object. Runtime-only
 * state sits next to the stored settings and is never written: network addresses, the fetched WAN
 * IP and its reverse DNS name, and ffmpeg capability flags. Per-device option records for media
 * servers and renderers are created on first lookup, keyed by UDN.
 */
package com.evvera.bubbleupnpserver.server;

import com.evvera.bubbleupnpserver.server.model.CalculatedField;
import com.evvera.bubbleupnpserver.server.model.MediaServerDeviceOptions;
import com.evvera.bubbleupnpserver.server.model.RendererDeviceOptions;
import com.evvera.bubbleupnpserver.server.model.VideoTranscodeProfile;
import com.evvera.bubbleupnpserver.shared.FFMPEGCapabilities;
import com.evvera.common.utils.BitUtils;
import com.evvera.common.utils.IpAddressValidator;
import com.evvera.common.utils.NetUtils;
import com.evvera.common.utils.HttpUtils;
import com.evvera.jacra.ACRA;
import com.evvera.upnp.av.RendererAudioCapabilities;

import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.jetty.util.security.Password;
import org.kohsuke.args4j.Option;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementMap;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.core.Commit;
import org.simpleframework.xml.core.Persist;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.stream.Format;

@Root(name = "settings")
public class Options
    implements Serializable
{
    
        

    /**
     * Created once per instance by the constructor and handed out by the getter; no code in this
     * class fires events on it.
     */
    private PropertyChangeSupport _propertyChangeSupport; 
    public Options(){
        _propertyChangeSupport = new PropertyChangeSupport(this);
    }
    
    public PropertyChangeSupport getPropertyChangeSupport() { return _propertyChangeSupport; }

    private static final long serialVersionUID = 7267506921315624212L;
    private final static Logger log = Logger.getLogger(Options.class.getName());

    /**
     * Joined with the data directory in load() to form the absolute path kept in _fullFilename.
     */
    public final static String DEFAULT_FILENAME = "configuration.xml";

    @Option(required = false, name =  "-nologstdout", usage = "Disable log output to stdout")
    private boolean nologstdout = false;
    
    /**
     * Has both annotations, so a value read from the file is also written back by save();
     * setEnableLogToFile stores the inverse of its argument here.
     */
    @Option(required = false, name =  "-nologfile", usage = "Disable log output to rotated files") @Element(required = false)
    private boolean nologfile = false;
    
    @Option(required = false, name =  "-logFileMaxSize", usage = "Max log file size in byte")
    private int logFileMaxSize = 1024 * 1024 * 5;
    
    /**
     * When set, getLANIPAddress returns this in place of the discovered address. clearLanIp()
     * empties it, and so does commit() for a file whose version is 0.
     */
    @Option(required = false, name = "-lanIp", metaVar = "<IP>", usage = "Network interface IP address that the server will be bound to") @Element(required = false)
    private String lanIp;

    @Option(required = false, name = "-dataDir", usage = "Directory were configuration, log and data files are written")
    private String dataDir;
    
    @Option(required = false, name = "-enableAccessLog", usage = "Enable logging of stream requests to file in NCSA format (access_log.txt)") @Element(required = false)
    private boolean enableAccessLog = false;

    @Option(required = false, name = "-wanHostname", usage = "Public hostname or IP address used to build stream URLs") @Element(required = false)
    private String wanHostname;

    /**
     * commit() replaces any value outside 1..65535 with 58050; the next field gets the same check
     * with 58051.
     */
    @Option(required = false, name = "-httpPort", usage = "http port used for incoming connections") @Element(required = false)
    private int httpPort = 58050; /* App default */
    
    @Option(required = false, name = "-httpsPort", usage = "https port used for incoming connections") @Element(required = false)
    private int httpsPort = 58051; /* App default */

    /**
     * commit() drops one trailing slash from any value other than "/", so makeContextPath can
     * append paths that start with "/".
     */
    @Option(required = false, name = "-webContextPath", usage = "Root path of the web server and all generated URLs") @Element(required = false)
    private String webContextPath = "/";

    /**
     * Stored in the file under the element name "logLevel". commit() turns this text into the
     * Level held in the next field.
     */
    @Option(required = false, name = "-logLevel", usage = "Log level, one of: OFF, ALL, FINEST, FINER, FINE, CONFIG, INFO, WARNING, SEVERE") @Element(required = false, name = "logLevel")
    private String _logLevel = "INFO";

    /**
     * Set only by commit(), through convertLogLevel.
     */
    private Level logLevel;
    
    /**
     * Also the default value. commit() raises any non-zero interval below this to 300, and leaves
     * 0 alone because 0 disables the check.
     */
    private static final int MIN_DISCOVERY_MAINTENANCE_INTERVAL = 300;
    @Option(required = false, name = "-discoveryMaintenanceInterval", usage = "Interval in seconds to check for unresponding UPnP devices. Default: " + MIN_DISCOVERY_MAINTENANCE_INTERVAL + ". Minimum value: " + MIN_DISCOVERY_MAINTENANCE_INTERVAL + ". Set to 0 to disable") @Element(required = false)
    private int discoveryMaintenanceInterval = MIN_DISCOVERY_MAINTENANCE_INTERVAL;

    /**
     * Lower bound for a non-zero blast interval. A version-1 file holding exactly this value is
     * reset to 0 in commit().
     */
    private static final int MIN_BLAST_ALIVE_INTERVAL = 30;
    @Option(required = false, name = "-blastAliveInterval", usage = "Interval in seconds to periodically blast alive messages for UPnP devices managed by the server. Needed with some clients failing to discover these devices. Default: 0 (disabled). Minimum value: 30. Set to 0 to disable") @Element(required = false)
    private int blastAliveInterval = 0;
    
    @Option(required = false, name = "-enableStreamProxyRequestLog", usage = "Enable logging of stream requests headers for debug purpose only") @Element(required = false)
    private boolean enableStreamProxyRequestLog = false;

    /**
     * Ordered from fastest to slowest encoding. compareX264Presets ranks presets by their index in
     * this list, so the order matters.
     */
    final private static List<String> x264Presets = Arrays.asList(
            new String[] { "ultrafast", "superfast", "veryfast", "faster", "fast", "medium", "slow", "slower", "veryslow", "placebo" });

    @Option(required = false, name = "-x264preset", usage = "Preset to use for H264 video encoding. One of: ultrafast, superfast, veryfast, faster, fast, medium, slow, slower, veryslow, placebo. Default: medium") @Element(required = false)
    private String x264preset = "medium";

    @Option(required = false, name = "-disableAudioVideoTranscoding", usage = "Disable all audio/video transcoding") @Element(required = false)
    private boolean disableAudioVideoTranscoding = false;
    
    @Option(required = false, name = "-disableImageTranscoding", usage = "Disable resizing of all images. May be necessary on memory constrained environments") 
    @Element(required = false)
    private boolean disableImageTranscoding = false;

    @Option(required = false, name = "-allowWANConfigurationUI", usage = "Allow to configure the server from the Internet (web interface)") @Element(required = false)
    private boolean allowWANConfigurationUI = false;
    
    
    /**
     * Also used by commit() to replace a negative width; a width of zero is kept.
     */
    private static final int DEFAULT_THUMBNAIL_WIDTH = 160;

    @Option(required = false, name = "-thumbnailWidth", usage = "Thumbnail width in pixel. Default: " + DEFAULT_THUMBNAIL_WIDTH) 
    @Element(required = false)
    private int thumbnailWidth = DEFAULT_THUMBNAIL_WIDTH;

    @Option(required = false, name = "-useNumericIpInStreamURL", usage = "Use resolved numeric IP address instead of hostname in all stream URLs. Tweak required by some devices (Samsung TV) to accept to stream via tethering")
    @Element(required = false)
    private boolean useNumericIpInStreamURL = false;

    @Element(required = false) 
    @Option(required = false, name="-transcodeAudioSeekable", usage = "Transcode audio files fully before serving the stream making them seekable at the expense of more delay between tracks. Requires a powerful CPU (PC)")
    private boolean transcodeAudioSeekable = false;

    /**
     * A stored timeout below this minimum is replaced by the default, not raised to the minimum: 5
     * becomes 30.
     */
    private static int MIN_FFPROBE_TIMEOUT_SEC = 10;
    private static int DEFAULT_FFPROBE_TIMEOUT_SEC = 30;

    @Element(required = false) 
    @Option(required = false, name="-ffprobeTimeoutSec", usage = "ffprobe timeout in seconds")
    private int ffprobeTimeoutSec = DEFAULT_FFPROBE_TIMEOUT_SEC;

    @Element(required = false) 
    @Option(required = false, name="-disableUPnPPortForwarding", usage = "disale automatic opening of http and https port on the router using UPnP if available")
    private boolean disableUPnPPortForwarding = false;

    @Element(required = false) 
    @Option(required = false, name="-disablePreventWindowsSleep", usage = "On Windows, disable preventing Windows going into sleep mode while streaming")
    private boolean disablePreventWindowsSleep = false;

    @Element(required = false) 
    @Option(required = false, name="-disableAutoUpdate", usage = "Disable automatic server version update check every day at 4am")
    private boolean disableAutoUpdate = false;

    @Element(required = false) 
    @Option(required = false, name="-disableChromecastSupport", usage = "Disable Google Cast transcoding support. Use if running multiple BubbleUPnP Server instances to make Android BubbleUPnP pick up the correct server for transcoding")
    private boolean disableChromecastSupport = false;

    /**
     * Raw path from the command line. commit() resolves it into _ffmpegDirFile and leaves that
     * null when the directory does not exist.
     */
    @Option(required = false, name = "-ffmpegDir", usage = "directory to use for ffmpeg/ffprobe binaries")
    private String ffmpegDir = null;
    private File _ffmpegDirFile = null;

    /**
     * Resolved the same way into _binDirFile, which falls back to the working directory when this
     * is null or missing.
     */
    @Option(required = false, name = "-binDir", usage = "for internal use")
    private String binDir = null;
    private File _binDirFile = null;
    
    /**
     * 3 * 3600 = 10,800 seconds, that is 3 hours.
     */
    @Option(required = false, name = "-streamRequestMaxIdleTimeSec", usage = "max idle time for stream requests. Determine how long a stream can be paused then resumed")
    private int streamRequestMaxIdleTimeSec = 3 * 3600;
        
    @Element(required = false) 
    @Option(required = false, name="-disableGoogleCastDiscovery", usage = "Disable Google Cast device discovery") 
    private boolean disableGoogleCastDiscovery = false;

    @Element(required = false) 
    @Option(required = false, name="-logGoogleCastMessages", usage = "Extra logging for Google Cast debugging") 
    private boolean logGoogleCastMessages = false;
    
    /**
     * commit() raises any non-zero value below 30 to 30; 0 disables monitoring and is left alone.
     */
    public final static int MIN_MONITOR_NETWORK_CHANGE_INTERVAL = 30;
    @Option(required = false, name = "-monitorNetworkChangesInterval", usage = "Interval in seconds to check for network interface changes. Default: 60. Minimum value: 60. Set to 0 to disable")
    @Element(required = false)
    private int monitorNetworkChangesInterval = MIN_MONITOR_NETWORK_CHANGE_INTERVAL;
    
    @Element(required = false) 
    @Option(required = false, name="-useSoxResampler", usage = "Use ffmpeg's SoX resampler (if available)") 
    private boolean useSoxResampler = true;

    /**
     * One string holding comma-separated PEM paths; getTLSCertficateChainFiles returns it unsplit.
     */
    @Element(required = false)
    @Option(required = false, name="-TLSCertificateChainFiles", usage = "Comma-separated list of certificate PEM file paths")
    private String TLSCertificateChainFiles;

    public String getTLSCertificateKeyFile() {
        return TLSCertificateKeyFile;
    }

    public String getTLSCertficateChainFiles() {
        return TLSCertificateChainFiles;
    }

    @Element(required = false)
    @Option(required = false, name="-TLSCertificateKeyFile", usage = "PEM file path holding the private server TLS key")
    private String TLSCertificateKeyFile;

    @Element(required = false) 
    @Option(required = false, name="-allowGPUTranscoding", usage = "Allow to use GPU accelerated transcoding if possible (Chromecast transcoding only)") 
    private boolean allowGPUTranscoding = true;

    @Element(required = false) 
    @Option(required = false, name="-disableChromecastTranscodingDiscovery", usage = "Disable Google Cast transcoding support advertisement on the LAN. Use for forcing local transcoding in Android BubbleUPnP") 
    private boolean disableChromecastTranscodingDiscovery = false;

    @Element(required = false) 
    @Option(required = false, name="-disableWindowsTrayIcon", usage = "On Windows, disable tray icon when BubbleUPnP Server is started in an interactive session") 
    private boolean disableWindowsTrayIcon = false;
    
    @Option(required = false, name="-youtubeDlDir", usage = "Directory where the youtube-dl or yt-dlp executable can be found for performing media link extraction locally rather than in the cloud. Defaults to the install directory")
    private String youtubeDlDir = ".";

    @Element(required = false) 
    @Option(required = false, name="-disableCloudFfprobe", usage = "If a local ffprobe binary executable is not available, disable fallback to running it in the cloud (disable this if playback takes an abnormally slow time to start)") 
    private boolean disableCloudFfprobe = false;

    @Element(required = false)
    @Option(required = false, name = "-transcodeAudioSeekableMaxTrackDurationSec", usage = "max track duration (in seconds) for which to generate seekable transcode when this feature is enabled")
    private int transcodeAudioSeekableMaxTrackDurationSec = 600;
    
    /**
     * Modes 0 to 2 are valid; HIGH_RES_AUDIO_TRANSCODE_LAST is the exclusive upper bound that
     * commit() checks against.
     */
    public static int HIGH_RES_AUDIO_TRANSCODE_DISABLED = 0;
    public static int HIGH_RES_AUDIO_TRANSCODE_48 = 1;
    public static int HIGH_RES_AUDIO_TRANSCODE_96 = 2;
    public static int HIGH_RES_AUDIO_TRANSCODE_LAST = 3;
    @Element(required = false)
    @Option(required = false, name = "-highResAudioTranscodeMode", usage = "How to transcode high resolution audio in music tracks. 0: not transcode, 1: transcode to 44.1 or 48 kHz. 2: transcode to 88.2 or 96 kHz")
    private int highResAudioTranscodeMode = HIGH_RES_AUDIO_TRANSCODE_DISABLED;
    
    @Element(required = false) 
    @Option(required = false, name="-highResAudioTranscodeConvertTo16Bit", usage = "if transcoding high res audio is enabled (see -highResAudioTranscodeMode), convert 24-bit to 16-bit") 
    private boolean highResAudioTranscodeConvertTo16Bit = false;
    
    @Option(required = false, name = "-GPUTranscodingMethod", usage = "GPU transcoding method to use on Windows or Linux. One of: nvidia (Windows, Linux), intel_qsv (Windows, Linux), vaapi (Linux only). If unspecified, will use the first one in this list order that eventually works. On macOS, VideoToolbox acceleration is always used if possible") 
    private String GPUTranscodingMethod  = null;

    @Option(required = false, name="-dsdMimeTypeOverride", usage = "mime-type to use for all DSD files") 
    private String dsdMimeTypeOverride;

    /**
     * A Boolean wrapper, so the getter returns an object and not a primitive.
     */
    @Option(required = false, name="-enableGoogleCastAlbumArt", usage = "Enable sending album art to Google Cast devices. Can cause some devices without video out to refuse to play media at all")
    private Boolean enableGoogleCastAlbumArt = false;

    @Option(required = false, name="-disableQobuzTidalFullBuffering", usage = "Disable full buffering of Qobuz/TIDAL streams as fast as possible. Instead performs buffering at the renderer's pace")
    private Boolean disableQobuzTidalFullBuffering = false;
    
    /**
     * Written and read as plain text, unlike the password below.
     */
    @Element(required = false) 
    private String login = "Admin";
    
    private final static String DEFAULT_OBF_PASSWORD = "OBF:1u2a1toa1w8v1tok1u30";
    
    @Element(required = false)
    private String password = DEFAULT_OBF_PASSWORD;
    
    @Element(required = false)
    private boolean allowWANConnections = true;
    
    /**
     * persist() sets this to 2 before every write, so the value read into commit() reflects the
     * file as it was before this run.
     */
    @Element(required = false)
    public int version = 2;
    
    @Element(required = false)
    public boolean firstRun = true;

    /**
     * Looked up by a linear scan over the UDN; a new entry is appended the first time a device is
     * seen.
     */
    @ElementList(required=false)
    private List<MediaServerDeviceOptions> devices = new ArrayList<MediaServerDeviceOptions>();

    /**
     * Keyed by device UDN, with the key written as an XML attribute named "udn".
     */
    @ElementMap(required=false, key="udn", attribute=true)
    private Map<String, RendererDeviceOptions> renderers  = new HashMap<String, RendererDeviceOptions>();

    /**
     * Has no annotation, so profiles live only in memory. LinkedHashMap keeps insertion order for
     * getVideoTranscodeProfiles.
     */
    private Map<String, VideoTranscodeProfile> videoTranscodeProfiles = new LinkedHashMap<String, VideoTranscodeProfile>();

    @Element(required = false)
    private int superServerMaxAudioBitrate = 320;

    @Element(required = false)
    private boolean superServerMaxAudioBitrateLosslessOnly = true;

    /**
     * When null, getSuperMediaServerFriendlyName builds a name from the local hostname.
     */
    @Element(required = false)
    private String superServerFriendlyName;

    /**
     * None of the fields from here to the encoder names carry annotations, so they are never
     * saved. The network setters, fetchWANIPAddress and setFFMPEGCapabilities fill them at run
     * time.
     */
    private String _reverseDnsWanHostname;
    private String _gatewayLanIp;
    private String _discoveredLanIp;
    private String _netmask;
    private String wanIp;
    private boolean _isAudioTranscodingAvailable = false;
    private boolean _isOggTranscodingAvailable = false;
    private boolean _isMatroskaTranscodingAvailable = false;
    private boolean _isVideoTranscodingAvailable = false;
    /**
     * A bit mask of FFMPEGCapabilities flags, decoded by setFFMPEGCapabilities into the
     * availability booleans above.
     */
    private int _ffmpegCapabilities = 0;
    private String _aacEncoder;
    private String _mp3Encoder;
    private String _opusEncoder;
    private String _ac3Encoder;
    private String _eac3Encoder;

    /**
     * Prefixes a path with the configured web context. With webContextPath "/app", "/" gives
     * "/app" and "/x" gives "/app/x"; with "/" as context, "/x" is returned unchanged.
     */
    public String makeContextPath(String path) {
        if (path.equals("/"))
            return webContextPath;
        if (webContextPath.equals("/"))
            return path; /* no prefix */
        return webContextPath + path;
    }
    
    /**
     * Simple XML calls this before writing, so every saved file carries version 2, and the
     * in-memory version also becomes 2.
     */
    @Persist
    public void persist() {
        version = 2;
    }

    /**
     * Simple XML calls this after reading a file in load(). It normalizes each field, sets
     * modified when it changed one, and saves once at the end so the file holds the corrected
     * values.
     */
    @Commit
    public void commit() {
    	
        logLevel = convertLogLevel(_logLevel);
        
        boolean modified = false;
        
        // Version 0 clears both the LAN IP and the WAN hostname. The save at the end writes
        // version 2, so this reset happens only once per file.
        if (version == 0) {
        	lanIp = null;
        	wanHostname = null;
			modified = true;
        }
        
        if ((httpPort <= 0) || (httpPort >= 65536)) {
        	log.warning(String.format(Locale.ROOT, "invalid http port (%s)...using default", httpPort));
        	httpPort = 58050;
        	modified = true;
        }

        if ((httpsPort <= 0) || (httpsPort >= 65536)) {
        	log.warning(String.format(Locale.ROOT, "invalid https port (%s)...using default", httpsPort));
        	httpsPort = 58051;
        	modified = true;
        }

        if (wanHostname != null) {
        	if (wanHostname.startsWith("http://") || wanHostname.startsWith("http:\\")) {
        		wanHostname = wanHostname.substring("http://".length());
        		modified = true;
        	}
        	int i = wanHostname.indexOf(":");
        	if (i != -1) {
        		wanHostname = wanHostname.substring(0, i);
        		modified = true;
        	}
        }
        
        if ((discoveryMaintenanceInterval != 0) && (discoveryMaintenanceInterval < MIN_DISCOVERY_MAINTENANCE_INTERVAL)) {
            discoveryMaintenanceInterval = MIN_DISCOVERY_MAINTENANCE_INTERVAL;
        	log.warning(String.format(Locale.ROOT, "discovery maintenance interval must not be lower than %ds. Setting value to %ds", 
        			MIN_DISCOVERY_MAINTENANCE_INTERVAL, MIN_DISCOVERY_MAINTENANCE_INTERVAL));
            modified = true;
        }
        
        if ((monitorNetworkChangesInterval != 0) && (monitorNetworkChangesInterval < MIN_MONITOR_NETWORK_CHANGE_INTERVAL)) {
            monitorNetworkChangesInterval = MIN_MONITOR_NETWORK_CHANGE_INTERVAL;
        	log.warning(String.format(Locale.ROOT, "monitor network changes interval must not be lower than %ds. Setting value to %ds", 
        			MIN_MONITOR_NETWORK_CHANGE_INTERVAL, MIN_MONITOR_NETWORK_CHANGE_INTERVAL));
            modified = true;
        }

        // special case: disable by default for v1
        if ((blastAliveInterval == MIN_BLAST_ALIVE_INTERVAL) && (version == 1)) {
        	blastAliveInterval = 0;
        	modified = true;
        }
        
        if ((blastAliveInterval != 0) && (blastAliveInterval < MIN_BLAST_ALIVE_INTERVAL)) {
        	blastAliveInterval = MIN_BLAST_ALIVE_INTERVAL;
        	log.warning(String.format(Locale.ROOT, "blast alive interval must not be lower than %ds. Setting value to %ds", 
    			MIN_BLAST_ALIVE_INTERVAL, MIN_BLAST_ALIVE_INTERVAL));
            modified = true;
        }

        if (thumbnailWidth < 0) {
        	thumbnailWidth = DEFAULT_THUMBNAIL_WIDTH;
        	modified = true;
        }

        // Removes only one slash: "/app/" becomes "/app", while "/" stays as it is.
        if (webContextPath.endsWith("/") && !webContextPath.equals("/")) {
        	webContextPath = webContextPath.substring(0, webContextPath.length() - 1);
        	modified = true;
        }


        if (ffprobeTimeoutSec < MIN_FFPROBE_TIMEOUT_SEC) {
        	ffprobeTimeoutSec = DEFAULT_FFPROBE_TIMEOUT_SEC;
        	modified = true;
        }
        
        // The File is kept only when the path exists. Otherwise it stays null, and callers fall
        // back to their default location.
        if (ffmpegDir != null) {
        	_ffmpegDirFile = new File(ffmpegDir);
        	if (!_ffmpegDirFile.exists()) {
        		log.warning(String.format("ffmpeg directory doesn't exist: %s: using default", ffmpegDir));
        		_ffmpegDirFile = null;
        	}
        }

        if (binDir != null) {
        	_binDirFile = new File(binDir);
        	if (!_binDirFile.exists()) {
        		log.warning(String.format("directory doesn't exist: %s: using default", binDir));
        		_binDirFile = null;
        	}
        }

        // Makes the bin directory non-null after every commit(), using the working directory from
        // the user.dir property.
        if (_binDirFile == null)
        	_binDirFile = new File(System.getProperty("user.dir"));
        
        // Accepts only 0, 1 and 2; for example, 3 or -1 becomes 0.
        if ((highResAudioTranscodeMode < HIGH_RES_AUDIO_TRANSCODE_DISABLED) || (highResAudioTranscodeMode >= HIGH_RES_AUDIO_TRANSCODE_LAST)) {
        	highResAudioTranscodeMode = HIGH_RES_AUDIO_TRANSCODE_DISABLED;
        	log.warning("invalid highResAudioTranscodeMode. Setting value to 0");
        	modified = true;
        }

        try {
            Password.deobfuscate(password);
        } catch (Exception e) {
            log.warning("invalid password. Resetting to default password");
            password = DEFAULT_OBF_PASSWORD;
            modified = true;
        }

        // load() sets _fullFilename before reading the file, so this save writes back to the same
        // file that was just read.
        if (modified)
        	save();
    }

    /**
     * Matches exact, case-sensitive names; any other text, such as "info", maps to Level.OFF.
     */
    private Level convertLogLevel(String logLevelStr) {
        if (logLevelStr.equals("OFF"))
            return Level.OFF;
        
        if (logLevelStr.equals("SEVERE"))
            return Level.SEVERE;
        
        if (logLevelStr.equals("WARNING"))
            return Level.WARNING;

        if (logLevelStr.equals("INFO"))
            return Level.INFO;
        
        if (logLevelStr.equals("CONFIG"))
            return Level.CONFIG;
        
        if (logLevelStr.equals("FINE"))
            return Level.FINE;

        if (logLevelStr.equals("FINER"))
            return Level.FINER;        

        if (logLevelStr.equals("FINEST"))
            return Level.FINEST;
        
        if (logLevelStr.equals("ALL"))
            return Level.ALL;
        
        return Level.OFF;
    }

    @CalculatedField
    public boolean getHighResAudioTranscodeConvertTo16Bit() { return highResAudioTranscodeConvertTo16Bit;}

    public int getLogFileMaxSize() {
        return logFileMaxSize;
    }

    public int getSuperServerMaxAudioBitrate() { return superServerMaxAudioBitrate; }
    /**
     * These setters store the value and write the whole configuration file straight away.
     */
    public void setSuperServerMaxAudioBitrate(int maxBitrate) { superServerMaxAudioBitrate = maxBitrate; save();}
    public boolean getSuperServerMaxAudioBitrateLosslessOnly() { return superServerMaxAudioBitrateLosslessOnly; }
    public void setSuperServerMaxAudioBitrateLosslessOnly(boolean value) { superServerMaxAudioBitrateLosslessOnly = value; save(); }
    public void setHighResAudioTranscodeConvertTo16Bit(boolean value) { highResAudioTranscodeConvertTo16Bit = value;save();}
    public boolean getDisableAutoUpdate() { return disableAutoUpdate;}
    public void setDisableAutoUpdate(boolean value) { disableAutoUpdate = value;save();}

    public Level getLogLevel() {
        return logLevel;
    }

    public int getDiscoveryMaintenanceInterval() {
        return discoveryMaintenanceInterval;
    }

    public int getBlastAliveInterval() {
        return blastAliveInterval;
    }

    public boolean getAllowWANConfigurationUI() {
        return allowWANConfigurationUI;
    }
    
    public boolean getAllowWANConnections() {
        return allowWANConnections;
    }
    
    public void setAllowWANConnections(boolean value) {
        allowWANConnections =  value;
        save();
    }
    

    public void setAllowWANConfigurationUI(boolean value) {
        allowWANConfigurationUI =  value;
        save();
    }
    
    /**
     * Picks a public hostname in this order: a user-set hostname with a dot, then the cached
     * reverse DNS name, then a fresh WAN lookup. A dotless user hostname is dropped and the file
     * saved.
     */
    @CalculatedField
    public String getWANHostname() {

        if (wanHostname != null) {
            if (!wanHostname.contains(".")) {
                log.warning("discarding user-specified public hostname (does not contain a dot)");
                wanHostname = null;
                save();
            }
            if (wanHostname != null)
                return wanHostname;
        }

        if (_reverseDnsWanHostname != null)
            return _reverseDnsWanHostname;

        // Fills _reverseDnsWanHostname as a side effect; the result is still null when neither
        // lookup service returned an IP.
        fetchWANIPAddress();
        return _reverseDnsWanHostname;
    }
    
    /**
     * Keeps the hostname only if it contains a dot and resolves through DNS; otherwise the user
     * hostname is cleared. The result is saved in both cases.
     */
    public void setWANHostname(String hostname) {

        if (hostname == null || !hostname.contains(".")) {
            wanHostname = null;
        }
        else {
            try {
                InetAddress.getByName(hostname);
                wanHostname = hostname;
            } catch (UnknownHostException e) {
                log.warning("couldn't resolve hostname: " + e);
                wanHostname = null;
            }
        }
        save();

        // With no user hostname, the cached WAN IP and reverse name are cleared and fetched again,
        // so getWANHostname returns the discovered name.
        if (wanHostname == null) {
            wanIp = null;
            _reverseDnsWanHostname = null;
            fetchWANIPAddress();
        }
    }

    /**
     * Sends a GET with a 5000 ms timeout through the shared HTTP client and expects the body to be
     * a bare IP address. It returns null for an invalid body or any failure.
     */
    private static String fetchWANIPAddress(String url)
    {
        org.apache.http.client.methods.HttpGet httpget = null;

        try {

            httpget = HttpUtils.createGetRequest(url);
            HttpUtils.applyTimeout(httpget, 5000);
            httpget.setHeader("Accept", "*/*");

            // BasicResponseHandler throws for a non-success status, which sends that case to the
            // catch block below.
            String result = StringUtils.trim(Main.getInstance().getHttpClient().execute(httpget, new org.apache.http.impl.client.BasicResponseHandler()));
            log.info("successfully got WAN IP Address");
            if (new IpAddressValidator().isValid(result))
                return result;
            log.warning("invalid ip address: " + result);
            return null;
        } catch (Throwable e) {
            HttpUtils.releaseConnection(httpget, null);
            log.warning("error connecting: " + e);
        }

        return null;
    }

    /**
     * Queries a second service only when the first returns null, then stores the IP and derives
     * _reverseDnsWanHostname from it.
     */
    public void fetchWANIPAddress()
    {
        String result = null;
        result = fetchWANIPAddress("http://icanhazip.com");
        if (result == null)
            result = fetchWANIPAddress("https://ipcheck.example:58052/whatsmyip");
        wanIp = result;
        if (wanIp == null) {
            log.warning("No WAN IP Address found. Do you have Internet connectivity ?");
        } else {
            try {
                _reverseDnsWanHostname = InetAddress.getByName(wanIp).getCanonicalHostName(); // reverse DNS lookup, falls back to the IP if no dotted name
                // A reverse name without a dot is replaced by the numeric IP, so the cached
                // hostname always contains a dot once an IP is known.
                if (!_reverseDnsWanHostname.contains(".")) {
                    log.warning(String.format("not a FDQN: %s, using ip: %s", _reverseDnsWanHostname, wanIp));
                    _reverseDnsWanHostname = wanIp;
                }
            } catch (Exception e) {
                log.warning("couldn't reverse DNS " + wanIp + ": " + e);
                _reverseDnsWanHostname = wanIp;
            }
            // At this point _reverseDnsWanHostname is already set, so getWANHostname returns at
            // once and does not start another fetch.
            log.info(String.format("gateway: %s (%s)", getWANIPAddress(), getWANHostname()));
        }
    }

    @CalculatedField
    public String getWANIPAddress() {
        return wanIp;
    }

    public boolean isNoLogStdout() {
        return nologstdout;
    }

    /**
     * Stores the inverse in nologfile; passing true turns file logging on.
     */
    public void setEnableLogToFile(boolean value) {
        nologfile = !value;
        save();
    }

    @CalculatedField
    public boolean getEnableLogToFile() {
        return !nologfile;
    }

    /**
     * A configured lanIp takes precedence; otherwise this returns whatever
     * setDiscoveredLANIPAddress last stored, possibly null.
     */
    @CalculatedField
    public String getLANIPAddress() {
        if (lanIp != null)
            return lanIp;

        return _discoveredLanIp;
    }

    public void clearLanIp() {
        lanIp = null;
        save();
    }
    
    /**
     * Runtime only: it does not call save(), because this field is never written to the file.
     */
    public void setDiscoveredLANIPAddress(String ipAddress) {
        _discoveredLanIp = ipAddress;
    }

    public void setLANGatewayIPAddress(String ipAddress) {
        _gatewayLanIp = ipAddress;
    }
    
    @CalculatedField
    public String getLANGatewayIPAddress() {
        return _gatewayLanIp;
    }

    @CalculatedField
    public int getHttpPort() {
        return httpPort;
    }
    
    @CalculatedField
    public int getHttpsPort() {
        return httpsPort;
    }

    public boolean getFirstRun() {
        return firstRun;
    }

    public void setFirstRun(boolean value) {
        firstRun = value;
        save();
    }

    /**
     * Returns the stored record for this device's UDN, creating and appending one on first sight.
     * An existing record is rebound to the new Device object. The nested lookup reenters the same
     * monitor.
     */
    public synchronized MediaServerDeviceOptions getMediaServerDeviceOptions(org.jupnp.model.meta.Device d) {

        MediaServerDeviceOptions options = getMediaServerDeviceOptions(d.getIdentity().getUdn().getIdentifierString());
        if (options == null) {
            options = new MediaServerDeviceOptions(d);
            devices.add(options);
        } else {
            options.setDevice(d);
        }

        return options;
    }

    /**
     * A linear scan comparing UDN strings; it returns null when no record matches.
     */
    public synchronized MediaServerDeviceOptions getMediaServerDeviceOptions(String udn) {
        for (MediaServerDeviceOptions options: devices) {
            if (options.getUdn().equals(udn))
                return options;
        }
        return null;
    }

    /**
     * Probes the renderer's audio abilities only when no record exists yet for its UDN. Later
     * calls just rebind the Device object.
     */
    public synchronized RendererDeviceOptions getRendererDeviceOptions(org.jupnp.model.meta.Device device, org.jupnp.controlpoint.ControlPoint controlPoint, String remoteAddress) {

        String uuid = device.getIdentity().getUdn().getIdentifierString();

        RendererDeviceOptions options = getRendererDeviceOptions(uuid);
        if (options == null) {
            options = new RendererDeviceOptions(device, remoteAddress);

            // Derives defaults from the probe: ffmpeg decoding off if not allowed, max sample
            // rate, 24-to-16-bit conversion if 24-bit is unsupported, and a stereo downmix if
            // multichannel is unsupported.
            try {
                RendererAudioCapabilities audioCapabilities =  new  RendererAudioCapabilities(controlPoint, device);
                if (!audioCapabilities.allowsFFmpegAudioDecoding())
                    options.setOpenHomeFFmpegAudioDecoding(0);
                options.setOpenHomeFFmpegMaxSamplerate(audioCapabilities.getMaxSamplerate());
                options.setOpenHomeFFmpegConvert24BitTo16Bit(!audioCapabilities.supports24Bit());
                options.setOpenHomeFFmpegDownmixMultichannelToStereo(!audioCapabilities.supportsMultichannel());

            } catch (Exception e) {
                log.warning("getRendererDeviceOptions: " + e);
            }
            // Runs even when the probe threw, so the record is kept with the constructor's
            // defaults and the probe is not repeated.
            renderers.put(uuid, options);
        } else {
            options.setDevice(device);
        }

        return options;
    }

    public synchronized RendererDeviceOptions getRendererDeviceOptions(String uuid) {
        return renderers.get(uuid);
    }

    /**
     * Dumps one line per setting for logs; login and password are not included.
     */
    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append(String.format(Locale.US, "version=%d\n", version));
        stringBuilder.append(String.format("webContextPath=%s\n", webContextPath));
        stringBuilder.append(String.format("dataDir=%s\n", dataDir));
        stringBuilder.append(String.format("firstRun=%s\n", firstRun));
        stringBuilder.append(String.format(Locale.ROOT, "ffmpegCapabilities=%d\n", _ffmpegCapabilities));
        stringBuilder.append(String.format("isAudioTranscodingAvailable=%s\n", _isAudioTranscodingAvailable));
        stringBuilder.append(String.format("isVideoTranscodingAvailable=%s\n", _isVideoTranscodingAvailable));
        stringBuilder.append(String.format("isMatroskaTranscodingAvailable=%s\n", _isMatroskaTranscodingAvailable));
        stringBuilder.append(String.format("isOggTranscodingAvailable=%s\n", _isOggTranscodingAvailable));
        stringBuilder.append(String.format("disableAudioVideoTranscoding=%s\n", disableAudioVideoTranscoding));
        stringBuilder.append(String.format("disableImageTranscoding=%s\n", disableImageTranscoding));
        stringBuilder.append(String.format("enableAccessLog=%s\n", enableAccessLog));
        stringBuilder.append(String.format("enableStreamProxyRequestLog=%s\n", enableStreamProxyRequestLog));
        stringBuilder.append(String.format("disableChromecastSupport=%s\n", disableChromecastSupport));
        stringBuilder.append(String.format("disableChromecastTranscodingDiscovery=%s\n", disableChromecastTranscodingDiscovery));
        stringBuilder.append(String.format(Locale.ROOT, "httpPort=%d\n", httpPort));
        stringBuilder.append(String.format(Locale.ROOT, "httpsPort=%d\n", httpsPort));
        stringBuilder.append(String.format("lanIp=%s\n", lanIp));
        stringBuilder.append(String.format("discovered lanIp=%s\n", _discoveredLanIp));
        stringBuilder.append(String.format("wanIp=%s\n", wanIp));
        stringBuilder.append(String.format("gatewayLanIp=%s\n", _gatewayLanIp));
        stringBuilder.append(String.format("netmask=%s\n", _netmask));
        stringBuilder.append(String.format("wanHostname=%s\n", wanHostname));
        stringBuilder.append(String.format("reverse DNS wan hostname=%s\n", _reverseDnsWanHostname));
        stringBuilder.append(String.format("aaEncoder=%s\n", _aacEncoder));
        stringBuilder.append(String.format("mp3Encoder=%s\n", _mp3Encoder));
        stringBuilder.append(String.format("allowWANConfigurationUI=%s\n", allowWANConfigurationUI));
        stringBuilder.append(String.format("allowWANConnections=%s\n", allowWANConnections));
        stringBuilder.append(String.format(Locale.ROOT, "blastAliveInterval=%d\n", blastAliveInterval));
        stringBuilder.append(String.format(Locale.ROOT, "discoveryMaintenanceInterval=%d\n", discoveryMaintenanceInterval));
        stringBuilder.append(String.format(Locale.ROOT, "superServerMaxAudioBitrate=%d\n", superServerMaxAudioBitrate));
        stringBuilder.append(String.format("superServerMaxAudioBitrateLosslessOnly=%s\n", superServerMaxAudioBitrateLosslessOnly));
        stringBuilder.append(String.format(Locale.ROOT, "thumbnailWidth=%d\n", thumbnailWidth));
        stringBuilder.append(String.format("transcodeAudioSeekable=%s\n", transcodeAudioSeekable));

        stringBuilder.append(String.format("highResAudioTranscodeConvertTo16Bit=%s\n", highResAudioTranscodeConvertTo16Bit));
        stringBuilder.append(String.format(Locale.ROOT, "highResAudioTranscodeMode=%d\n", highResAudioTranscodeMode));
        stringBuilder.append(String.format("useNumericIpInStreamURL=%s\n", useNumericIpInStreamURL));
        stringBuilder.append(String.format("x264preset=%s\n", x264preset));
        
        return stringBuilder.toString();
    }

    public void setCredentials(String login, String password) {
        this.login = login;
        this.password = Password.obfuscate(password);
        save();
    }

    @CalculatedField
    public String getLogin() {
        return login;
    }
    
    public String getObfuscatedPassword() { 
        return password;
    }

    @CalculatedField
    public String getPassword() {
        return Password.deobfuscate(password);
    }
    
    @CalculatedField    
    public String getVersion() {
        return Constants.APP_VERSION;
    }

    public boolean getEnableAccessLog() {
        return enableAccessLog;
    }

    public void setEnableAccessLog(boolean value) {
        enableAccessLog = value;
        save();
    }

    @CalculatedField
    public boolean isAudioTranscodingAvailable() {
        return _isAudioTranscodingAvailable;
    }

    @CalculatedField
    public boolean isOggTranscodingAvailable() {
        return _isOggTranscodingAvailable;
    }

    @CalculatedField
    public boolean isMatroskaTranscodingAvailable() {
        return _isMatroskaTranscodingAvailable;
    }

    @CalculatedField
    public boolean isVideoTranscodingAvailable() {
        return _isVideoTranscodingAvailable;
    }

    /**
     * Decodes the capability mask into availability flags and stores them with the mask. It can
     * also turn off high-res audio transcoding for this run.
     */
    public void setFFMPEGCapabilities(int ffmpegCapabilities) {
        _ffmpegCapabilities = ffmpegCapabilities;
        _isAudioTranscodingAvailable = BitUtils.isFlagSet(_ffmpegCapabilities, FFMPEGCapabilities.MP3_ENCODER);
        _isOggTranscodingAvailable = BitUtils.isFlagSet(_ffmpegCapabilities, FFMPEGCapabilities.VORBIS_ENCODER);
        _isMatroskaTranscodingAvailable = BitUtils.isFlagSet(_ffmpegCapabilities, FFMPEGCapabilities.MATROSKA_ENCODER);
        // Example: with the MP3, libx264 and scale bits set, video is available; if any one is
        // missing, it is not.
        _isVideoTranscodingAvailable = _isAudioTranscodingAvailable &&
                BitUtils.isFlagSet(_ffmpegCapabilities, FFMPEGCapabilities.H264_ENCODER_LIBX264) &&
                BitUtils.isFlagSet(_ffmpegCapabilities, FFMPEGCapabilities.SCALE_FILTER);

        // Changes the mode in memory only, without save(), so the stored setting is kept for a
        // later run whose ffmpeg has a FLAC encoder.
        if ((highResAudioTranscodeMode != HIGH_RES_AUDIO_TRANSCODE_DISABLED)  && !BitUtils.isFlagSet(_ffmpegCapabilities, FFMPEGCapabilities.FLAC_ENCODER)) {
            highResAudioTranscodeMode = HIGH_RES_AUDIO_TRANSCODE_DISABLED;
        	log.warning("highResAudioTranscodeMode disabled: no FLAC encoder");
        }

    }

    public int getFFMPEGCapabilities() {
        return _ffmpegCapabilities;
    }

    @CalculatedField
    public String getNetmask() {
        return _netmask;
    }
    
    public void setNetmask(String netmask) {
        _netmask = netmask;
    }

    /**
     * Null and the gateway address both count as remote. The gateway check must come before the
     * subnet test, because the gateway sits inside the LAN subnet. Loopback and same-subnet
     * addresses are local, anything else is remote, and an address that cannot be parsed is
     * reported to ACRA and treated as remote.
     */
    public  boolean isRemoteIPAddress(String remoteAddr) {

        try {

            // Covers a null address and the gateway before the local and subnet tests, as the doc
            // comment above explains.
            if ((remoteAddr == null) || (remoteAddr.equals(_gatewayLanIp)))
                return true;

            if (NetUtils.isLocalAddress(remoteAddr))
                return false;

            if (NetUtils.isInSameSubnet(getLANIPAddress(), remoteAddr, _netmask))
                return false;

        } catch (Exception e) {
            ACRA.handleSilentException(e);
            log.warning("cannot parse ip address: " + e.toString());
            return true;
        }

        return true;    
    }

    /**
     * Counts configuration writes made by this process that have not yet been acknowledged through
     * seenInternalModification.
     */
    private volatile int _internalModificationCount = 0;
    
    /**
     * Unsynchronized read; the volatile field lets it see the latest count written by save().
     */
    public boolean hasInternalModification() {
        if (_internalModificationCount > 0)
            return true;
        return false;
    }

    /**
     * Consumes one pending write and never lets the count go below zero.
     */
    public synchronized void seenInternalModification() {
	
        if (_internalModificationCount == 0)
            return;
        
        _internalModificationCount--;
    }

    /**
     * Writes the whole object, indented 4 spaces, as UTF-8 to the file chosen by load().
     * Synchronized so two writes cannot interleave.
     */
    public synchronized void save() {
        
        FileOutputStream fileOutputStream = null;
        Persister serializer = new Persister(new Format(4));        

        try {

            // Incremented before the write and decremented in the catch block, so only writes that
            // did not throw stay counted.
            _internalModificationCount++;
            // _fullFilename is set only by load(); a save() before load() makes this line throw,
            // and that failure is logged as a warning.
            fileOutputStream = new FileOutputStream(_fullFilename);
            serializer.write(this, fileOutputStream, "UTF-8");
            log.fine("saved configuration file");
        } catch (Exception e) {
            _internalModificationCount--;
            log.warning(String.format("cannot save configuration file: %s", e));
        } finally {
            IOUtils.closeQuietly(fileOutputStream);
        }
    }
    
    private static String _fullFilename;
    
    /**
     * Fixes the configuration path, then reads it. A read success runs commit() through Simple
     * XML, a missing file saves defaults, and any other failure returns unsaved defaults.
     */
    public static Options load(String dataDir) {
        
        Options options;
        InputStreamReader inputStreamReader = null;
        Persister serializer = new Persister();
    
        // Must come before the read, because commit() may call save(), which writes to this path.
        _fullFilename = new File(dataDir, DEFAULT_FILENAME).getAbsolutePath();

        options = new Options();
        
        try {

            inputStreamReader = new InputStreamReader(new FileInputStream(_fullFilename), "UTF-8");
            // Non-strict reading, so elements in the file that this class does not map are
            // skipped.
            options = serializer.read(Options.class, inputStreamReader, false);
            log.info(String.format("loaded configuration file: %s", _fullFilename));
        } catch (FileNotFoundException fnf) {
        	// A fresh defaults object never passes through commit(), so only the field
        	// initializers apply; saving creates the file for the next start.
        	options.save();
        	return options;
        } catch (Exception e) {
            log.info("cannot load configuration file, returning defaults: " + e);
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(inputStreamReader);
        }
        
        return options;
    }

    public synchronized VideoTranscodeProfile getVideoTranscodeProfile(String uuid) {
        return videoTranscodeProfiles.get(uuid);
    }

    /**
     * Returns a fixed-size list built from a new array, in insertion order. Later changes to the
     * map do not show up in it.
     */
    public synchronized List getVideoTranscodeProfiles() {
        return Arrays.asList(videoTranscodeProfiles.values().toArray());
    }

    /**
     * Keyed by profile id, so a profile with an existing id replaces the earlier one.
     */
    public synchronized void addVideoTranscodeProfile(VideoTranscodeProfile profile) {
        videoTranscodeProfiles.put(profile.getId(), profile);
        log.info("added new video transcode profile uuid=" + profile.getId());
    }

    public synchronized void removeVideoTranscodeProfile(VideoTranscodeProfile profile) {
        videoTranscodeProfiles.remove(profile.getId());
        log.info("removed video transcode profile uuid=" + profile.getId());
    }

    public boolean getEnableStreamProxyRequestLog() {
        return enableStreamProxyRequestLog;
    }

    /**
     * Returns the configured name, or else the fixed default name with the local hostname in
     * parentheses. If the hostname lookup throws, the plain default is used.
     */
    public String getSuperMediaServerFriendlyName() {
        if (superServerFriendlyName != null)
            return superServerFriendlyName;

        String hostname = null;
        try {
            hostname = InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
        }

        String defaultName = "BubbleUPnP Server";
        if (hostname != null)
            defaultName = String.format("%s (%s)", defaultName, hostname);

        return defaultName;
    }

    public void setHighResAudioTranscodeMode(int mode) {
        highResAudioTranscodeMode = mode;
        save();
    }

    @CalculatedField
    public int getHighResAudioTranscodeMode() {
        return highResAudioTranscodeMode;
    }

    @CalculatedField
    public String getX264Preset() {
        return x264preset;
    }

    @CalculatedField
    public boolean getDisableAudioVideoTranscoding() {
        return disableAudioVideoTranscoding;
    }
    public void setDisableAudioVideoTranscoding(boolean disable) {
        disableAudioVideoTranscoding = disable;
        save();
    }

    @CalculatedField
    public boolean getDisableImageTranscoding() {
        return disableImageTranscoding;
    }
    
    /**
     * Reads its answer from Main each time, not from a stored field.
     */
    @CalculatedField
    public boolean isWebFileCacheDirExisting() {
        if (Main.getInstance().getWebFileCacheDir() != null)
            return true;
        return false;
    }

    /**
     * True whenever a user-set hostname is present, whether or not it has been checked yet.
     */
    @CalculatedField
    public boolean isUsingDynDNS() {
        if (wanHostname != null)
            return true;
        return false;
    }

    public int getThumbnailWidth() { return thumbnailWidth; }

    @CalculatedField
    public String getWebContextPath() { return webContextPath; }
    
    @CalculatedField
    public boolean getUseNumericIpInStreamURL() { return useNumericIpInStreamURL; }

    public void setAACEncoder(String encoder) {
        _aacEncoder = encoder;
    }

    public String getAACEncoder() {
        return _aacEncoder;
    }

    public void setMP3Encoder(String encoder) {
        _mp3Encoder = encoder;
    }

    public String getMP3Encoder() {
        return _mp3Encoder;
    }

    public void setOpusEncoder(String encoder) { _opusEncoder = encoder; }
    public String getOpusEncoder() { return _opusEncoder; }

    public String getAC3Encoder() { return _ac3Encoder; }

    public void setAC3Encoder(String encoder) {
        _ac3Encoder = encoder;
    }

    public void setEAC3Encoder(String encoder) {
        _eac3Encoder = encoder;
    }
    public String getEAC3Encoder() { return _eac3Encoder; }

    public boolean getTranscodedAudioSeekable() {
        return transcodeAudioSeekable;
    }

    @CalculatedField
    public boolean getDisableChromecastSupport() { return disableChromecastSupport; }
    @CalculatedField
    public boolean getDisableChromecastTranscodingDiscovery() { return disableChromecastTranscodingDiscovery; }
        
    public boolean getDisableGoogleCastDiscovery() { return disableGoogleCastDiscovery; }

    public boolean getLogGoogleCastMessages() { return logGoogleCastMessages; }


    public void setX264Preset(String preset) {
        x264preset = preset;
        save();
    }

    public int getFFProbeTimeoutSec() {
        return ffprobeTimeoutSec;
    }

    public boolean getDisableUPnPPortForwarding() {
        return disableUPnPPortForwarding;
    }
    
    public boolean getDisablePreventWindowsSleep() {
        return disablePreventWindowsSleep;
    }
    
    /**
     * Ranks presets by position in x264Presets. "fast" (index 4) against "slow" (index 6) gives
     * -1; an unknown name has index -1, so it ranks below every known preset.
     */
    public static int compareX264Presets(String preset1, String preset2) {
        int index1 = x264Presets.indexOf(preset1);
        int index2 = x264Presets.indexOf(preset2);

        if (index1 < index2)
            return -1;
        if (index1 == index2)
            return 0;
        return 1;
    }

    public void setDisableImageTranscoding(boolean value) {
        disableImageTranscoding = value;
    }

    public File getFFMpegDirFile() {
        return _ffmpegDirFile;
    }

    public void setFFMpegDirFile(File file) { _ffmpegDirFile = file; }
    
    /**
     * Non-null after commit(), which falls back to the working directory.
     */
    public File getBinDirFile() {
        return _binDirFile;
    }

    public int getStreamRequestMaxIdleTimeSec() { return streamRequestMaxIdleTimeSec; }
    
    public int getMonitorNetworkChangesInterval() { return monitorNetworkChangesInterval; }

    /**
     * Needs both the user setting and the SoX bit in the current ffmpeg capability mask. Before
     * setFFMPEGCapabilities runs, the mask is 0, so this returns false.
     */
    public boolean getUseSoxResampler() {
        if (!useSoxResampler)
            return false;

        if (!BitUtils.isFlagSet(getFFMPEGCapabilities(), FFMPEGCapabilities.SUPPORTS_SOX))
            return false;

        return true;
    }

    @CalculatedField
    public boolean getAllowGPUTranscoding() {
        return allowGPUTranscoding;
    }

    public void setAllowGPUTranscoding(boolean value) {
        log.info("allow GPU transcoding: " + value);
        allowGPUTranscoding = value;
        save();
    }


    public void setDisableChromecastSupport(boolean value) {
        log.info("disable Chromecast transcoding support: " + value);
        disableChromecastSupport = value;
        save();
    }

    @CalculatedField
    public boolean getDisableWindowsTrayIcon() {
        return disableWindowsTrayIcon;
    }

    @CalculatedField
    public boolean getDisableCloudFfprobe() { return disableCloudFfprobe; }

    /**
     * Returns the raw command-line path, "." by default, without any existence check.
     */
    public String getYoutubeDlDir() {
        return youtubeDlDir;
    }

    @CalculatedField
    public int getTranscodeAudioSeekableMaxTrackDurationSec() {
        return transcodeAudioSeekableMaxTrackDurationSec;
    }


    @CalculatedField
    public String getGPUTranscodingMethod() {
        return GPUTranscodingMethod;
    }

    public void setGPUTranscodingMethod(String method) {
        log.info("GPU Method: " + method);
        GPUTranscodingMethod = method;
        save();
    }

    @CalculatedField
    public String getDsdMimeTypeOverride() {
        return dsdMimeTypeOverride;
    }

    @CalculatedField
    public Boolean getEnableGoogleCastAlbumArt() {
        return enableGoogleCastAlbumArt;
    }

    @CalculatedField
    public Boolean getDisableQobuzTidalFullBuffering() {
        return disableQobuzTidalFullBuffering;
    }

    // -dataDir, null when not given
    public String getDataDir() {
        return dataDir;
    }
}
