/*
 * In service, a request loses its context path and proxyHttpURI picks the target; null answers 403
 * and MalformedURLException answers 404. Non-hop-by-hop headers, any body and the httpHeaders
 * parameter go into an HttpExchange, timeouts are set on the exchange and continuation, and a
 * sleep lock is taken before suspending and sending. The exchange callbacks then write status,
 * headers and body to the suspended response from the client's threads. Every ending path
 * completes the continuation, whose listener releases the sleep lock. The HttpClient comes from
 * the pool handed to the constructor.
 */
package com.evvera.upnp.servlets;

import com.evvera.common.SystemSleepManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.concurrent.AtomicSafeInitializer;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.HttpExchange;
import org.eclipse.jetty.continuation.Continuation;
import org.eclipse.jetty.continuation.ContinuationListener;
import org.eclipse.jetty.continuation.ContinuationSupport;
import org.eclipse.jetty.http.HttpHeaderValues;
import org.eclipse.jetty.http.HttpHeaders;
import org.eclipse.jetty.http.HttpURI;
import org.eclipse.jetty.io.Buffer;
import org.eclipse.jetty.io.EofException;
import org.eclipse.jetty.util.log.Log;

/**
 * Streaming proxy on Jetty 8's client, built on Jetty's own ProxyServlet: the request is suspended
 * (continuation), sent on through the HttpClient of the pool it is given, and the response is
 * streamed back as it arrives. Subclasses map a request to the proxied URI (proxyHttpURI) and may
 * supply their own exchange (createHttpExchange). While a stream is proxied the host is kept from
 * sleeping.
 * <p>
 * The path handed to proxyHttpURI is the request URI without the web context path, with its query.
 * The "timeout" init parameter (ms) is the timeout of each exchange: how long the proxied server
 * may take to answer, and how long the stream may then stay idle.
 */
public class ProxyServlet extends org.eclipse.jetty.servlets.ProxyServlet {
    private static final Logger logger = Logger.getLogger(ProxyServlet.class.getName());

    /**
     * May be null; shouldHandleSystemSleep then returns false and no sleep lock is taken.
     */
    protected final SystemSleepManager _systemSleepManager;
    private final String webContextPath;
    /**
     * commons-lang3 initializer: every get() returns the same client instance once it has been
     * created.
     */
    private final AtomicSafeInitializer<HttpClient> httpClientPool;
    /**
     * Milliseconds; 0, when there is no init parameter, leaves the exchange timeout at its
     * default.
     */
    private long timeout;

    public ProxyServlet(String webContextPath, SystemSleepManager systemSleepManager, AtomicSafeInitializer<HttpClient> httpClientPool) {
        this.webContextPath = webContextPath;
        _systemSleepManager = systemSleepManager;
        this.httpClientPool = httpClientPool;
    }

    /**
     * Subclasses override this to name their Jetty logger and to label log lines.
     */
    protected String getServletName() {
        return "ProxyServlet";
    }

    @Override
    public void init(ServletConfig config) throws ServletException {
        // A value that is not a decimal number makes Long.parseLong throw, and init fails.
        String t = config.getInitParameter("timeout");
        if (t != null)
            timeout = Long.parseLong(t);
        super.init(config);
    }

    @Override
    protected org.eclipse.jetty.util.log.Logger createLogger(ServletConfig config) {
        return Log.getLogger("org.eclipse.jetty.servlets." + getServletName());
    }

    // the pool's client, shared by the server's proxy servlets
    @Override
    protected HttpClient createHttpClient(ServletConfig config) throws Exception {
        // AtomicSafeInitializer.get may throw ConcurrentException, which propagates as the
        // declared Exception.
        return httpClientPool.get();
    }

    // the shared client is not stopped with one servlet
    @Override
    public void destroy() {
    }

    /**
     * Hook for subclasses that need the request to choose a target; returning null makes service
     * answer 403, and throwing MalformedURLException makes it answer 404.
     */
    protected HttpURI proxyHttpURI(HttpServletRequest request, String scheme, String host, int port, String path) throws MalformedURLException {
        return proxyHttpURI(scheme, host, port, path);
    }

    /**
     * Overriding exchanges must still complete the continuation, or the request stays suspended
     * until its timeout.
     */
    protected HttpExchange createHttpExchange(HttpServletRequest request, HttpServletResponse response, Continuation continuation) {
        return new LogDefaultHttpExchange(request, response, continuation);
    }

