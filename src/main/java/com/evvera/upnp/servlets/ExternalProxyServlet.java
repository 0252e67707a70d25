/*
 * Extends the generic proxy servlet in two ways: it resolves /proxy/<key> paths into cached URLs,
 * and for matching GET requests it serves a fully buffered copy instead of the streamed proxy.
 * service makes that choice per request. The buffered path fetches the source with the shared HTTP
 * client and starts a pooled task that copies the body into a temp file, while the request thread
 * copies that same file to the client. The two sides share a Buffering object whose monitor tracks
 * the bytes written and whether the download ended, so the reader can wait at the file's current
 * end.
 */
package com.evvera.upnp.servlets;

import com.evvera.bubbleupnpserver.server.Main;
import com.evvera.common.SystemSleepManager;
import com.evvera.common.utils.HttpUtils;
import com.evvera.common.utils.UpnpContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.Map;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.concurrent.AtomicSafeInitializer;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.http.HttpURI;

/**
 * Proxies an outside stream: /proxy/&lt;key&gt; gives the URL that the key of the URL cache stands
 * for (404 for an unknown key). A Qobuz or TIDAL stream (GET, no Range) is fully buffered: fetched
 * whole, as fast as the source sends it, into a file of the temp dir, while the renderer is served
 * from that file at its own pace; the file goes when the request ends. Without a temp dir, or with
 * -disableQobuzTidalFullBuffering, these streams are proxied like the others, at the renderer's pace.
 */
public class ExternalProxyServlet extends ProxyServlet {
    private static final Logger logger = Logger.getLogger(ExternalProxyServlet.class.getName());

    private final UpnpContext upnpContext;
    /**
     * Both are set after construction and read on every request. A null tempDir alone turns full
     * buffering off.
     */
    private File tempDir;
    private boolean disableTidalQobuzFullBuffering;

    public ExternalProxyServlet(String webContextPath, UpnpContext upnpContext, SystemSleepManager systemSleepManager, AtomicSafeInitializer<HttpClient> httpClientPool) {
        super(webContextPath, systemSleepManager, httpClientPool);
        this.upnpContext = upnpContext;
    }

    public void setTempDir(File tempDir) {
        this.tempDir = tempDir;
    }

    public void setDisableTidalQobuzFullBuffering(Boolean disable) {
        // null leaves full buffering enabled.
        disableTidalQobuzFullBuffering = disable != null && disable;
    }

    @Override
    protected String getServletName() {
        return "ExternalProxyServlet";
    }

    // the URL of /proxy/<key>; null for another path or an unknown key
    private String getUrl(HttpServletRequest request) {
        String path = request.getPathInfo();
        // Only one slash, at the start, is accepted. "/abc" gives key "abc", while "/a/b" and ""
        // give null.
        if (path == null || path.lastIndexOf('/') != 0)
            return null;
        UpnpContext.ResolvedStream stream = upnpContext.decode(path.substring(1), true);
        return stream == null ? null : stream.getUrl();
    }

    @Override
    protected HttpURI proxyHttpURI(HttpServletRequest request, String scheme, String host, int port, String path) throws MalformedURLException {
        String url = getUrl(request);
        if (url == null)
            throw new MalformedURLException("bad proxy path: " + path);
        logger.info(String.format("proxy %s => %s", path, url));
        return new HttpURI(url);
    }

    @Override
    public void service(ServletRequest req, ServletResponse res) throws ServletException, IOException {
        HttpServletRequest request = (HttpServletRequest) req;
        String url = getUrl(request);
        // Every condition must hold. A Range request, a HEAD, or any other host goes through the
        // ordinary proxy.
        if (url != null && (url.contains("qobuz.com") || url.contains("tidal.com")) && !disableTidalQobuzFullBuffering && tempDir != null
                && "GET".equals(request.getMethod()) && request.getHeader("Range") == null)
            serveFullyBuffered(request, (HttpServletResponse) res, url);
        else
            super.service(req, res);
    }

