/*
 * Checks ImageCacheServlet's scaling and caching through the stream proxy. The Jetty server hosts
 * the /stream context, holding the proxy, the image transcoder and the cache folder, plus a /src
 * context that serves the generated source images. Test images are written into the source folder
 * and their /src URLs are encoded into keys by the program's URL cache. get then asks
 * /stream/image/<key> with query parameters. Tests check decoded sizes and colours, the cache
 * folder's names and modification times, and open file descriptors; since all tests share one
 * cache folder, file counts are compared with a snapshot.
 */
package com.evvera.bubbleupnpserver.server.servlets;

import static org.junit.Assert.*;

import com.evvera.bubbleupnpserver.server.Main;
import com.evvera.bubbleupnpserver.server.Options;
import com.evvera.common.SystemSleepManager;
import com.evvera.common.utils.UpnpContext;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.*;
import javax.imageio.*;
import javax.imageio.stream.ImageOutputStream;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.concurrent.AtomicSafeInitializer;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.servlet.*;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

public class ImageCacheServletTest {
    @ClassRule public static TemporaryFolder tmp = new TemporaryFolder();
    static Server server;
    static File srcDir, cacheDir;
    static String base;
    static UpnpContext upnpContext;
    /**
     * Maps each source file name to the key its /src URL was encoded to; filled by put.
     */
    static Map<String, String> keys = new HashMap<>();

    @BeforeClass
    public static void start() throws Exception {
        File appDir = tmp.newFolder("app");
        cacheDir = new File(appDir, "cache");
        cacheDir.mkdir();
        srcDir = tmp.newFolder("src");
        new Main(Options.load(appDir.getPath()), appDir);
        // Must follow new Main, since the bridge is installed into the instance that constructor
        // created.
        upnpContext = StreamProxyServletTest.addBridge().getUrlCache();

        server = new Server();
        SelectChannelConnector connector = new SelectChannelConnector();
        connector.setHost("127.0.0.1");
        server.addConnector(connector);

        // the stream context as BubbleHttpServer sets it up: /image/<key>?w=|h= is forwarded to /imagetrans
        ServletContextHandler streamContext = new ServletContextHandler(ServletContextHandler.NO_SECURITY & ServletContextHandler.NO_SESSIONS);
        streamContext.setContextPath("/stream");
        streamContext.setResourceBase(appDir.getAbsolutePath());
        ServletHolder cacheServletHolder = new ServletHolder(new DefaultServlet());
        cacheServletHolder.setInitParameter("dirAllowed", "false");
        cacheServletHolder.setInitParameter("gzip", "false");
        streamContext.addServlet(cacheServletHolder, "/cache/*");
        streamContext.addServlet(new ServletHolder(new ImageCacheServlet(upnpContext, cacheDir)), "/imagetrans/*");
        // The proxy gets a lazily created HttpClient, started on first use; a start failure is
        // rethrown unchecked.
        ServletHolder proxyHolder = new ServletHolder(new StreamProxyServlet("/", upnpContext, new SystemSleepManager(), new AtomicSafeInitializer<HttpClient>() {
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
        }));
        proxyHolder.setInitParameter("timeout", "60000");
        // Initialized when the context starts rather than on the first request.
        proxyHolder.setInitOrder(1);
        // The proxy takes every path the other two servlets do not, including /image/<key>.
        streamContext.addServlet(proxyHolder, "/*");

        // the source images
        ServletContextHandler srcContext = new ServletContextHandler();
        srcContext.setContextPath("/src");
        srcContext.setResourceBase(srcDir.getAbsolutePath());
        srcContext.addServlet(DefaultServlet.class, "/*");

        ContextHandlerCollection contexts = new ContextHandlerCollection();
        // Requests are routed by context path, /stream or /src.
        contexts.setHandlers(new org.eclipse.jetty.server.Handler[] { streamContext, srcContext });
        server.setHandler(contexts);
        server.start();
        // Set after start, when the bound port is known; put encodes URLs with it, so sources must
        // be created afterwards.
        base = "http://127.0.0.1:" + connector.getLocalPort();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    // a noisy picture, left half reddish and right half bluish, saved under the key
    static byte[] source(String key, String format, int w, int h, float quality) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        // A fixed seed, so the same arguments always give the same pixels.
        Random random = new Random(1);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                img.setRGB(x, y, x < w / 2 ? new Color(200 + random.nextInt(56), 0, 0).getRGB() : new Color(0, 0, 200 + random.nextInt(56)).getRGB());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageWriter writer = ImageIO.getImageWritersByFormatName(format).next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        // Compression quality applies to JPEG only; other formats use the writer's defaults.
        if (format.equals("jpg")) {
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(quality);
        }
        try (ImageOutputStream ios = ImageIO.createImageOutputStream(bytes)) {
            writer.setOutput(ios);
            writer.write(null, new IIOImage(img, null, null), param);
        }
        byte[] data = bytes.toByteArray();
        put(key, data);
        return data;
    }

    static void put(String key, byte[] data) throws IOException {
        Files.write(new File(srcDir, key).toPath(), data);
        keys.put(key, upnpContext.encode(base + "/src/" + key));
    }

    static HttpURLConnection get(String path) throws IOException {
        String name = path.split("\\?")[0];
        // Replaces the file name before any query with its key and leaves unknown names as they
        // are: "a.jpg?w=100" becomes a.jpg's key followed by "?w=100".
        path = keys.getOrDefault(name, name) + path.substring(name.length());
        return (HttpURLConnection) new URL(base + "/stream/image/" + path).openConnection();
    }

    static byte[] body(String path) throws IOException {
        HttpURLConnection c = get(path);
        assertEquals(path, 200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return IOUtils.toByteArray(in);
        }
    }

