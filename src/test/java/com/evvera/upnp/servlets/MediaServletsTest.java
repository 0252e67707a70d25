/*
 * Mounts the Chromecast transcode, subtitle-extraction, ffprobe and external-proxy servlets in one
 * embedded Jetty, beside a /media static context whose files ffmpeg generates at setup, and checks
 * each over HTTP with the installed ffmpeg and ffprobe. Every servlet shares one FileUrlCache. A
 * test turns a /media URL into a key with that cache and passes the key to a servlet, which then
 * fetches the media back from this same server. Options and the cache are static and shared by all
 * tests, so a test that changes an option restores it in a finally block.
 */
package com.evvera.upnp.servlets;

import static org.junit.Assert.*;

import com.evvera.bubbleupnpserver.server.FileUrlCache;
import com.evvera.bubbleupnpserver.server.Main;
import com.evvera.bubbleupnpserver.server.Options;
import com.evvera.bubbleupnpserver.shared.FFMPEGCapabilities;
import com.evvera.common.SystemSleepManager;
import com.evvera.common.utils.UpnpContext;
import java.io.*;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.concurrent.AtomicSafeInitializer;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.servlet.*;
import org.json.JSONArray;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.kohsuke.args4j.CmdLineParser;

// the media servlets mounted as BubbleHttpServer mounts them; the media come from /media of the same server
public class MediaServletsTest {
    /**
     * A class rule, so the media, app and proxy temp folders last as long as the static server.
     */
    @ClassRule public static TemporaryFolder tmp = new TemporaryFolder();
    static String base;
    static Options options;
    static UpnpContext urlCache;
    static File media, tempDir;

    /**
     * The helper runs ffmpeg in dir with its streams inherited, so nothing is captured; only exit
     * code 0 is asserted.
     */
    static void ffmpeg(File dir, String... args) throws Exception {
        ProcessBuilder pb = new ProcessBuilder("ffmpeg", "-hide_banner", "-loglevel", "error", "-y");
        pb.command().addAll(Arrays.asList(args));
        assertEquals(0, pb.directory(dir).inheritIO().start().waitFor());
    }

    static HttpURLConnection get(String path) throws IOException {
        return (HttpURLConnection) new URL(base + path).openConnection();
    }

    static String body(String path) throws IOException {
        return IOUtils.toString(get(path).getInputStream(), "UTF-8");
    }

    /**
     * The key the servlets accept for a /media file, made by the same cache they were built with.
     */
    static String key(String mediaPath) {
        return urlCache.encode(base + "/media/" + mediaPath);
    }

    /**
     * Runs ffprobe on a servlet's URL, so it probes what the servlet streams rather than the
     * source file.
     */
    static String ffprobe(String path) throws Exception {
        return FFMpegUtils.getFFmpegTextOuput("ffprobe", Arrays.asList("-show_format", "-show_streams", base + path));
    }

