/*
 * Tests Options, the program's settings object, on its own. It covers command-line parsing with
 * args4j and loading the XML settings file from a temporary data directory. That includes creating
 * the file with defaults, normalising out-of-range or legacy values and rewriting the file. It
 * also round-trips every @Element field through save and load, and covers helpers: context paths,
 * the local-versus-remote address check, ffmpeg capability flags, x264 preset order and per-device
 * options keyed by UDN. Most tests go through load, which reads the directory's file; loadXml
 * overwrites that file first, and file() reads back what the last save wrote.
 */
package com.evvera.bubbleupnpserver.server;

import static org.junit.Assert.*;

import com.evvera.bubbleupnpserver.server.model.MediaServerDeviceOptions;
import com.evvera.bubbleupnpserver.server.model.RendererDeviceOptions;
import com.evvera.bubbleupnpserver.shared.FFMPEGCapabilities;

import java.io.File;
import java.io.StringWriter;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.util.security.Password;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.jupnp.DefaultUpnpServiceConfiguration;
import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.controlpoint.ControlPointImpl;
import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;
import org.jupnp.support.connectionmanager.ConnectionManagerService;
import org.jupnp.support.model.ProtocolInfos;
import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.simpleframework.xml.Element;

public class OptionsTest {


    /**
     * A fresh directory per test, so every load starts with no file unless the test writes one.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Reads the settings file from the temporary data directory; when there is none, this also
     * writes one, as missingFileIsWrittenWithDefaults shows.
     */
    private Options load() {
        return Options.load(tmp.getRoot().getPath());
    }

    private Path config() {
        return new File(tmp.getRoot(), Options.DEFAULT_FILENAME).toPath();
    }

    private String file() throws Exception {
        return new String(Files.readAllBytes(config()), StandardCharsets.UTF_8);
    }

    /**
     * Wraps the fragment in the settings root and overwrites the file, so the loaded Options sees
     * only these elements plus defaults.
     */
    private Options loadXml(String xml) throws Exception {
        Files.write(config(), ("<settings>" + xml + "</settings>").getBytes(StandardCharsets.UTF_8));
        return load();
    }

    @Test
    public void commandLine() throws Exception {
        // A bare Options with no file behind it; args4j sets the annotated fields directly.
        Options options = new Options();
        CmdLineParser parser = new CmdLineParser(options);
        parser.parseArgument("-httpPort", "8080", "-nologstdout", "-x264preset", "slow");
        assertEquals(8080, options.getHttpPort());
        assertTrue(options.isNoLogStdout());
        assertEquals("slow", options.getX264Preset());

        StringWriter usage = new StringWriter();
        parser.printUsage(usage, null);
        // The usage text must show the IP meta-variable of -lanIp and a note that some option has
        // a minimum of 300.
        assertTrue(usage.toString().contains("-lanIp <IP>"));
        assertTrue(usage.toString().contains("Minimum value: 300"));
        try {
            // A non-numeric port must make the parser throw; fail() runs only if it did not.
            parser.parseArgument("-httpPort", "http");
            fail();
        } catch (CmdLineException e) {
        }
    }

    @Test
    public void missingFileIsWrittenWithDefaults() throws Exception {
        // The first load writes the defaults; the second load reads the written file back,
        // including the https default.
        load();
        assertTrue(file().contains("<httpPort>58050</httpPort>"));
        assertEquals(58051, load().getHttpsPort());
    }

    @Test
    public void outOfRangeAndLegacyValuesAreNormalisedAndSaved() throws Exception {
        // A version 1 file full of invalid and legacy values: each must be clamped or reset when
        // loaded, and the file must be rewritten.
        loadXml("<version>1</version><httpPort>0</httpPort><httpsPort>65536</httpsPort><discoveryMaintenanceInterval>120</discoveryMaintenanceInterval>"
                + "<monitorNetworkChangesInterval>10</monitorNetworkChangesInterval><blastAliveInterval>30</blastAliveInterval>"
                + "<thumbnailWidth>-1</thumbnailWidth><webContextPath>/app/</webContextPath><ffprobeTimeoutSec>5</ffprobeTimeoutSec>"
                + "<highResAudioTranscodeMode>3</highResAudioTranscodeMode><password>OBF:abc</password>"
                + "<wanHostname>http://host.example:8080</wanHostname><lanIp>10.1.1.1</lanIp>");
        // Load already saved the file, so it shows the upgraded version.
        assertTrue(file().contains("<version>2</version>"));
        Options options = load();
        // Ports 0 and 65536 fall back to the defaults 58050 and 58051, 120 is raised to 300, 10 to
        // 30, 30 becomes 0, and a thumbnail width of -1 reverts to 160.
        assertEquals(58050, options.getHttpPort());
        assertEquals(58051, options.getHttpsPort());
        assertEquals(300, options.getDiscoveryMaintenanceInterval());
        assertEquals(30, options.getMonitorNetworkChangesInterval());
        assertEquals(0, options.getBlastAliveInterval());
        assertEquals(160, options.getThumbnailWidth());
        // The context path loses its trailing slash, 5 s becomes 30, mode 3 becomes 0, the
        // password becomes the default, and the WAN host name keeps only the host, without scheme
        // or port.
        assertEquals("/app", options.getWebContextPath());
        assertEquals(30, options.getFFProbeTimeoutSec());
        assertEquals(0, options.getHighResAudioTranscodeMode());
        assertEquals(new Options().getObfuscatedPassword(), options.getObfuscatedPassword());
        assertEquals("host.example", options.getWANHostname());
        assertEquals("10.1.1.1", options.getLANIPAddress());

        // A version 0 file is migrated differently: its LAN IP and WAN host name are dropped and
        // its blastAliveInterval of 10 becomes 30.
        loadXml("<version>0</version><lanIp>10.1.1.1</lanIp><wanHostname>host.example</wanHostname><blastAliveInterval>10</blastAliveInterval>");
        options = load();
        assertNull(options.getLANIPAddress());
        assertFalse(options.isUsingDynDNS());
        assertEquals(30, options.getBlastAliveInterval());
    }