    static BufferedImage image(String path) throws IOException {
        return ImageIO.read(new ByteArrayInputStream(body(path)));
    }

    static Map<String, Long> cacheFiles() {
        Map<String, Long> files = new HashMap<>();
        // Keys are file names and values are modification times, so a rewritten file shows up as a
        // changed value.
        for (File f : cacheDir.listFiles())
            files.put(f.getName(), f.lastModified());
        return files;
    }

    @Test
    public void scalesJpegAndPngByWidthOrHeightAndCachesEachSize() throws Exception {
        source("a.jpg", "jpg", 400, 300, 0.9f);
        source("a.png", "png", 400, 300, 0);
        source("a.gif", "gif", 400, 300, 0);
        source("a.bmp", "bmp", 400, 300, 0);
        int count = cacheFiles().size();

        BufferedImage img = image("a.jpg?w=100");
        assertEquals(100, img.getWidth());
        // Width 100 keeps the 4:3 ratio: 300 * 100 / 400 = 75.
        assertEquals(75, img.getHeight());
        img = image("a.jpg?h=150");
        // Height 150 gives 400 * 150 / 300 = 200.
        assertEquals(200, img.getWidth());
        assertEquals(150, img.getHeight());

        // sources other than JPEG are cached as PNG
        for (String type : new String[] { "png", "gif", "bmp" }) {
            HttpURLConnection c = get("a." + type + "?w=100");
            assertEquals("image/png", c.getContentType());
            assertEquals(100, ImageIO.read(c.getInputStream()).getWidth());
        }

        Map<String, Long> cached = cacheFiles();
        // Five new cache files: two JPEG sizes and one PNG for each of the three other formats.
        assertEquals(count + 5, cached.size());
        // Waits over a second so that a rewritten cache file would get a different modification
        // time, even with one-second resolution.
        Thread.sleep(1100);
        image("a.jpg?w=100");
        image("a.jpg?h=150");
        assertEquals(cached, cacheFiles());

        // no file of the cache is left open
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                assertFalse(Files.readSymbolicLink(fd.toPath()).startsWith(cacheDir.getCanonicalFile().toPath()));
            } catch (java.nio.file.NoSuchFileException closedMeanwhile) {
            }
        }
    }

    @Test
    public void appliesExifOrientation() throws Exception {
        // stored 400x200, red left, blue right; shown 200x400 with red on top for EXIF orientation 6
        // (turned a quarter clockwise) and 5 (transposed), at the bottom for 7 (transversed)
        byte[] jpeg = source("tmp.jpg", "jpg", 400, 200, 0.9f);
        byte[] app1 = { (byte) 0xFF, (byte) 0xE1, 0, 34, 'E', 'x', 'i', 'f', 0, 0, 'M', 'M', 0, 42, 0, 0, 0, 8,
                0, 1, 0x01, 0x12, 0, 3, 0, 0, 0, 1, 0, 6, 0, 0, 0, 0, 0, 0 };
        // The segment after the 2-byte start marker is taken to be APP0. Its big-endian length at
        // bytes 4 and 5 counts itself but not its marker, so the segment ends at 4 plus that
        // length, where the EXIF segment is inserted. For example, a length of 16 puts the splice
        // at byte 20.
        int afterApp0 = 4 + ((jpeg[4] & 0xFF) << 8 | (jpeg[5] & 0xFF));
        for (int orientation : new int[] { 6, 5, 7 }) {
            // Writes the orientation under test into the EXIF segment before each splice.
            app1[29] = (byte) orientation;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(jpeg, 0, afterApp0);
            out.write(app1);
            out.write(jpeg, afterApp0, jpeg.length - afterApp0);
            put("rot" + orientation + ".jpg", out.toByteArray());

            BufferedImage img = image("rot" + orientation + ".jpg?h=100");
            // The 400x200 source turned upright is 200x400, so at height 100 it is 50 wide.
            assertEquals(50, img.getWidth());
            assertEquals(100, img.getHeight());
            // Samples the middle column near the top and near the bottom.
            Color top = new Color(img.getRGB(25, 10)), bottom = new Color(img.getRGB(25, 90));
            Color red = orientation == 7 ? bottom : top, blue = orientation == 7 ? top : bottom;
            assertTrue("orientation " + orientation, red.getRed() > 150 && red.getBlue() < 100);
            assertTrue("orientation " + orientation, blue.getBlue() > 150 && blue.getRed() < 100);
        }
    }

    @Test
    public void keepsTheOriginalWhenSmallerOrNarrower() throws Exception {
        byte[] small = source("small.jpg", "jpg", 400, 300, 0.05f);
        // never upscaled
        assertArrayEquals(small, body("small.jpg?w=800"));
        // re-encoded at q=100 the scaled file is bigger than the source
        assertArrayEquals(small, body("small.jpg?w=390&q=100"));
        // at q=1 the scaled file is smaller
        assertEquals(390, image("small.jpg?w=390&q=1").getWidth());
    }

    @Test
    public void badParametersGiveAnError() throws Exception {
        // without w or h the original is proxied
        assertArrayEquals(source("b.jpg", "jpg", 40, 30, 0.9f), body("b.jpg"));
        int count = cacheFiles().size();
        for (String query : new String[] { "?w=0", "?h=-5", "?w=abc", "?w=20&q=101", "?w=20&q=x" })
            assertEquals(query, 500, get("b.jpg" + query).getResponseCode());
        // A key the URL cache does not know gives 404.
        assertEquals(404, get("unknownkey?w=20").getResponseCode());
        // No failed request leaves a cache file behind.
        assertEquals(count, cacheFiles().size());
    }
}
