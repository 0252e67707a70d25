/*
 * Exercises StreamProxyServlet's plain proxying and its ffmpeg audio and video transcodes end to
 * end. Class setup generates media with ffmpeg into a folder served by a /media context. It then
 * sets the program's options with explicit ffmpeg capabilities, creates Main with an unstarted
 * bridge, and mounts the proxy under /stream with its own HttpClient. Tests build
 * /stream/<type>/<key> paths with stream, where the key is the URL cache's encoding of a /media
 * URL. They check bytes, content types, DLNA headers and status codes. The options are shared
 * across tests, so a test that changes one restores it.
 */
package com.evvera.bubbleupnpserver.server.servlets;

import static com.evvera.bubbleupnpserver.server.BubbleHttpServerTest.status;
import static org.junit.Assert.*;

import com.evvera.bubbleupnpserver.server.Main;
import com.evvera.bubbleupnpserver.server.Options;
import com.evvera.bubbleupnpserver.server.ServerBridge;
import com.evvera.bubbleupnpserver.shared.FFMPEGCapabilities;
import com.evvera.common.SystemSleepManager;
import com.evvera.common.utils.StrUtils;
import com.evvera.common.utils.UpnpContext;
import java.io.*;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Executors;
import javax.servlet.http.*;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.concurrent.AtomicSafeInitializer;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.bio.SocketConnector;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.servlet.*;
import org.eclipse.jetty.util.thread.ExecutorThreadPool;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.kohsuke.args4j.CmdLineParser;

// StreamProxyServlet mounted on /stream as BubbleHttpServer mounts it; the media it streams come
// from a /media context of the same Jetty server
public class StreamProxyServletTest {
    @ClassRule public static TemporaryFolder tmp = new TemporaryFolder();
    static Server server;
    static String base;
    static Options options;
    static UpnpContext urlCache;
    static File media, appDir;

    static void ffmpeg(String... args) throws Exception {
        // Runs ffmpeg inside the media folder, logging only errors and overwriting with -y, and
        // fails unless it exits with 0.
        ProcessBuilder pb = new ProcessBuilder("ffmpeg", "-hide_banner", "-loglevel", "error", "-y");
        pb.command().addAll(java.util.Arrays.asList(args));
        assertEquals(0, pb.directory(media).inheritIO().start().waitFor());
    }