    @Test
    public void saveAndReloadKeepsEveryPersistedValue() throws Exception {
        Options options = load();
        // Only @Element fields are persisted; version is skipped because load manages it.
        Field[] fields = Options.class.getDeclaredFields();
        AccessibleObject.setAccessible(fields, true);
        for (Field f : fields) {
            if (!f.isAnnotationPresent(Element.class) || f.getName().equals("version"))
                continue;
            Object value = f.get(options);
            if (f.getType() == boolean.class)
                f.set(options, !(Boolean) value);
            else if (f.getType() == int.class)
                f.set(options, (Integer) value + 30);
            else
                f.set(options, "v" + f.getName());
        }
        set(options, "highResAudioTranscodeMode", 2);
        set(options, "password", Password.obfuscate("secret"));
        set(options, "webContextPath", "/app");
        set(options, "_logLevel", "FINE");
        set(options, "wanHostname", "host.example");
        set(options.getMediaServerDeviceOptions(device("ms1", null)), "isExported", false);
        // Per-device entries are saved too: a media server with export off, and a renderer created
        // without a control point whose max samplerate is changed.
        options.getRendererDeviceOptions(device("r1", null), null, "10.1.1.2").setOpenHomeFFmpegMaxSamplerate(96000);
        options.save();
        String saved = file();

        Options reloaded = load();
        // Reloading must give every @Element field the saved value, compared with equals.
        for (Field f : fields) {
            if (f.isAnnotationPresent(Element.class))
                assertEquals(f.getName(), f.get(options), f.get(reloaded));
        }
        assertFalse(reloaded.getMediaServerDeviceOptions("ms1").getIsExported());
        // A second save must give byte-identical XML, so nothing is reordered or renormalised on a
        // later pass.
        reloaded.save();
        assertEquals(saved, file());
    }

    @Test
    public void makeContextPath() throws Exception {
        // Without a web context path, paths pass unchanged; with /app they are prefixed, and "/"
        // maps to "/app" rather than "/app/".
        Options options = new Options();
        assertEquals("/", options.makeContextPath("/"));
        assertEquals("/foo", options.makeContextPath("/foo"));
        new CmdLineParser(options).parseArgument("-webContextPath", "/app");
        assertEquals("/app", options.makeContextPath("/"));
        assertEquals("/app/foo", options.makeContextPath("/foo"));
    }

    @Test
    public void isRemoteIPAddress() throws Exception {
        Options options = load();
        // Until a netmask is set, even an address on the LAN's own subnet counts as remote.
        options.setDiscoveredLANIPAddress("192.168.1.10");
        options.setLANGatewayIPAddress("192.168.1.1");
        assertTrue(options.isRemoteIPAddress("192.168.1.20")); // no netmask yet
        options.setNetmask("255.255.255.0");
        // With the /24 mask: null and the gateway are remote, IPv4 and IPv6 loopback are local,
        // the same subnet is local, and another subnet or an unparsable address is remote.
        assertTrue(options.isRemoteIPAddress(null));
        assertTrue(options.isRemoteIPAddress("192.168.1.1"));
        assertFalse(options.isRemoteIPAddress("127.0.0.1"));
        assertFalse(options.isRemoteIPAddress("::1"));
        assertFalse(options.isRemoteIPAddress("192.168.1.20"));
        assertTrue(options.isRemoteIPAddress("192.168.2.20"));
        assertTrue(options.isRemoteIPAddress("192.168.1.300")); // not parsed: remote
    }

