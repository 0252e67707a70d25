/*
 * Tests BitmapDownload against a local JDK HTTP server that serves one 1000x800 PNG. By path, the
 * handler counts requests and answers 404, sends the body chunked, or stalls after ten bytes until
 * the test releases it. The tests check scaling, the request count for an unknown length, and that
 * cancel stops a stalled download.
 */
package com.evvera.android.utils;

import static org.junit.Assert.*;

import android.graphics.Bitmap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class BitmapDownloadTest {
    HttpServer server;
    byte[] png;
    /**
     * Counts every request the server handles, so a test can tell one request from two.
     */
    AtomicInteger requests = new AtomicInteger();
    /**
     * arrived opens once /slow has sent its first bytes, and release lets the stalled handler
     * finish. tearDown opens release so that the server thread is not left waiting.
     */
    CountDownLatch arrived = new CountDownLatch(1), release = new CountDownLatch(1);
    BitmapDownload download;

    @Before
    public void setUp() throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(1000, 800, BufferedImage.TYPE_INT_RGB), "png", bo);
        png = bo.toByteArray();
        // Port 0 binds a free port on the loopback address, and uri reads that port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        download = new BitmapDownload(RuntimeEnvironment.getApplication(), new DefaultHttpClient());
    }

    @After
    public void tearDown() {
        release.countDown();
        // stop(0) closes the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    void handle(HttpExchange ex) throws IOException {
        requests.incrementAndGet();
        String path = ex.getRequestURI().getPath();
        // Every response claims image/png, the 404 included, so only the status code marks a
        // missing image.
        ex.getResponseHeaders().add("Content-Type", "image/png");
        // length 0 sends the body chunked, with no known length
        ex.sendResponseHeaders(path.equals("/missing") ? 404 : 200, path.equals("/chunked") ? 0 : png.length);
        // A client that hangs up or an interrupt is ignored, and closing the stream ends the
        // exchange.
        try (OutputStream os = ex.getResponseBody()) {
            if (path.equals("/slow")) {
                os.write(png, 0, 10);
                os.flush();
                arrived.countDown();
                // Waits at most 10 seconds, so a test that never releases still lets the handler
                // end.
                release.await(10, TimeUnit.SECONDS);
            }
            // Writes the rest of the image: from byte 10 on for /slow, nothing for /missing, and
            // the whole PNG otherwise.
            os.write(png, path.equals("/slow") ? 10 : 0, path.equals("/missing") ? 0 : png.length - (path.equals("/slow") ? 10 : 0));
        } catch (IOException | InterruptedException ignored) {
        }
    }

    URI uri(String path) {
        return URI.create("http://127.0.0.1:" + server.getAddress().getPort() + path);
    }

    @Test
    public void downloadsAndScalesToMaxWidth() {
        // sample size 2 gives 500x400, then an exact rescale to 300 wide
        Bitmap b = download.download(uri("/img"), 300);
        // The 5:4 shape is kept: 800 * 300 / 1000 = 240.
        assertEquals(300, b.getWidth());
        assertEquals(240, b.getHeight());
        // An image with a known length is fetched with a single request.
        assertEquals(1, requests.get());

        // A 404 gives null instead of a bitmap.
        assertNull(download.download(uri("/missing"), 300));
    }

    @Test
    public void unknownLengthTakesTheTwoRequestPath() {
        // The image is scaled the same way, but the count of 2 shows that a body without a length
        // needs a second request.
        Bitmap b = download.download(uri("/chunked"), 300);
        assertEquals(300, b.getWidth());
        assertEquals(240, b.getHeight());
        assertEquals(2, requests.get());
    }

    @Test
    public void cancelAbortsARunningDownload() throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // Runs on another thread because download blocks while the server stalls.
        Future<Bitmap> result = executor.submit(() -> download.download(uri("/slow"), 300));
        // Waits until the first 10 bytes are sent, so that cancel hits a download in progress and
        // not one that has not yet started.
        assertTrue(arrived.await(10, TimeUnit.SECONDS));
        download.cancel();
        // The cancelled download returns null within 5 seconds, well before the handler's
        // 10-second wait ends.
        assertNull(result.get(5, TimeUnit.SECONDS));
        executor.shutdown();
    }
}
