/*
 * Runs FfmpegPCMDecodeServlet in an embedded Jetty next to a static /media context that serves
 * FLAC files generated by ffmpeg at class setup. Each test drives the servlet over HTTP. A JSON
 * POST returns the decode info: content type, sample rate, bit depth, duration and a stream URL. A
 * GET of that URL is then checked against the WAV header, the announced lengths and ffmpeg's own
 * decode of the same file. The server, base URL and media folder are static, set once in setUp and
 * stopped in tearDown, so every test shares one server instance.
 */
package com.evvera.upnp.servlets;

import static com.evvera.bubbleupnpserver.server.BubbleHttpServerTest.body;
import static com.evvera.bubbleupnpserver.server.BubbleHttpServerTest.bytes;
import static com.evvera.bubbleupnpserver.server.BubbleHttpServerTest.status;
import static org.junit.Assert.*;

import com.evvera.bubbleupnpserver.server.Main;
import com.evvera.bubbleupnpserver.server.Options;
import com.evvera.upnp.servlets.FfmpegPCMDecodeServlet.FFmpegPCMDecodeInfo;
import com.google.gson.Gson;
import java.io.*;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.bio.SocketConnector;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.servlet.*;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

// the servlet mounted as BubbleHttpServer mounts it; media from a /media context
public class FfmpegPCMDecodeServletTest {
    /**
     * A class rule, so the folder outlives every test and the static server can keep serving from
     * it.
     */
    @ClassRule public static TemporaryFolder tmp = new TemporaryFolder();
    static Server server;
    static String base;
    static File media;

    /**
     * The helper runs in the media folder, so relative file names resolve there. It passes
     * ffmpeg's errors through and returns its standard output. It reads that output fully before
     * waitFor so a full pipe cannot stall ffmpeg, and it asserts the exit code is 0.
     */
    static byte[] ffmpeg(String... args) throws Exception {
        ProcessBuilder pb = new ProcessBuilder("ffmpeg", "-hide_banner", "-loglevel", "error", "-y");
        pb.command().addAll(Arrays.asList(args));
        Process p = pb.directory(media).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        byte[] out = IOUtils.toByteArray(p.getInputStream());
        assertEquals(0, p.waitFor());
        return out;
    }

    @BeforeClass
    public static void setUp() throws Exception {
        media = tmp.newFolder("media");
        // 30 s of a 1 kHz tone at 96 kHz in stereo; 24-bit FLAC is requested as s32 samples with
        // 24 bits per raw sample.
        ffmpeg("-f", "lavfi", "-i", "sine=frequency=1000:sample_rate=96000:duration=30", "-ac", "2", "-sample_fmt", "s32", "-bits_per_raw_sample", "24", "tone.flac");
        // 1000 s of 5.1 silence at 8 kHz: the file stays small, but its duration is long enough
        // for the size-limit case in decodeRules.
        ffmpeg("-f", "lavfi", "-i", "anullsrc=r=8000:cl=5.1", "-t", "1000", "-sample_fmt", "s32", "-bits_per_raw_sample", "24", "long51.flac");
        Options options = Options.load(tmp.newFolder("app").getPath());
        new Main(options, tmp.getRoot());

        server = new Server();
        SocketConnector connector = new SocketConnector();
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        ServletContextHandler mediaContext = new ServletContextHandler();
        mediaContext.setContextPath("/media");
        mediaContext.setResourceBase(media.getPath());
        mediaContext.addServlet(DefaultServlet.class, "/");
        ServletContextHandler ctx = new ServletContextHandler(ServletContextHandler.SECURITY & ServletContextHandler.NO_SESSIONS);
        // Requests below go to base + /ffmpegpcmdecode, so this relies on makeContextPath
        // returning that path with the options loaded here.
        ctx.setContextPath(options.makeContextPath("/ffmpegpcmdecode"));
        ServletHolder holder = new ServletHolder(new FfmpegPCMDecodeServlet());
        // Init order 1 makes Jetty initialise the servlet when the server starts rather than on
        // its first request.
        holder.setInitOrder(1);
        ctx.addServlet(holder, "/*");
        // HandlerCollection offers each request to both contexts, and each context acts only on
        // its own path.
        HandlerCollection handlers = new HandlerCollection();
        handlers.addHandler(ctx);
        handlers.addHandler(mediaContext);
        server.setHandler(handlers);
        server.start();
        // The connector's port is known only after start, so the base URL is built here.
        base = "http://127.0.0.1:" + connector.getLocalPort();
    }