    @Test
    public void setFFMPEGCapabilities() throws Exception {
        Options options = load();
        // The mode is set to 1 before each change to see whether the capabilities force it back.
        // MP3 without FLAC resets it to 0. FLAC with SoX keeps it at 1 and enables the SoX
        // resampler. x264 and scale without the MP3 encoder leave video transcoding unavailable.
        options.setHighResAudioTranscodeMode(1);
        options.setFFMPEGCapabilities(FFMPEGCapabilities.MP3_ENCODER | FFMPEGCapabilities.H264_ENCODER_LIBX264 | FFMPEGCapabilities.SCALE_FILTER);
        assertTrue(options.isAudioTranscodingAvailable());
        assertTrue(options.isVideoTranscodingAvailable());
        assertFalse(options.getUseSoxResampler());
        assertEquals(0, options.getHighResAudioTranscodeMode());

        options.setHighResAudioTranscodeMode(1);
        options.setFFMPEGCapabilities(FFMPEGCapabilities.H264_ENCODER_LIBX264 | FFMPEGCapabilities.SCALE_FILTER
                | FFMPEGCapabilities.FLAC_ENCODER | FFMPEGCapabilities.SUPPORTS_SOX);
        assertFalse(options.isVideoTranscodingAvailable());
        assertTrue(options.getUseSoxResampler());
        assertEquals(1, options.getHighResAudioTranscodeMode());
    }

    @Test
    public void compareX264Presets() {
        // Presets compare as -1, 0 or 1 by their place in the speed order, and an unknown name
        // sorts below even ultrafast.
        assertEquals(-1, Options.compareX264Presets("fast", "slow"));
        assertEquals(1, Options.compareX264Presets("placebo", "ultrafast"));
        assertEquals(0, Options.compareX264Presets("medium", "medium"));
        assertEquals(-1, Options.compareX264Presets("unknown", "ultrafast"));
    }

    @Test
    public void deviceOptionsByUdn() throws Exception {
        // Options are created once per UDN and the same instance is returned afterwards; lookup by
        // an unknown UDN gives null rather than creating an entry.
        Options options = load();
        MediaServerDeviceOptions serverOptions = options.getMediaServerDeviceOptions(device("ms1", null));
        assertSame(serverOptions, options.getMediaServerDeviceOptions(device("ms1", null)));
        assertSame(serverOptions, options.getMediaServerDeviceOptions("ms1"));
        assertNull(options.getMediaServerDeviceOptions("ms2"));

        // Renderers are asked for with a control point and an address, and their defaults follow
        // the sink protocol list their ConnectionManager reports.
        DefaultUpnpServiceConfiguration config = new DefaultUpnpServiceConfiguration();
        ControlPointImpl cp = new ControlPointImpl(config, null, null);
        // The sink offers 16-bit stereo at 96 kHz and 24-bit six-channel at 48 kHz.
        String sink = "http-get:*:audio/L16;rate=96000;channels=2:*,http-get:*:audio/L24;rate=48000;channels=6:*";
        RendererDeviceOptions r1 = options.getRendererDeviceOptions(device("r1", sink), cp, "10.1.1.2");
        // A later call without a sink returns the cached instance, so the first device's sink
        // alone decides the defaults.
        assertSame(r1, options.getRendererDeviceOptions(device("r1", null), cp, "10.1.1.2"));
        assertSame(r1, options.getRendererDeviceOptions("r1"));
        options.getRendererDeviceOptions(device("r2", "http-get:*:audio/mpeg:*"), cp, "10.1.1.3");
        options.getRendererDeviceOptions(device("r3", null), cp, "10.1.1.4");
        config.shutdown();
        options.save();
        // As traced from the sinks: r1, with L16 at 96 kHz, gets 1, 96000 and both conversions
        // off; r2, offering only MP3, gets 0, 48000 and both on; r3, with no ConnectionManager,
        // gets 1, 48000 and both on.
        assertEquals(" 1 96000 false false", entry("r1"));
        assertEquals(" 0 48000 true true", entry("r2"));
        assertEquals(" 1 48000 true true", entry("r3"));
    }

    // the renderer's saved decoding, max samplerate, 24-to-16-bit and downmix settings
    private String entry(String udn) throws Exception {
        // Cuts the file from the renderer's udn attribute to the end of its entry, then collects
        // the text of each openHomeFFmpeg element in document order, each preceded by a space.
        String xml = file().substring(file().indexOf("udn=\"" + udn + "\""));
        Matcher m = Pattern.compile("<openHomeFFmpeg\\w+>([^<]*)<").matcher(xml.substring(0, xml.indexOf("</entry>")));
        String values = "";
        while (m.find())
            values += " " + m.group(1);
        return values;
    }

    // a device; with a sink list, a renderer whose ConnectionManager answers it
    private static LocalDevice device(String udn, final String sink) throws Exception {
        // Without a sink, the device has only its UDN and no services.
        if (sink == null)
            return new LocalDevice(new DeviceIdentity(UDN.valueOf(udn)));
        // Binds the ConnectionManager service and overrides its manager so the instance it creates
        // reports no source protocols and the given sink list.
        LocalService<ConnectionManagerService> service = new AnnotationLocalServiceBinder().read(ConnectionManagerService.class);
        service.setManager(new DefaultServiceManager<ConnectionManagerService>(service, null) {
            @Override
            protected ConnectionManagerService createServiceInstance() {
                return new ConnectionManagerService(new ProtocolInfos(), new ProtocolInfos(sink));
            }
        });
        return new LocalDevice(new DeviceIdentity(UDN.valueOf(udn)), new UDADeviceType("MediaRenderer"), new DeviceDetails(udn), service);
    }

    /**
     * Looks the field up only on the target's own class, so inherited fields are not found.
     */
    private static void set(Object target, String name, Object value) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }
}