    private void serveFullyBuffered(HttpServletRequest request, HttpServletResponse response, String url) throws IOException {
        HttpGet get = HttpUtils.createGetRequest(url);
        Map<String, String> httpHeaders;
        try {
            // A malformed httpHeaders parameter is answered with 400 before any connection is
            // made.
            httpHeaders = JettyUtils.getHttpHeadersParam(request);
        } catch (MalformedURLException e) {
            JettyUtils.sendBadRequest(response, e.getMessage());
            return;
        }
        // Caller-given headers are set after createGetRequest, replacing any header of the same
        // name.
        if (httpHeaders != null)
            for (Map.Entry<String, String> header : httpHeaders.entrySet())
                get.setHeader(header.getKey(), header.getValue());
        HttpResponse sourceResponse;
        try {
            sourceResponse = Main.getInstance().getHttpClient().execute(get);
        } catch (IOException e) {
            JettyUtils.sendInternalError(response, "cannot fetch " + url + ": " + e);
            return;
        }
        int status = sourceResponse.getStatusLine().getStatusCode();
        final HttpEntity entity = sourceResponse.getEntity();
        // A non-200 status is passed on to the client unchanged, and a 200 with no body becomes
        // 502. The connection is released because nothing will read it.
        if (status != HttpServletResponse.SC_OK || entity == null) {
            HttpUtils.releaseConnection(get, sourceResponse);
            response.sendError(status == HttpServletResponse.SC_OK ? HttpServletResponse.SC_BAD_GATEWAY : status);
            return;
        }

        // The file exists before the download task starts, so the FileInputStream below can open
        // it even before any byte has arrived.
        final File file = File.createTempFile("proxy", ".tmp", tempDir);
        final Buffering buffering = new Buffering();
        logger.info(String.format("buffering %s into %s", url, file));
        // Acquired here and released in the finally block, so the two calls are always paired for
        // each buffered request.
        if (_systemSleepManager != null)
            _systemSleepManager.acquire();
        try {
            // The Future is not kept. The reader sees the task's progress and end only through
            // buffering.
            Config.INSTANCE.getTaskExecutor().submit("ExternalProxyServlet-buffering", () -> {
                buffering.download(entity.getContent(), file);
                return null;
            });
            if (entity.getContentType() != null)
                response.setContentType(entity.getContentType().getValue());
            // The source's length is announced up front, so the client knows the full size while
            // the file is still growing. An unknown length (-1) is left out.
            if (entity.getContentLength() >= 0)
                response.setHeader("Content-Length", String.valueOf(entity.getContentLength()));

            try (InputStream in = new FileInputStream(file)) {
                OutputStream out = response.getOutputStream();
                byte[] buffer = new byte[65536];
                long sent = 0;
                // read returns what the file holds so far, and at the file's current end the loop
                // waits for more. Example: the file holds 131072 bytes and all of them are sent,
                // so await(131072) blocks until the downloader adds 65536 more, then returns true.
                // Once the download has ended and size equals sent, await returns false and the
                // loop stops.
                for (;;) {
                    int n = in.read(buffer);
                    if (n > 0) {
                        out.write(buffer, 0, n);
                        sent += n;
                    } else if (!buffering.await(sent)) {
                        break;
                    }
                }
            }
        } catch (InterruptedException e) {
            // An interrupted wait is reported as an IOException, the only checked exception this
            // method declares.
            throw new IOException(e);
        } finally {
            get.abort(); // ends the download when the renderer went away first
            // Runs after the try-with-resources has already closed the reader.
            file.delete();
            if (_systemSleepManager != null)
                _systemSleepManager.release();
        }
    }

    // how much of the stream the file holds, and whether the download ended
    private static class Buffering {
        /**
         * size and ended are read and written only under this object's monitor.
         */
        private long size;
        private boolean ended;

        void download(InputStream in, File file) {
            // Closing the source closes the entity's stream. ended() in finally runs on success,
            // failure or abort alike, so the reader never waits forever.
            try (InputStream source = in; OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[65536];
                int n;
                while ((n = source.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    // Counted only after the write, so the reader is never told about bytes that
                    // are not yet in the file.
                    added(n);
                }
            } catch (IOException e) {
                logger.warning("buffering ended: " + e);
            } finally {
                ended();
            }
        }

        private synchronized void added(int n) {
            size += n;
            notifyAll();
        }

        private synchronized void ended() {
            ended = true;
            notifyAll();
        }

        // waits until the file holds more than sent bytes; false when the download ended first
        synchronized boolean await(long sent) throws InterruptedException {
            // A loop rather than an if, so a spurious wakeup or a notify for too few bytes goes
            // back to waiting.
            while (size <= sent && !ended)
                wait();
            // Bytes that arrived together with the end are still reported, so the last chunk is
            // sent before false is returned.
            return size > sent;
        }
    }
}