    @BeforeClass
    public static void setUp() throws Exception {
        media = tmp.newFolder("media");
        tempDir = tmp.newFolder("proxytmp");
        // The tidal.com folder puts that host name into the file's URL; the proxy tests expect
        // such a URL to be fully buffered.
        new File(media, "tidal.com").mkdir();
        // 20 s of noise at 192 kHz stereo barely compresses, which gives the large file the
        // buffering test needs. Its rate is above the 96 kHz the Chromecast test expects at the
        // output.
        ffmpeg(media, "-f", "lavfi", "-i", "anoisesrc=duration=20:sample_rate=192000", "-ac", "2", "tidal.com/hires.flac");
        // Writes en.srt and fr.srt, each holding one cue from 0 to 0.9 s with the text after the
        // language code.
        for (String text : new String[] { "en hello", "fr bonjour" })
            Files.write(new File(media, text.substring(0, 2) + ".srt").toPath(), ("1\n00:00:00,000 --> 00:00:00,900\n" + text + "\n").getBytes());
        // v.mkv holds stream 0 as MPEG-4 video, stream 1 as a sine audio track, and streams 2 and
        // 3 as the English and French subtitles; the subtitle tests refer to these indexes.
        ffmpeg(media, "-f", "lavfi", "-i", "testsrc=size=64x48:rate=10:duration=1", "-f", "lavfi", "-i", "sine=duration=1", "-i", "en.srt", "-i", "fr.srt",
                "-map", "0", "-map", "1", "-map", "2", "-map", "3", "-c:v", "mpeg4", "-c:s", "srt", "-metadata:s:s:0", "language=eng",
                "-metadata:s:s:1", "language=fre", "v.mkv");

        File appDir = tmp.newFolder("app");
        options = Options.load(appDir.getPath());
        // Sets the x264 preset to ultrafast so the H.264 encode in the Chromecast test takes
        // little time.
        new CmdLineParser(options).parseArgument("-x264preset", "ultrafast");
        options.setFFMPEGCapabilities(FFMPEGCapabilities.FFPROBE_FOUND); // the local ffprobe, not the cloud's
        new Main(options, appDir);
        // The key cache is kept in a file in the app folder.
        urlCache = new FileUrlCache(new File(appDir, "urlcache.dat"));

        Server server = new Server();
        SelectChannelConnector connector = new SelectChannelConnector();
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        ContextHandlerCollection contexts = new ContextHandlerCollection();

        ServletContextHandler mediaContext = new ServletContextHandler(contexts, "/media");
        mediaContext.setResourceBase(media.getPath());
        mediaContext.addServlet(DefaultServlet.class, "/");
        // what lies under /media/auth/ is served only with X-Token: secret
        mediaContext.addServlet(new ServletHolder(new javax.servlet.http.HttpServlet() {
            @Override
            protected void service(javax.servlet.http.HttpServletRequest req, javax.servlet.http.HttpServletResponse resp)
                    throws javax.servlet.ServletException, IOException {
                if ("secret".equals(req.getHeader("X-Token")))
                    req.getRequestDispatcher(req.getPathInfo()).forward(req, resp);
                else
                    resp.sendError(403);
            }
        }), "/auth/*");

        int none = ServletContextHandler.NO_SECURITY & ServletContextHandler.NO_SESSIONS;
        ServletHolder holder = new ServletHolder(new ChromecastTranscodeServlet(urlCache));
        holder.setInitOrder(1);
        new ServletContextHandler(contexts, options.makeContextPath("/chromecast"), none).addServlet(holder, "/transcode");

        // This context, at the root web path, holds the two subtitle servlets and the ffprobe
        // servlet.
        ServletContextHandler subtitleExtractContext = new ServletContextHandler(contexts, options.makeContextPath("/"), none);
        subtitleExtractContext.addServlet(new ServletHolder(new ExtractSubtitleServlet(urlCache)), "/extractsub");
        subtitleExtractContext.addServlet(new ServletHolder(new ExtractAllSubtitlesServlet(urlCache)), "/extractallsubs");
        subtitleExtractContext.addServlet(new ServletHolder(new FFProbeServlet(urlCache)), "/ffprobe");

        // The proxy gets its Jetty HttpClient lazily: initialize runs once, on the first get,
        // starts the client and rethrows a start failure unchecked.
        ExternalProxyServlet externalProxyServlet = new ExternalProxyServlet(options.getWebContextPath(), urlCache, new SystemSleepManager(),
                new AtomicSafeInitializer<HttpClient>() {
                    @Override
                    protected HttpClient initialize() {
                        HttpClient httpClient = new HttpClient();
                        try {
                            httpClient.start();
                        } catch (Exception e) {
                            throw new IllegalStateException(e);
                        }
                        return httpClient;
                    }
                });
        // Full buffering writes into this folder, and proxyStreamsAndFullyBuffersTidal watches its
        // files.
        externalProxyServlet.setTempDir(tempDir);
        externalProxyServlet.setDisableTidalQobuzFullBuffering(options.getDisableQobuzTidalFullBuffering());
        holder = new ServletHolder(externalProxyServlet);
        // The option is in seconds, and the init parameter is given in milliseconds.
        holder.setInitParameter("timeout", String.valueOf(1000 * options.getStreamRequestMaxIdleTimeSec()));
        holder.setInitOrder(1);
        new ServletContextHandler(contexts, options.makeContextPath("/proxy"), ServletContextHandler.SECURITY & ServletContextHandler.NO_SESSIONS).addServlet(holder, "/*");

        server.setHandler(contexts);
        server.start();
        base = "http://127.0.0.1:" + connector.getLocalPort();
    }

    @Test
    public void ffprobeAnswersTheProbeOfAKnownStreamOnly() throws Exception {
        // The ffprobe servlet answers ffprobe's key=value text for the keyed file, along with a
        // StreamSeekable header.
        HttpURLConnection c = get("/ffprobe?key=" + key("v.mkv"));
        String out = IOUtils.toString(c.getInputStream(), "UTF-8");
        assertTrue(out.contains("codec_name=mpeg4") && out.contains("codec_name=subrip") && out.contains("format_name=matroska"));
        assertEquals("true", c.getHeaderField("StreamSeekable"));
        assertEquals(404, get("/ffprobe?key=nokey").getResponseCode());
    }

