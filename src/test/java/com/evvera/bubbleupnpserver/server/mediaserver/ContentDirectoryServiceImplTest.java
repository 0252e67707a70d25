/*
 * Drives the program's aggregated Super Media Server end to end against three minidlna instances
 * that share one generated media folder. Class setup creates the media with ffmpeg and starts the
 * servers. It then writes a settings file that hides server 3, starts the program and opens a
 * client UPnP stack, which waits until the aggregated ContentDirectory and all three servers are
 * known. Each test invokes Browse, Search or GetProtocolInfo through invoke and checks the merged
 * results, whose object IDs take the form "<server UDN>/<server's own ID>". Tests run in name
 * order so that unknownOrVanishedServer, which kills server 2, comes last.
 */
package com.evvera.bubbleupnpserver.server.mediaserver;

import static org.junit.Assert.*;

import com.evvera.bubbleupnpserver.server.BridgeProxyDiscovery;
import com.evvera.bubbleupnpserver.server.BubbleHttpServerTest;
import com.evvera.bubbleupnpserver.server.Main;
import com.evvera.bubbleupnpserver.server.Options;
import com.evvera.upnp.transport.UpnpConfiguration;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;
import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.controlpoint.ActionCallback;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UDAServiceType;
import org.jupnp.model.types.UDN;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.support.contentdirectory.DIDLParser;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.item.Item;