    // the headers of the "httpHeaders" parameter (JettyUtils.getHttpHeadersParam) go to the proxied server
    @Override
    protected void customizeExchange(HttpExchange exchange, HttpServletRequest request) {
        try {
            // Runs after the client's headers are copied, so setRequestHeader replaces any client
            // header of the same name.
            Map<String, String> httpHeaders = JettyUtils.getHttpHeadersParam(request);
            if (httpHeaders != null)
                for (Map.Entry<String, String> header : httpHeaders.entrySet())
                    exchange.setRequestHeader(header.getKey(), header.getValue());
        } catch (MalformedURLException e) {
            // A malformed parameter is only logged; the request is still proxied, without those
            // headers.
            logger.warning(String.format("%s: %s", getServletName(), e.getMessage()));
        }
    }

    protected boolean shouldHandleSystemSleep(ServletRequest request) {
        return _systemSleepManager != null;
    }

    @Override
    public void service(ServletRequest req, ServletResponse res) throws ServletException, IOException {
        final HttpServletRequest request = (HttpServletRequest) req;
        final HttpServletResponse response = (HttpServletResponse) res;

        final Continuation continuation = ContinuationSupport.getContinuation(request);
        if (!continuation.isInitial()) { // dispatched again: the continuation expired
            response.sendError(HttpServletResponse.SC_GATEWAY_TIMEOUT);
            return;
        }

        // Example: context /proxy and request /proxy/a/b?x=1 give the path /a/b?x=1; with context
        // "/" the URI is kept whole.
        String path = request.getRequestURI();
        if (!"/".equals(webContextPath) && path.startsWith(webContextPath))
            path = path.substring(webContextPath.length());
        if (request.getQueryString() != null)
            path += "?" + request.getQueryString();

        HttpURI url;
        try {
            url = proxyHttpURI(request, request.getScheme(), request.getServerName(), request.getServerPort(), path);
        } catch (MalformedURLException e) {
            logger.warning(String.format("%s: cannot proxy %s: %s", getServletName(), path, e.getMessage()));
            response.sendError(HttpServletResponse.SC_NOT_FOUND, e.getMessage());
            return;
        }
        if (url == null) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        HttpExchange exchange = createHttpExchange(request, response, continuation);
        exchange.setMethod(request.getMethod());
        exchange.setURL(url.toString());
        exchange.setVersion(request.getProtocol());

        // request headers, less the hop-by-hop ones and Host (the client sets the proxied one)
        String connectionHdr = request.getHeader("Connection");
        // The Connection value serves as a list of extra headers to drop only when it also names
        // keep-alive or close. Matching is by substring of the lowercased value, e.g. "keep-alive,
        // X-Foo" drops X-Foo.
        if (connectionHdr != null) {
            connectionHdr = connectionHdr.toLowerCase(Locale.ENGLISH);
            if (!connectionHdr.contains("keep-alive") && !connectionHdr.contains("close"))
                connectionHdr = null;
        }
        boolean hasContent = false;
        Enumeration<?> names = request.getHeaderNames();
        while (names.hasMoreElements()) {
            String hdr = (String) names.nextElement();
            String lhdr = hdr.toLowerCase(Locale.ENGLISH);
            if (_DontProxyHeaders.contains(lhdr) || "host".equals(lhdr) || (connectionHdr != null && connectionHdr.contains(lhdr)))
                continue;
            // Content-Type, or a positive Content-Length, marks a request body, which is then
            // streamed from the request input into the exchange.
            if ("content-type".equals(lhdr) || ("content-length".equals(lhdr) && request.getContentLength() > 0))
                hasContent = true;
            Enumeration<?> values = request.getHeaders(hdr);
            while (values.hasMoreElements()) {
                String value = (String) values.nextElement();
                if (value != null)
                    exchange.addRequestHeader(hdr, value);
            }
        }
        // Jetty 8's blocking client connection waits for the body of a HEAD response until the
        // server closes the connection: ask it to
        if ("HEAD".equals(request.getMethod()))
            exchange.setRequestHeader("Connection", "close");
        if (hasContent) {
            InputStream in = request.getInputStream();
            exchange.setRequestContentSource(in);
        }

        customizeExchange(exchange, request);
        if (timeout > 0)
            exchange.setTimeout(timeout);

        // the exchange expires first; 0 means the continuation never does
        long ctimeout = Math.max(_client.getTimeout(), exchange.getTimeout());
        // Example: a client timeout of 30000 ms and an exchange timeout of 60000 ms give 61000 ms,
        // so the exchange's expiry, handled by onExpire, comes before the continuation's 504
        // re-dispatch.
        continuation.setTimeout(ctimeout == 0 ? 0 : ctimeout + 1000);
        customizeContinuation(continuation);

        // Each acquire is paired with a release through the listener's onComplete; onTimeout does
        // nothing.
        if (shouldHandleSystemSleep(request)) {
            _systemSleepManager.acquire();
            continuation.addContinuationListener(new ContinuationListener() {
                @Override
                public void onComplete(Continuation c) {
                    _systemSleepManager.release();
                }

                @Override
                public void onTimeout(Continuation c) {
                }
            });
        }

        // Suspended before send, so callbacks running on client threads find the request suspended
        // and can complete it.
        continuation.suspend(response);
        _client.send(exchange);
    }