    @AfterClass
    public static void tearDown() throws Exception {
        server.stop();
    }

    /**
     * setDoOutput makes the request a POST. The body is sent, and the caller reads the status or
     * the response later.
     */
    static HttpURLConnection post(String json) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(base + "/ffmpegpcmdecode/").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(json.getBytes("UTF-8"));
        return c;
    }

    static FFmpegPCMDecodeInfo decode(String file, String params) throws IOException {
        // The JSON uses unquoted keys and single-quoted strings. It names a /media file on this
        // same server with ext flac, followed by the caller's params.
        HttpURLConnection c = post("{url:'" + base + "/media/" + file + "',ext:'flac'," + params + "}");
        assertEquals(200, c.getResponseCode());
        return new Gson().fromJson(body(c), FFmpegPCMDecodeInfo.class);
    }

    static int code(String path) throws IOException {
        return status((HttpURLConnection) new URL(base + "/ffmpegpcmdecode" + path).openConnection());
    }

    // job: POST gives the decode info; GET of its URL streams ffmpeg's PCM as WAV of the announced length;
    // curdecodeinfo answers while the item streams
    @Test
    public void decodesToWav() throws Exception {
        FFmpegPCMDecodeInfo info = decode("tone.flac", "supportsWAV:true,supportsL16:true,itemId:'i1',rendererUdn:'uuid:r'");
        assertEquals("audio/wav", info.contentType);
        assertEquals(96000, info.samplerate);
        assertEquals(24, info.bitsPerSample);
        assertEquals(30.0, info.duration, 0.01);
        // The stream URL is on this server, under /stream/, with a hex-and-dash id and a .wav
        // suffix.
        assertTrue(info.decodeUrl, info.decodeUrl.matches("http://127\\.0\\.0\\.1:\\d+/ffmpegpcmdecode/stream/[-0-9a-f]+\\.wav"));

        HttpURLConnection c = (HttpURLConnection) new URL(info.decodeUrl).openConnection();
        assertEquals(200, c.getResponseCode());
        // 44 header bytes plus 30 s × 96000 Hz × 2 channels × 3 bytes = 576000 bytes per second,
        // which gives 17280044 in all.
        assertEquals(44 + 30 * 576000, c.getHeaderFieldLong("Content-Length", -1));
        assertEquals("Streaming", c.getHeaderField("transferMode.dlna.org"));
        InputStream in = c.getInputStream();
        // Canonical WAV header fields are little-endian: the sample rate is at offset 24, bits per
        // sample at 34 and the data chunk size at 40.
        ByteBuffer header = ByteBuffer.wrap(IOUtils.toByteArray(in, 44)).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(96000, header.getInt(24));
        assertEquals(24, header.getShort(34));
        assertEquals(30 * 576000, header.getInt(40));

        // This is queried before the body is drained, so the item is still streaming when
        // curdecodeinfo must report its decodeUrl.
        HttpURLConnection cur = (HttpURLConnection) new URL(base + "/ffmpegpcmdecode/curdecodeinfo?itemId=i1&rendererUdn=uuid:r").openConnection();
        assertEquals(200, cur.getResponseCode());
        assertTrue(body(cur).contains("\"decodeUrl\":\"" + info.decodeUrl + "\""));

        // The rest of the body must equal ffmpeg's s24le decode byte for byte, so the WAV data is
        // raw 24-bit little-endian PCM.
        assertArrayEquals(ffmpeg("-i", "tone.flac", "-f", "s24le", "-"), IOUtils.toByteArray(in));
        c.disconnect();
        // A query without rendererUdn, an unknown stream id and any other path each give 400.
        assertEquals(400, code("/curdecodeinfo?itemId=i1"));
        assertEquals(400, code("/stream/unknown.wav"));
        assertEquals(400, code("/other"));
    }

    // 24- to 16-bit, resampling above the max rate, L16 when WAV is not supported, downmix, the WAV size limit
    @Test
    public void decodeRules() throws Exception {
        // 96 kHz is above maxSamplerate 48000, and the result is expected at defaultSamplerate
        // 44100, not at 48000.
        FFmpegPCMDecodeInfo info = decode("tone.flac", "supportsWAV:true,convert24BitTo16Bit:true,maxSamplerate:48000,defaultSamplerate:44100");
        assertEquals("audio/wav", info.contentType);
        assertEquals(16, info.bitsPerSample);
        assertEquals(44100, info.samplerate);
        // With only L16 allowed, the 24-bit source is announced as L24 at its own rate and channel
        // count.
        assertEquals("audio/L24;rate=96000;channels=2", decode("tone.flac", "supportsL16:true").contentType);

        // 768 kHz 24-bit stereo for 1000 s: over 4 GiB
        String params = "supportsWAV:true,downmixMultichannelToStereo:true,forcedSamplerate:768000";
        // As WAV, 1000 s × 768000 Hz × 2 channels × 3 bytes is 4608000000 bytes, more than the
        // 4294967296 a 32-bit WAV size field can count. With L16 also allowed, the answer is a
        // 16-bit stereo L16 stream instead.
        info = decode("long51.flac", params + ",supportsL16:true");
        assertEquals("audio/L16;rate=768000;channels=2", info.contentType);
        assertEquals(16, info.bitsPerSample);
        // Without supportsL16 the same request has no format left, so it gives 400.
        assertEquals(400, status(post("{url:'" + base + "/media/long51.flac'," + params + "}")));
        // No supports flag at all gives 400.
        assertEquals(400, status(post("{url:'" + base + "/media/tone.flac'}")));
        // A request with no url also gives 400.
        assertEquals(400, status(post("{supportsWAV:true}")));
    }

    // the trial duration limits what is decoded and the length announced; ranges
    @Test
    public void trialDurationKeptInForce() throws Exception {
        // A 1 s trial at 44100 Hz, 16-bit stereo is 44100 × 4 = 176400 data bytes.
        FFmpegPCMDecodeInfo info = decode("tone.flac", "supportsWAV:true,convert24BitTo16Bit:true,forcedSamplerate:44100,trialDurationSec:1");
        HttpURLConnection c = (HttpURLConnection) new URL(info.decodeUrl).openConnection();
        byte[] body = bytes(c);
        assertEquals(44 + 176400, c.getHeaderFieldLong("Content-Length", -1));
        assertArrayEquals(ffmpeg("-i", "tone.flac", "-f", "s16le", "-ar", "44100", "-ac", "2", "-t", "1", "-"), Arrays.copyOfRange(body, 44, body.length));

        // from 0.5 s: ffmpeg seeks there, and the length is what the Content-Range announces
        c = (HttpURLConnection) new URL(info.decodeUrl).openConnection();
        // 88244 = 44 header bytes + 88200, which is exactly 0.5 s of data (44100 × 4 × 0.5).
        c.setRequestProperty("Range", "bytes=88244-");
        assertEquals(206, c.getResponseCode());
        assertEquals("bytes 88244-176443/176444", c.getHeaderField("Content-Range"));
        assertEquals(88200, c.getHeaderFieldLong("Content-Length", -1));
        // The ranged body must equal a decode that starts at 0.5 s and lasts 0.5 s, so the trial
        // still ends at 1 s.
        assertArrayEquals(ffmpeg("-ss", "0.5", "-i", "tone.flac", "-f", "s16le", "-ar", "44100", "-ac", "2", "-t", "0.5", "-"), bytes(c));
        c = (HttpURLConnection) new URL(info.decodeUrl).openConnection();
        // A suffix range (the last 100 bytes) is refused with 416.
        c.setRequestProperty("Range", "bytes=-100");
        assertEquals(416, status(c));
    }
}