// Runs UPnP and three minidlna servers (Debian's minidlna, ffmpeg): only inside the private network
// namespace (scripts/lan). Servers 1 and 2 are exported, server 3 is not.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContentDirectoryServiceImplTest {

    /**
     * Each server's UDN is this prefix followed by its number, 1 to 3, so UDN_PREFIX + 2 names the
     * second server.
     */
    static final String UDN_PREFIX = "4d696e69-444c-164e-9d41-00000000000";
    static TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Filled in start order, so index 1 is server 2, which unknownOrVanishedServer kills; stop
     * destroys all of them.
     */
    static List<Process> servers = new ArrayList<Process>();
    static Main main;
    static UpnpService lan;
    static BridgeProxyDiscovery discovery;
    /**
     * The ContentDirectory and ConnectionManager of the program's aggregated device, as the client
     * stack sees them.
     */
    static Service directory, connectionManager;

    @BeforeClass
    public static void start() throws Exception {
        tmp.create();
        File media = tmp.newFolder("media");
        // tone.wav is one second of stereo 44.1 kHz audio, lossless and above the 128 kbps limit
        // set after start. picture.jpg is a single 400x300 frame, which becomes beep.mp3's second,
        // copied stream.
        run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine=duration=1", "-ac", "2", "-ar", "44100", media + "/tone.wav");
        run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=400x300", "-frames:v", "1", media + "/picture.jpg");
        run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine=duration=1", "-i", media + "/picture.jpg", "-map", "0", "-map", "1",
                "-ac", "2", "-b:a", "128k", "-c:v", "copy", "-metadata", "title=Beep song", media + "/beep.mp3"); // with album art
        // Server n listens on port 820n, keeps its database and log in its own folder, and
        // announces UDN_PREFIX + n as "Server n". inotify is off, so the library holds only what
        // the first scan finds.
        for (int n = 1; n <= 3; n++) {
            File dir = tmp.newFolder("db" + n), conf = new File(dir, "minidlna.conf");
            Files.write(conf.toPath(), String.format("port=820%d\nnetwork_interface=lan0\nmedia_dir=%s\nfriendly_name=Server %d\n"
                    + "db_dir=%s\nlog_dir=%s\nuuid=%s\ninotify=no\n", n, media, n, dir, dir, UDN_PREFIX + n).getBytes(StandardCharsets.UTF_8));
            servers.add(new ProcessBuilder("minidlnad", "-S", "-f", conf.getPath(), "-P", dir + "/pid").inheritIO().start());
            File log = new File(dir, "minidlna.log");
            // Waits up to 100 rounds of 100 ms for the log to report the finished scan before the
            // next server starts, so every library is complete before discovery.
            for (int i = 0; i < 100 && !(log.exists() && new String(Files.readAllBytes(log.toPath())).contains("finished")); i++)
                Thread.sleep(100);
        }

        // Written before Main.start reads the data folder; this is what keeps server 3 from ever
        // being exported.
        Files.write(new File(tmp.getRoot(), Options.DEFAULT_FILENAME).toPath(), ("<settings><devices><mediaServerDeviceOptions udn=\""
                + UDN_PREFIX + "3\"><isExported>false</isExported></mediaServerDeviceOptions></devices></settings>").getBytes(StandardCharsets.UTF_8));
        // the program as its start joins it: the Super Media Server of its bridge, its web server's stream proxy
        main = Main.start(new String[] { "-dataDir", tmp.getRoot().getPath(), "-httpPort", "58064", "-httpsPort", "58065",
                "-disableUPnPPortForwarding", "-disableGoogleCastDiscovery" });
        // Set on the running program; browse then expects the WAV as a 128 kbps transcode and the
        // MP3 unchanged.
        main.getOptions().setSuperServerMaxAudioBitrate(128);
        main.getOptions().setSuperServerMaxAudioBitrateLosslessOnly(true);
        discovery = main.getBridge().getBridgeDiscovery();
        MediaServerDeviceHolder holder = main.getBridge().getSuperMediaServer();

        lan = new UpnpServiceImpl(new UpnpConfiguration());
        lan.startup();
        lan.getControlPoint().search();
        // Polls up to about 30 seconds until the aggregated device shows its ContentDirectory, the
        // discovery knows three media servers and the client sees at least five remote devices.
        for (int i = 0; i < 300 && (directory == null || known() < 3 || lan.getRegistry().getRemoteDevices().size() < 5); i++, Thread.sleep(100)) {
            // Looks up the aggregated device by the UDN the program gave it, among root devices
            // only.
            Device device = lan.getRegistry().getDevice(holder.getDevice().getIdentity().getUdn(), true);
            if (device != null) {
                directory = device.findService(new UDAServiceType("ContentDirectory"));
                connectionManager = device.findService(new UDAServiceType("ConnectionManager"));
            }
        }
        assertEquals(3, known());
        assertNotNull(directory);
        // minidlna fails its first query after a scan ("SQL logic error"): one browse each first
        for (int n = 1; n <= 3; n++)
            invoke(lan.getRegistry().getDevice(new UDN(UDN_PREFIX + n), true).findService(new UDAServiceType("ContentDirectory")),
                    "Browse", "ObjectID", "0", "BrowseFlag", "BrowseDirectChildren");
    }

    /**
     * Counts every media server the bridge discovery holds, exported or not, which is why server 3
     * still counts.
     */
    static int known() {
        int n = 0;
        for (Object server : discovery.getMediaServerDevices())
            n++;
        return n;
    }

    @AfterClass
    public static void stop() {
        // Each resource is released only if setup got that far, since a failed start leaves the
        // later fields null.
        if (lan != null)
            lan.shutdown();
        if (main != null)
            main.stop();
        for (Process server : servers)
            server.destroy();
        tmp.delete();
    }

    @Test
    public void browse() throws Exception {
        DIDLContent root = browse("0", "BrowseDirectChildren");
        List<String> containers = new ArrayList<String>();
        for (DIDLObject container : root.getContainers())
            containers.add(container.getId() + " " + container.getTitle());
        // Sorted because the order of the root containers is not fixed.
        containers.sort(null);
        // Server 3 is known to the discovery but missing here because it is not exported.
        assertEquals(List.of(UDN_PREFIX + "1/0 Server 1", UDN_PREFIX + "2/0 Server 2"), containers);

        DIDLContent top = browse(UDN_PREFIX + 1 + "/0", "BrowseDirectChildren");
        assertFalse(top.getContainers().isEmpty());
        for (DIDLObject container : top.getContainers()) {
            // Every child keeps its server's prefix in its own ID and in its parent ID.
            assertTrue(container.getId().startsWith(UDN_PREFIX + 1 + "/"));
            assertEquals(UDN_PREFIX + 1 + "/0", container.getParentID());
        }

        // minidlna's "All Music", through this server's stream proxy: the WAV (lossless, above 128 kbps) as
        // its MP3 transcode, the MP3 as it is
        DIDLContent music = browse(UDN_PREFIX + 1 + "/1$4", "BrowseDirectChildren");
        assertEquals(2, music.getItems().size());
        for (Item item : music.getItems()) {
            Res res = item.getFirstResource();
            HttpURLConnection stream = (HttpURLConnection) new URL(res.getValue()).openConnection();
            byte[] body = BubbleHttpServerTest.bytes(stream);
            if (item.getTitle().equals("tone")) {
                assertTrue(res.getValue(), res.getValue().matches("http://10\\.213\\.0\\.1:58064/stream/audio/[\\w-]{22}\\?bitrate=128"));
                assertEquals("http-get:*:audio/mpeg:DLNA.ORG_PN=MP3;DLNA.ORG_CI=1", res.getProtocolInfo().toString());
                // The DIDL bitrate counts bytes per second: 128 kbps / 8 = 16000.
                assertEquals(Long.valueOf(16000), res.getBitrate());
                assertEquals("audio/mpeg", stream.getContentType());
                // An MP3 body starts either with an ID3 tag or with a 0xff frame sync byte.
                assertTrue(body.length > 0 && (new String(body, 0, 3, StandardCharsets.ISO_8859_1).equals("ID3") || (body[0] & 0xff) == 0xff));
            } else {
                assertEquals("Beep song", item.getTitle());
                assertTrue(item.getFirstPropertyValue(DIDLObject.Property.UPNP.ALBUM_ART_URI.class).toString()
                        .matches("http://10\\.213\\.0\\.1:58064/stream/image/[\\w-]{22}"));
                assertTrue(res.getValue(), res.getValue().matches("http://10\\.213\\.0\\.1:58064/stream/audio/[\\w-]{22}"));
                assertEquals("audio/mpeg", res.getProtocolInfo().getContentFormat());
                // The MP3 passes through the proxy byte for byte, and its embedded picture is
                // offered as album art through the image path.
                assertArrayEquals(Files.readAllBytes(new File(tmp.getRoot(), "media/beep.mp3").toPath()), body);
            }
        }

        // BrowseMetadata on a server's root succeeds but returns no DIDL and zero matches.
        ActionInvocation metadata = browseCall(UDN_PREFIX + 1 + "/0", "BrowseMetadata");
        assertNull(metadata.getFailure());
        assertNull(metadata.getOutput("Result").getValue()); // "" arrives as null
        assertEquals(0L, (long) ((UnsignedIntegerFourBytes) metadata.getOutput("TotalMatches").getValue()).getValue());
    }

    @Test
    public void imageScaledThroughTheStreamProxy() throws Exception {
        String allPictures = null;
        // Finds the "All Pictures" container by title among the children of server 1's object 3.
        for (DIDLObject container : browse(UDN_PREFIX + 1 + "/3", "BrowseDirectChildren").getContainers())
            if (container.getTitle().equals("All Pictures"))
                allPictures = container.getId();
        List<Item> pictures = browse(allPictures, "BrowseDirectChildren").getItems();
        String url = pictures.get(0).getFirstResource().getValue();
        assertTrue(url, url.matches("http://10\\.213\\.0\\.1:58064/stream/image/[\\w-]{22}"));
        // Asks the stream proxy for a version 100 pixels wide; the decoded JPEG must be exactly
        // that wide.
        HttpURLConnection scaled = (HttpURLConnection) new URL(url + "?w=100").openConnection();
        assertEquals("image/jpeg", scaled.getContentType());
        assertEquals(100, javax.imageio.ImageIO.read(scaled.getInputStream()).getWidth());
        scaled.disconnect();
    }

    @Test
    public void getProtocolInfo() throws Exception {
        String source = (String) invoke(connectionManager, "GetProtocolInfo").getOutput("Source").getValue();
        // The source list has 31 comma-separated entries. The MP3 entry is followed by a comma, so
        // it is not last, and stereo 192 kHz LPCM is last.
        assertEquals(31, source.split(",").length);
        assertTrue(source.contains("http-get:*:audio/mpeg:DLNA.ORG_PN=MP3,"));
        assertTrue(source.endsWith("http-get:*:audio/L16;rate=192000;channels=2:DLNA.ORG_PN=LPCM"));
    }

    @Test
    public void search() throws Exception {
        // Searching from the root container spans every exported server.
        ActionInvocation search = invoke(directory, "Search", "ContainerID", "0", "SearchCriteria", "dc:title contains \"Beep\"");
        DIDLContent found = new DIDLParser().parse((String) search.getOutput("Result").getValue());
        List<String> ids = new ArrayList<String>();
        for (Item item : found.getItems()) {
            assertEquals("Beep song", item.getTitle());
            // Keeps the prefix plus the one character after it, which is the server number in the
            // UDN.
            ids.add(item.getId().substring(0, UDN_PREFIX.length() + 1));
        }
        // beep.mp3 is on all three servers, but only servers 1 and 2 are exported, so there are
        // exactly two hits.
        assertTrue(ids.toString(), ids.size() == 2 && ids.contains(UDN_PREFIX + 1) && ids.contains(UDN_PREFIX + 2));

        // within a container of one server: that server alone, under its own ID
        search = invoke(directory, "Search", "ContainerID", UDN_PREFIX + 1 + "/0", "SearchCriteria", "dc:title contains \"Beep\"");
        found = new DIDLParser().parse((String) search.getOutput("Result").getValue());
        assertEquals(1, found.getItems().size());
        assertTrue(found.getItems().get(0).getId().startsWith(UDN_PREFIX + 1 + "/"));
    }

    @Test
    public void unknownOrVanishedServer() throws Exception {
        // 701 is the ContentDirectory error for an object that does not exist; here the ID's
        // server part matches no UDN.
        assertEquals(701, browseCall("nosuchserver/0", "BrowseDirectChildren").getFailure().getErrorCode());
        // server 2 gone without a byebye: the discovery maintenance removes it, and it alone; /sse tells its clients
        HttpURLConnection sse = (HttpURLConnection) new URL("http://127.0.0.1:58064/sse").openConnection();
        sse.setReadTimeout(10000);
        java.io.BufferedReader events = new java.io.BufferedReader(new java.io.InputStreamReader(sse.getInputStream(), StandardCharsets.UTF_8));
        // Killed forcibly and awaited, so it sends no byebye; the program can notice it only
        // through the unresponsive-device check called next.
        servers.get(1).destroyForcibly().waitFor();
        main.removeUnresponsiveDevices();
        assertEquals("event: mediaServersChanged", events.readLine()); // once the discovery heard of it
        // Servers 1 and 3 remain; server 2 is gone from the discovery and from browsing.
        assertEquals(2, known());
        assertNull(discovery.getMediaServerDevice(UDN_PREFIX + 2));
        assertEquals(701, browseCall(UDN_PREFIX + 2 + "/0", "BrowseDirectChildren").getFailure().getErrorCode());
        sse.disconnect();
    }

    /**
     * Browses and parses the DIDL result, failing the test if the action failed.
     */
    static DIDLContent browse(String id, String flag) throws Exception {
        ActionInvocation browse = browseCall(id, flag);
        assertNull(browse.getFailure());
        return new DIDLParser().parse((String) browse.getOutput("Result").getValue());
    }

    /**
     * Returns the invocation unchecked, for tests that expect a failure.
     */
    static ActionInvocation browseCall(String id, String flag) {
        return invoke(directory, "Browse", "ObjectID", id, "BrowseFlag", flag);
    }

    /**
     * Inputs come as name and value pairs, so an odd count throws. Browse and Search also get
     * filter "*", start 0, at most 100 results and no sorting. The action runs synchronously on
     * the client stack, and the invocation is returned with its output or failure, unchecked.
     */
    static ActionInvocation invoke(Service service, String action, String... input) {
        ActionInvocation invocation = new ActionInvocation(service.getAction(action));
        for (int i = 0; i < input.length; i += 2)
            invocation.setInput(input[i], input[i + 1]);
        if (action.equals("Browse") || action.equals("Search")) {
            invocation.setInput("Filter", "*");
            invocation.setInput("StartingIndex", new UnsignedIntegerFourBytes(0));
            invocation.setInput("RequestedCount", new UnsignedIntegerFourBytes(100));
            invocation.setInput("SortCriteria", "");
        }
        new ActionCallback.Default(invocation, lan.getControlPoint()).run();
        return invocation;
    }

    static void run(String... command) throws Exception {
        // Runs the command on the test's console and fails unless it exits with 0.
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }
}