    /**
     * The default exchange: the proxied status, headers (filtered) and content go to the response,
     * and the continuation completes when the exchange ends. Each exchange is logged.
     */
    protected class LogDefaultHttpExchange extends HttpExchange {
        protected final HttpServletRequest request;
        protected final HttpServletResponse response;
        protected final Continuation continuation;
        /**
         * Keeps the continuation from being completed twice when several ending callbacks fire for
         * one exchange.
         */
        private final AtomicBoolean completed = new AtomicBoolean();

        public LogDefaultHttpExchange(HttpServletRequest request, HttpServletResponse response, Continuation continuation) {
            this.request = request;
            this.response = response;
            this.continuation = continuation;
        }

        @Override
        protected void onResponseStatus(Buffer version, int status, Buffer reason) throws IOException {
            logger.info(String.format(Locale.ROOT, "%s: %s %s => %d", getServletName(), getMethod(), getRequestURI(), status));
            // the timeout bounds the wait for the response, not the stream: a paused stream still
            // has the connection's idle time, which the exchange timeout sets
            cancelTimeout(_client);
            // A non-empty reason phrase from the proxied server is forwarded along with the code.
            if (reason != null && reason.length() > 0)
                response.setStatus(status, reason.toString());
            else
                response.setStatus(status);
        }

        @Override
        protected void onResponseHeader(Buffer name, Buffer value) throws IOException {
            String nameString = name.toString();
            // Hop-by-hop headers are dropped, except Connection: close, which is passed on;
            // filterResponseHeaderValue may rewrite a value, and a null or blank result drops the
            // header.
            if (!_DontProxyHeaders.contains(nameString.toLowerCase(Locale.ENGLISH))
                    || (HttpHeaders.CONNECTION_BUFFER.equals(name) && HttpHeaderValues.CLOSE_BUFFER.equals(value))) {
                String filtered = filterResponseHeaderValue(nameString, value.toString(), request);
                if (filtered != null && filtered.trim().length() > 0)
                    response.addHeader(nameString, filtered);
            }
        }

        @Override
        protected void onResponseContent(Buffer content) throws IOException {
            // Each chunk goes straight to the client's output as it arrives, so the whole body is
            // never held in memory.
            content.writeTo(response.getOutputStream());
        }

        @Override
        protected void onResponseComplete() throws IOException {
            logger.info(String.format("%s: done %s", getServletName(), getRequestURI()));
            completeContinuation();
        }

        @Override
        protected void onConnectionFailed(Throwable ex) {
            // Handled by the parent's handler, then the continuation is released so the request
            // ends.
            handleOnConnectionFailed(ex, request, response);
            completeContinuation();
        }

        @Override
        protected void onException(Throwable ex) {
            // EofException here means the downstream client went away; it is logged at info level
            // instead of going through the parent's error handling.
            if (ex instanceof EofException)
                logger.info(String.format("%s: client closed %s", getServletName(), getRequestURI()));
            else
                handleOnException(ex, request, response);
            completeContinuation();
        }

        @Override
        protected void onExpire() {
            // The parent's expiry handling runs before the continuation is released.
            handleOnExpire(request, response);
            completeContinuation();
        }

        // once, and only while the request is suspended (a fast exchange may end before service()
        // returns); a subclass may have completed it already
        private void completeContinuation() {
            if (!continuation.isSuspended() || !completed.compareAndSet(false, true))
                return;
            try {
                continuation.complete();
            } catch (IllegalStateException e) {
                logger.fine("continuation already completed: " + e);
            }
        }
    }
}