    @BeforeClass
    public static void setUp() throws Exception {
        media = tmp.newFolder("media");
        appDir = tmp.newFolder("app");
        // Three seconds of 440 Hz stereo, as MP3 and as FLAC with 32-bit samples, the sources of
        // the transcode tests.
        ffmpeg("-f", "lavfi", "-i", "sine=frequency=440:duration=3", "-ac", "2", "tone.mp3");
        ffmpeg("-f", "lavfi", "-i", "sine=frequency=440:duration=3", "-ac", "2", "-sample_fmt", "s32", "tone.flac");
        Files.write(new File(media, "subs.srt").toPath(), "1\n00:00:00,000 --> 00:00:00,900\nhi\n".getBytes());
        // v.mp4 holds one second of 64x48 H.264 video, AAC audio and the subtitle file as a
        // mov_text stream.
        ffmpeg("-f", "lavfi", "-i", "testsrc=size=64x48:rate=10:duration=1", "-f", "lavfi", "-i", "sine=duration=1", "-i", "subs.srt",
                "-map", "0", "-map", "1", "-map", "2", "-c:v", "libx264", "-preset", "ultrafast", "-c:a", "aac", "-c:s", "mov_text", "v.mp4");
        // 4096 zero bytes: only the extension and the length matter to the proxy test.
        Files.write(new File(media, "a.dsf").toPath(), new byte[4096]);

        options = Options.load(appDir.getPath());
        new CmdLineParser(options).parseArgument("-dsdMimeTypeOverride", "audio/x-dsd", "-x264preset", "ultrafast");
        // Sets directly which encoders and ffmpeg features the program may use.
        options.setFFMPEGCapabilities(FFMPEGCapabilities.MP3_ENCODER | FFMPEGCapabilities.VORBIS_ENCODER | FFMPEGCapabilities.MATROSKA_ENCODER
                | FFMPEGCapabilities.H264_ENCODER_LIBX264 | FFMPEGCapabilities.SCALE_FILTER | FFMPEGCapabilities.FLAC_ENCODER
                | FFMPEGCapabilities.MP3_ID3V2_OPTION | FFMPEGCapabilities.SUPPORTS_IGNORE_UNKNOWN_OPTION
                | FFMPEGCapabilities.FFMPEG_SEEKABLE_OPTION | FFMPEGCapabilities.FFPROBE_FOUND);
        new Main(options, appDir);
        urlCache = addBridge().getUrlCache();

        server = new Server();
        SocketConnector connector = new SocketConnector();
        connector.setHost("127.0.0.1");
        server.addConnector(connector);

        ServletContextHandler mediaContext = new ServletContextHandler();
        mediaContext.setContextPath("/media");
        mediaContext.setResourceBase(media.getPath());
        // Maps .dsf so the source has a type of its own for the configured override to replace.
        mediaContext.getMimeTypes().addMimeMapping("dsf", "audio/x-dsf");
        mediaContext.addServlet(DefaultServlet.class, "/");
        mediaContext.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest req, HttpServletResponse resp) {
                // /media/moved answers with a redirect to tone.mp3, to check that the proxy
                // follows it.
                resp.setStatus(302);
                resp.setHeader("Location", "/media/tone.mp3");
            }
        }), "/moved");

        // BubbleHttpServer's stream context
        ServletContextHandler streamContext = new ServletContextHandler(ServletContextHandler.NO_SECURITY & ServletContextHandler.NO_SESSIONS);
        streamContext.setContextPath(options.makeContextPath("/stream"));
        streamContext.setResourceBase(Main.getInstance().getUserAppDir().getAbsolutePath());
        ServletHolder cacheServletHolder = new ServletHolder(new DefaultServlet());
        cacheServletHolder.setInitParameter("dirAllowed", "false");
        cacheServletHolder.setInitParameter("gzip", "false");
        streamContext.addServlet(cacheServletHolder, "/cache/*");
        AtomicSafeInitializer<HttpClient> pool = new AtomicSafeInitializer<HttpClient>() {
            @Override
            protected HttpClient initialize() {
                HttpClient httpClient = new HttpClient();
                // A blocking socket connector and an unbounded cached thread pool.
                httpClient.setConnectorType(HttpClient.CONNECTOR_SOCKET);
                httpClient.setThreadPool(new ExecutorThreadPool(Executors.newCachedThreadPool()));
                // Twelve hours: 12 * 60 * 60 * 1000 = 43,200,000 ms.
                httpClient.setTimeout(12 * 60 * 60 * 1000L);
                try {
                    httpClient.start();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                return httpClient;
            }
        };
        ServletHolder servletProxyHolder = new ServletHolder(new StreamProxyServlet(options.getWebContextPath(), urlCache, new SystemSleepManager(), pool));
        // The option is in seconds and the init parameter in milliseconds; for example, 60 s
        // becomes 60000.
        servletProxyHolder.setInitParameter("timeout", String.valueOf(1000 * options.getStreamRequestMaxIdleTimeSec()));
        servletProxyHolder.setInitOrder(1);
        streamContext.addServlet(servletProxyHolder, "/*");

        HandlerCollection handlers = new HandlerCollection();
        handlers.addHandler(mediaContext);
        handlers.addHandler(streamContext);
        server.setHandler(handlers);
        server.start();
        // Set after start, when the connector's port is bound; stream encodes URLs with it.
        base = "http://127.0.0.1:" + connector.getLocalPort();
    }

    // the program's bridge, which the stream proxy asks for NAT loopback; not started, so it rewrites nothing
    static ServerBridge addBridge() throws Exception {
        // Must be called after new Main, since it writes into the instance that Main.getInstance
        // returns; the field is private, hence reflection.
        ServerBridge bridge = new ServerBridge(null);
        java.lang.reflect.Field bridgeField = Main.class.getDeclaredField("bridge");
        bridgeField.setAccessible(true);
        bridgeField.set(Main.getInstance(), bridge);
        return bridge;
    }

    @AfterClass
    public static void tearDown() throws Exception {
        server.stop();
    }

    static String stream(String type, String file) {
        // Encodes the file's /media URL into a key; type "audio" gives /stream/audio/<key>.
        return "/stream/" + type + "/" + urlCache.encode(base + "/media/" + file);
    }

    static HttpURLConnection get(String path, String... headers) throws IOException {
        // openConnection does not connect yet, so callers can still change the method or headers;
        // headers come as name and value pairs.
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        c.setReadTimeout(20000);
        for (int i = 0; i < headers.length; i += 2)
            c.setRequestProperty(headers[i], headers[i + 1]);
        return c;
    }

    // the connection is closed once its body is read: on the blocking connector it holds a server thread
    static byte[] body(HttpURLConnection c) throws IOException {
        try {
            // Reads the error stream for 400 and above, since getInputStream throws for those.
            return IOUtils.toByteArray(c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream());
        } finally {
            c.disconnect();
        }
    }

    static String start(byte[] b, int n) {
        // ISO-8859-1 maps each byte to one char, so the first n bytes compare directly with ASCII
        // magic numbers.
        return new String(b, 0, n, StandardCharsets.ISO_8859_1);
    }

    @Test
    public void proxy() throws Exception {
        byte[] mp3 = Files.readAllBytes(new File(media, "tone.mp3").toPath());
        // This request header asks the proxy to add the DLNA contentFeatures header to its
        // response.
        HttpURLConnection c = get(stream("proxy", "tone.mp3"), "getcontentFeatures.dlna.org", "1");
        assertArrayEquals(mp3, body(c));
        assertEquals("audio/mpeg", c.getContentType());
        assertEquals("Streaming", c.getHeaderField("transferMode.dlna.org"));
        assertEquals("DLNA.ORG_PN=MP3;DLNA.ORG_OP=01;DLNA.ORG_CI=0", c.getHeaderField("contentFeatures.dlna.org"));

        c = get(stream("proxy", "tone.mp3"), "Range", "bytes=100-");
        assertEquals(206, c.getResponseCode());
        // A range from byte 100 is answered with 206, ending at length - 1, with the full length
        // after the slash.
        assertEquals("bytes 100-" + (mp3.length - 1) + "/" + mp3.length, c.getHeaderField("Content-Range"));
        assertArrayEquals(java.util.Arrays.copyOfRange(mp3, 100, mp3.length), body(c));
        // No contentFeatures header here, since this request did not ask for one.
        assertNull(c.getHeaderField("contentFeatures.dlna.org"));

        c = get(stream("proxy", "tone.mp3"));
        c.setRequestMethod("HEAD");
        assertEquals(200, c.getResponseCode());
        // A HEAD request returns the headers and no body.
        assertEquals(0, body(c).length);

        // a redirect is followed before proxying
        assertArrayEquals(mp3, body(get(stream("proxy", "moved"))));

        c = get(stream("proxy", "a.dsf"));
        assertEquals(4096, body(c).length);
        // The configured override replaces the source's audio/x-dsf type.
        assertEquals("audio/x-dsd", c.getContentType());

        assertEquals(404, status(get("/stream/proxy/nosuchkey")));
    }

    @Test
    public void audioTranscodes() throws Exception {
        HttpURLConnection c = get(stream("audio", "tone.flac") + "?bitrate=128", "getcontentFeatures.dlna.org", "1");
        byte[] b = body(c);
        assertEquals("audio/mpeg", c.getContentType());
        assertEquals("ID3", start(b, 3));
        assertEquals("DLNA.ORG_PN=MP3;DLNA.ORG_OP=01;DLNA.ORG_CI=0", c.getHeaderField("contentFeatures.dlna.org"));

        // Bitrate 64 gives Ogg instead of MP3.
        c = get(stream("audio", "tone.flac") + "?bitrate=64");
        assertEquals("OggS", start(body(c), 4));
        assertEquals("audio/x-ogg", c.getContentType());

        // 3 s of 44.1 kHz 16-bit stereo
        c = get(stream("audio", "tone.flac") + "?format=wav");
        b = body(c);
        assertEquals("audio/wav", c.getContentType());
        // 3 s * 44100 samples * 2 channels * 2 bytes = 529200 sample bytes after the 44-byte WAV
        // header, whose data size field sits at byte 40.
        assertEquals(44 + 529200, b.length);
        assertEquals("RIFF", start(b, 4));
        assertEquals(529200, java.nio.ByteBuffer.wrap(b, 40, 4).order(java.nio.ByteOrder.LITTLE_ENDIAN).getInt());
        c = get(stream("audio", "tone.flac") + "?format=wav", "Range", "bytes=1000-");
        assertEquals(206, c.getResponseCode());
        // From byte 1000 of 529244 the range runs to 529243, which leaves 529244 - 1000 = 528244
        // bytes.
        assertEquals("bytes 1000-529243/529244", c.getHeaderField("Content-Range"));
        assertEquals(528244, body(c).length);

        c = get(stream("audio", "tone.flac") + "?format=s16be");
        // Raw big-endian 16-bit samples carry no header, so the length is exactly the 529200
        // sample bytes.
        assertEquals(529200, body(c).length);
        assertEquals("audio/L16;rate=44100;channels=2", c.getContentType());

        // the 24-bit source resampled to 48 kHz and converted to 16 bits (FLAC STREAMINFO)
        c = get(stream("audio", "tone.flac") + "?format=flac&samplerate=48000&convert16bit=1");
        b = body(c);
        assertEquals("audio/x-flac", c.getContentType());
        assertEquals("fLaC", start(b, 4));
        // STREAMINFO starts at byte 8, after the "fLaC" marker and the block header. Its 20-bit
        // sample rate begins at byte 18 and is followed by 3 channel bits and 5 bits holding bits
        // per sample minus one.
        assertEquals(48000, ((b[18] & 0xff) << 12) | ((b[19] & 0xff) << 4) | ((b[20] & 0xf0) >> 4));
        assertEquals(16, (((b[20] & 1) << 4) | ((b[21] & 0xf0) >> 4)) + 1);

        // Bitrate 100 and a non-numeric sample rate are refused with 412.
        assertEquals(412, status(get(stream("audio", "tone.flac") + "?bitrate=100")));
        assertEquals(412, status(get(stream("audio", "tone.flac") + "?format=flac&samplerate=x")));
        // Restored in finally because every test of the class shares these options.
        options.setDisableAudioVideoTranscoding(true);
        try {
            assertEquals(412, status(get(stream("audio", "tone.flac") + "?bitrate=128")));
        } finally {
            options.setDisableAudioVideoTranscoding(false);
        }
    }

    @Test
    public void seekableTranscodeIsCached() throws Exception {
        String path = stream("audio", "tone.flac");
        HttpURLConnection c = get(path + "?bitrate=128&seekable=1");
        byte[] b = body(c);
        assertEquals("ID3", start(b, 3));
        // The cache file's name comes from the request path and query joined with underscores; its
        // bytes must equal what was streamed, and Content-Length gives the full size.
        File cached = new File(Main.getInstance().getWebFileCacheDir(), StrUtils.toFileName(path + "_bitrate=128&seekable=1_") + ".mp3");
        assertArrayEquals(Files.readAllBytes(cached.toPath()), b);
        assertEquals(String.valueOf(b.length), c.getHeaderField("Content-Length"));

        // 700 kHz is refused by the FLAC encoder: the file ffmpeg began is deleted
        c = get(path + "?format=flac&samplerate=700000&seekable=1");
        // Only completes the request; the status is not checked.
        status(c);
        assertFalse(new File(Main.getInstance().getWebFileCacheDir(), StrUtils.toFileName(path + "_format=flac&samplerate=700000&seekable=1_") + ".mp3").exists());
    }

    @Test
    public void videoTranscodes() throws Exception {
        HttpURLConnection c = get(stream("video", "v.mp4") + "?format=mpegts", "getcontentFeatures.dlna.org", "1");
        byte[] b = body(c);
        assertTrue("video/mp2t".equalsIgnoreCase(c.getContentType())); // MIME types ignore case: Jetty 8 gives the spelling BubbleHttpServer registered
        // An MPEG transport stream is a whole number of 188-byte packets, each starting with the
        // sync byte 0x47.
        assertTrue(b.length > 0 && b.length % 188 == 0 && b[0] == 0x47);
        // This header carries only the operation and conversion flags, with no profile.
        assertEquals("DLNA.ORG_OP=01;DLNA.ORG_CI=0", c.getHeaderField("contentFeatures.dlna.org"));

        // "-map 0" gets "-c:s copy", which matroska refuses for mov_text: the retry leaves subtitles out
        c = get(stream("video", "v.mp4") + "?format=matroska&args=-map%2B0");
        b = body(c);
        assertEquals("video/x-matroska", c.getContentType());
        // Only checks that a matroska stream of some size came out.
        assertTrue(b.length > 2000);
    }
}
