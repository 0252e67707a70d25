/*
 * Tests HttpUtils against a local com.sun HttpServer whose single handler picks body, status and
 * headers from the request path, and against a raw socket that answers with an ICY status line.
 * The server is started once in startServer before all tests and stopped in stopServer after them,
 * and every test shares the one client from HttpUtils.createIcyClient. The tests cover file and
 * stream downloads, header and length lookups, range detection, status codes with URI encoding,
 * response handlers and image predicates.
 */
package com.evvera.common.utils;

import static org.junit.Assert.*;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.zip.GZIPOutputStream;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

public class HttpUtilsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    static HttpServer server;
    static String base;
    /**
     * Built at class load and shared by all tests, including the raw-socket ICY test.
     */
    static HttpClient client = HttpUtils.createIcyClient(null);

    @BeforeClass
    public static void startServer() throws IOException {
        // Port 0 lets the OS choose a free port; base is built from the bound address once the
        // server has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            byte[] body = "hello".getBytes(StandardCharsets.US_ASCII);
            int code = 200;
            Headers h = ex.getResponseHeaders();
            h.set("Content-Type", "text/plain");
            // Echoes the request's X-Echo header; when it is absent, String.valueOf turns null
            // into the text null, so the header is always set.
            h.set("X-Echo", String.valueOf(ex.getRequestHeaders().getFirst("X-Echo")));
            if (path.equals("/gz")) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // try-with-resources closes the gzip stream before toByteArray, so the trailer is
                // written and body is a complete gzip file.
                try (GZIPOutputStream gz = new GZIPOutputStream(bos)) { gz.write("zipped".getBytes()); }
                body = bos.toByteArray();
            } else if (path.equals("/missing")) {
                code = 404;
            } else if (path.equals("/norange")) {
                h.set("Accept-Ranges", "none");
            } else if (path.equals("/png")) {
                body = new byte[]{(byte) 0x89, 'P', 'N', 'G'};
            } else if (path.contains("maker.example")) {
                h.set("Server", path.endsWith("apache") ? "Apache/2.4.1" : "nginx");
                h.set("ETag", "\"2a-5f3b0-64c1\"");
            }
            boolean head = ex.getRequestMethod().equals("HEAD");
            // Length -1 sends no body for HEAD, 0 makes /chunked use chunked encoding without
            // Content-Length, and other paths send a fixed length; /chunked still writes the five
            // bytes of hello.
            ex.sendResponseHeaders(code, head ? -1 : path.equals("/chunked") ? 0 : body.length);
            if (!head)
                ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.US_ASCII);
    }

    @Test
    public void downloadsToFile() throws IOException {
        File dest = tmp.newFile();
        assertTrue(HttpUtils.downloadFile(client, dest, URI.create(base + "/")));
        assertEquals("hello", read(dest));
        // With true the body is gunzipped before it is written, so the file holds the text zipped.
        assertTrue(HttpUtils.downloadRequestToFile(client, new HttpGet(base + "/gz"), dest, true));
        assertEquals("zipped", read(dest));
        // a failed fetch or a body that is not gzip leaves dest as it was
        assertFalse(HttpUtils.downloadFile(client, dest, URI.create(base + "/missing")));
        assertFalse(HttpUtils.downloadRequestToFile(client, new HttpGet(base + "/"), dest, true));
        assertEquals("zipped", read(dest));
    }

    @Test
    public void downloadsToStream() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The return value is the count of bytes copied, 5 for hello.
        assertEquals(5, HttpUtils.downloadToStream(client, out, URI.create(base + "/")));
        assertEquals("hello", out.toString());
        try {
            HttpUtils.downloadToStream(client, out, URI.create(base + "/missing"));
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void fetchesHeaders() throws IOException {
        assertEquals("text/plain", HttpUtils.getContentType(client, base + "/", null));
        assertEquals(Long.valueOf(5), HttpUtils.getContentLength(client, base + "/", null));
        // Only headers present in the response come back, so X-Missing is left out of the map, and
        // X-Echo carries the value sent because the server echoes it.
        assertEquals(Collections.singletonMap("X-Echo", "sent"), HttpUtils.fetchHeaders(client, base + "/",
                Collections.singletonMap("X-Echo", "sent"), Arrays.asList("X-Echo", "X-Missing"), 1000));
        try {
            // A 404 makes fetchHeader throw instead of returning a header.
            HttpUtils.fetchHeader(client, base + "/missing", null, "Content-Type", 0);
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void readsLengthFromApacheEtag() throws IOException {
        // With an Apache Server header the length is read from the middle ETag field as hex,
        // 0x5f3b0 = 390064; the same ETag under nginx gives null.
        assertEquals(Long.valueOf(0x5f3b0), HttpUtils.fetchContentLength(client, base + "/maker.example/apache", null, 1000));
        assertNull(HttpUtils.fetchContentLength(client, base + "/maker.example/other", null, 1000));
    }

    @Test
    public void detectsRangeSupport() throws IOException {
        // Ranges count as supported without any Accept-Ranges header, but not when it says none or
        // when the reply has no fixed length, as with chunked.
        assertTrue(HttpUtils.supportsRanges(client, base + "/", null, 1000));
        assertFalse(HttpUtils.supportsRanges(client, base + "/norange", null, 1000));
        assertFalse(HttpUtils.supportsRanges(client, base + "/chunked", null, 1000));
    }

    @Test
    public void fetchesStatusCodeAndRetriesEncodedUri() throws IOException {
        assertEquals(404, HttpUtils.fetchStatusCode(client, base + "/missing", 1000, HttpUtils.HttpMethod.HEAD));
        // createGetRequest percent-encodes the brackets that URI would reject, which is why the
        // status fetch of /a[1] can reach the server and get 200.
        assertEquals("http://h/a%5B1%5D", HttpUtils.createGetRequest("http://h/a[1]").getURI().toString());
        assertEquals(200, HttpUtils.fetchStatusCode(client, base + "/a[1]", 1000, HttpUtils.HttpMethod.GET));
        try {
            // A space is not encoded the same way, so this URL ends in IOException rather than a
            // status code.
            HttpUtils.fetchStatusCode(client, base + "/a b", 1000, HttpUtils.HttpMethod.GET);
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void icyClientAcceptsIcyStatusLine() throws IOException {
        // Backlog 1 on loopback; the thread serves a single connection and closes the socket when
        // done.
        try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            new Thread(() -> {
                try (Socket s = ss.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    // Reads request lines up to the blank line that ends the headers before
                    // answering.
                    while (!in.readLine().isEmpty())
                        ;
                    // The reply starts with ICY instead of an HTTP version and has no
                    // Content-Length, so the body is read until the socket closes, giving five
                    // bytes.
                    s.getOutputStream().write("ICY 200 OK\r\nicy-name: test\r\n\r\nmusic".getBytes());
                } catch (IOException ignored) {
                }
            }).start();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            assertEquals(5, HttpUtils.downloadToStream(client, out, URI.create("http://127.0.0.1:" + ss.getLocalPort() + "/")));
            assertEquals("music", out.toString());
        }
    }

    @Test
    public void contentHandlerRejectsErrorsAndWrongType() throws IOException {
        // ByteArrayContentHandler returns the raw body on success and, as the next block shows,
        // throws HttpResponseException with the status on 404.
        assertEquals("hello", new String(client.execute(new HttpGet(base + "/"), new HttpUtils.ByteArrayContentHandler())));
        try {
            client.execute(new HttpGet(base + "/missing"), new HttpUtils.ByteArrayContentHandler());
            fail();
        } catch (HttpResponseException e) {
            assertEquals(404, e.getStatusCode());
        }
        try {
            // Expecting text/xml against a text/plain reply fails with a ClientProtocolException
            // that is not the status subclass, so a wrong type is told apart from an HTTP error.
            client.execute(new HttpGet(base + "/"), new HttpUtils.ContentHandler<String>("text/xml") {
                protected String parseEntity(org.apache.http.HttpEntity entity) throws IOException {
                    return EntityUtils.toString(entity);
                }
            });
            fail();
        } catch (ClientProtocolException e) {
            assertFalse(e instanceof HttpResponseException);
        }
    }

    @Test
    public void testsImagePredicate() {
        // The predicate reads the first two body bytes; IOException is wrapped because the
        // lambda's interface declares no checked exceptions.
        assertTrue(HttpUtils.testImagePredicate(client, base + "/png", 1000, s -> {
            try {
                return s.read() == 0x89 && s.read() == 'P';
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }));
        // On a 404 the predicate must never run, and the result is false.
        assertFalse(HttpUtils.testImagePredicate(client, base + "/missing", 1000, s -> {
            throw new AssertionError("predicate called on an error response");
        }));
    }
}
