/*
 * Tests the ffmpeg helpers against the ffmpeg and ffprobe installed on the machine. The first test
 * starts a JDK HttpServer on a loopback port that serves silent raw PCM labelled audio/L16. It
 * then checks the probe result and its caching, decodes the stream through runFFMPEG, and checks
 * that a failing ffmpeg run surfaces as an exception. The second test checks capability detection,
 * first from an empty ffmpeg folder and then from the installed ffmpeg. Each test builds a Main
 * over the temporary folder before it calls any helper.
 */
package com.evvera.upnp.servlets;

import static org.junit.Assert.*;

import com.evvera.bubbleupnpserver.server.Main;
import com.evvera.bubbleupnpserver.server.Options;
import com.evvera.bubbleupnpserver.shared.FFMPEGCapabilities;
import com.evvera.upnp.ffprobe.AudioStreamInfo;
import com.evvera.upnp.ffprobe.FFProbeInfo;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FFMpegUtilsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    // raw PCM served as audio/L16 is probed and decoded with the format its Content-Type gives
    @Test
    public void l16StreamProbedAndDecodedByItsContentType() throws Exception {
        new Main(Options.load(tmp.getRoot().getPath()), tmp.getRoot());
        // The array is all zeros, so it is silence. Its 88200 bytes at 44100 bytes per second give
        // the 2.0 s that is asserted below.
        byte[] pcm = new byte[22050 * 2 * 2]; // 2 s of 22.05 kHz 16-bit mono
        // Port 0 lets the system pick a free port, and backlog 0 takes the system default; the
        // real port is read back from getAddress when the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            ex.getResponseHeaders().set("Content-Type", "audio/L16;rate=22050;channels=1");
            // A HEAD request gets the headers only: a length of -1 tells HttpServer that no body
            // follows, while a GET gets a fixed Content-Length of 88200.
            boolean head = ex.getRequestMethod().equals("HEAD");
            ex.sendResponseHeaders(200, head ? -1 : pcm.length);
            if (!head)
                ex.getResponseBody().write(pcm);
            ex.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/pcm";
            FFProbeInfo info = FFMpegUtils.getCachedFFProbeInfo(url, null, null, false);
            AudioStreamInfo audio = info.getAudioStream();
            assertEquals("L16", audio.codec);
            assertEquals(22050, audio.samplerate);
            assertEquals(1, audio.channels);
            assertEquals(2.0, audio.getDuration(), 0.01);
            assertTrue(info.isPcmStream());
            assertEquals(Boolean.TRUE, info.isSeekable());
            // The second call must return the very same object, which shows the probe result is
            // cached per URL rather than probed again.
            assertSame(info, FFMpegUtils.getCachedFFProbeInfo(url, null, null, false));

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            java.util.List<String> cmd = new java.util.ArrayList<>(Arrays.asList("ffmpeg"));
            // Raw PCM has no header, so the L16 input arguments are inserted ahead of -i, where
            // ffmpeg applies them to that input.
            cmd.addAll(FFMpegUtils.getFFmpegL16InputArgs(url, null));
            cmd.addAll(Arrays.asList("-i", url, "-f", "s16le", "-"));
            // The test expects 88203, which is the 88200 decoded bytes plus 3, with 3 passed as
            // the fourth argument; the byte count written to out must match.
            assertEquals(pcm.length + 3, FFMpegUtils.runFFMPEG(cmd, out, 0, 3, 0));
            assertEquals(pcm.length + 3, out.size());

            // The element three from the end is the "s16le" after -f, so an unknown output format
            // makes ffmpeg exit non-zero, which must raise FfmpegExecRetCodeException.
            cmd.set(cmd.size() - 3, "nosuchformat");
            try {
                FFMpegUtils.runFFMPEG(cmd, new ByteArrayOutputStream());
                fail();
            } catch (FFMpegUtils.FfmpegExecRetCodeException expected) {
            }
        } finally {
            server.stop(0);
        }
    }

    // the installed ffmpeg's encoders, muxers, filters and ffprobe; none from a -ffmpegDir without ffmpeg
    @Test
    public void capabilitiesDetectedFromFfmpeg() throws Exception {
        Options options = Options.load(tmp.getRoot().getPath());
        new Main(options, tmp.getRoot());
        // An empty new folder holds no ffmpeg, so detection must report the mask 0 and leave the
        // MP3 encoder unset.
        options.setFFMpegDirFile(tmp.newFolder());
        assertEquals(0, FFMpegUtils.detectFFmpegCapabilities(options));
        assertNull(options.getMP3Encoder());

        options.setFFMpegDirFile(null);
        int caps = FFMpegUtils.detectFFmpegCapabilities(options);
        int expected = FFMPEGCapabilities.MP3_ENCODER | FFMPEGCapabilities.FLAC_ENCODER | FFMPEGCapabilities.MATROSKA_ENCODER
                | FFMPEGCapabilities.SCALE_FILTER | FFMPEGCapabilities.H264_ENCODER_LIBX264 | FFMPEGCapabilities.FFPROBE_FOUND
                | FFMPEGCapabilities.MP3_ID3V2_OPTION | FFMPEGCapabilities.FFMPEG_SEEKABLE_OPTION | FFMPEGCapabilities.SUPPORTS_SOX;
        // Masking with expected checks only that these bits are set, so any extra capability bits
        // the installed ffmpeg reports do not fail the test.
        assertEquals(expected, caps & expected);
        // Detection also stores the encoder names it chose into options, and these assertions read
        // them back.
        assertEquals("libmp3lame", options.getMP3Encoder());
        assertEquals("aac", options.getAACEncoder());
    }
}