    @Test
    public void subtitlesAreExtractedOneOrAll() throws Exception {
        // Without an index, the English track's text "hello" is expected.
        assertTrue(body("/extractsub?key=" + key("v.mkv")).contains("hello"));
        // Index 3 is the French subtitle stream, asked for as WebVTT.
        String vtt = body("/extractsub?format=webvtt&index=3&key=" + key("v.mkv"));
        assertTrue(vtt.startsWith("WEBVTT") && vtt.contains("bonjour"));
        // An unsupported format is refused with 400 before any extraction.
        assertEquals(400, get("/extractsub?format=ass&key=" + key("v.mkv")).getResponseCode());
        assertEquals(500, get("/extractsub?index=1&key=" + key("v.mkv")).getResponseCode()); // audio

        // One JSON object per subtitle stream, carrying its stream index (2 first), its language
        // tag and its text.
        JSONArray all = new JSONArray(body("/extractallsubs?key=" + key("v.mkv")));
        assertEquals(2, all.length());
        assertEquals(2, all.getJSONObject(0).getInt("index"));
        assertEquals("eng", all.getJSONObject(0).getString("language"));
        assertTrue(all.getJSONObject(1).getString("subtitles").contains("bonjour"));
    }

    @Test
    public void chromecastGetsH264AacOrFlacAtMost96k() throws Exception {
        // The MKV must come back as MP4 with H.264 video and AAC audio.
        String out = ffprobe("/chromecast/transcode?key=" + key("v.mkv"));
        assertTrue(out.contains("format_name=mov,mp4") && out.contains("codec_name=h264") && out.contains("codec_name=aac"));
        // The 192 kHz FLAC must come back as FLAC at 96000 Hz.
        out = ffprobe("/chromecast/transcode?key=" + key("tidal.com/hires.flac"));
        assertTrue(out.contains("format_name=flac") && out.contains("sample_rate=96000"));

        // This changes the shared static options, so finally turns transcoding back on for the
        // other tests.
        options.setDisableAudioVideoTranscoding(true);
        try {
            assertEquals(412, get("/chromecast/transcode?key=" + key("v.mkv")).getResponseCode());
        } finally {
            options.setDisableAudioVideoTranscoding(false);
        }
    }

    @Test
    public void proxyStreamsAndFullyBuffersTidal() throws Exception {
        byte[] mkv = Files.readAllBytes(new File(media, "v.mkv").toPath());
        // A plain proxied fetch must return the file byte for byte, and an unknown key gives 404.
        assertArrayEquals(mkv, IOUtils.toByteArray(get("/proxy/" + key("v.mkv")).getInputStream()));
        assertEquals(404, get("/proxy/nokey").getResponseCode());

        // the whole stream (11 MB: more than the sockets hold) lands in the temp dir while the renderer has read one byte
        byte[] flac = Files.readAllBytes(new File(media, "tidal.com/hires.flac").toPath());
        // The connection stays open after one byte is read, so everything else must reach the temp
        // file without the client reading it.
        HttpURLConnection c = get("/proxy/" + key("tidal.com/hires.flac"));
        InputStream in = c.getInputStream();
        assertEquals(flac.length, c.getContentLength());
        assertEquals(flac[0], (byte) in.read());
        // Polls for up to 100 × 100 ms = 10 s until the first temp file reaches the full FLAC
        // size; the test expects only one file in the folder.
        for (int i = 0; i < 100 && (tempDir.listFiles().length == 0 || tempDir.listFiles()[0].length() < flac.length); i++)
            Thread.sleep(100);
        assertEquals(flac.length, tempDir.listFiles()[0].length());
        // The rest of the body is bytes 1 to the end of the file, since one byte has already been
        // read.
        assertArrayEquals(Arrays.copyOfRange(flac, 1, flac.length), IOUtils.toByteArray(in));
        // Once the body is fully read, the temp file must be deleted within another 10 s.
        for (int i = 0; i < 100 && tempDir.listFiles().length > 0; i++)
            Thread.sleep(100);
        assertEquals(0, tempDir.listFiles().length);
    }

    @Test
    public void proxiesFetchWithTheHttpHeadersParameter() throws Exception {
        // httpHeaders is a URL-encoded JSON object of headers to send to the source; here it
        // carries the token that /media/auth/ requires.
        String token = "?httpHeaders=" + java.net.URLEncoder.encode("{\"X-Token\":\"secret\"}", "UTF-8");
        // Without the parameter, the source's 403 comes back through the proxy.
        assertEquals(403, get("/proxy/" + key("auth/v.mkv")).getResponseCode());
        assertArrayEquals(Files.readAllBytes(new File(media, "v.mkv").toPath()),
                IOUtils.toByteArray(get("/proxy/" + key("auth/v.mkv") + token).getInputStream()));
        // fully buffered
        assertArrayEquals(Files.readAllBytes(new File(media, "tidal.com/hires.flac").toPath()),
                IOUtils.toByteArray(get("/proxy/" + key("auth/tidal.com/hires.flac") + token).getInputStream()));
    }
}
