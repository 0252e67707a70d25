package com.evvera.common.utils;

import com.evvera.a.a.a.b.f_2;
import com.evvera.a.a.a.k_2;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

import org.apache.commons.b.e_2;
import org.apache.commons.c.g_2;

/**
 * Static helpers around the HTTP client. Every method that sends a request releases it in a
 * finally block, including the early returns.
 */
public class HttpUtils {

    private static final Logger logger = Logger.getLogger(HttpUtils.class.getName());

    public enum HttpMethod {
        GET,
        HEAD
    }

    // client whose response parser also accepts SHOUTcast "ICY" status lines
    public static com.evvera.a.a.a.h.b.m createIcyClient(com.evvera.a.a.a.k.f params) {
        // Each nested anonymous class overrides one factory method, so every connection this
        // client opens uses the status-line parser defined below.
        com.evvera.a.a.a.h.c.a.g connector = new com.evvera.a.a.a.h.c.a.g() {
            @Override
            protected com.evvera.a.a.a.e.d_2 a(com.evvera.a.a.a.e.c.i sessionFactory) {
                return new com.evvera.a.a.a.h.c.g(sessionFactory) {
                    @Override
                    public com.evvera.a.a.a.e.r a() {
                        return new com.evvera.a.a.a.h.c.f() {
                            @Override
                            protected com.evvera.a.a.a.i.c_2 a(com.evvera.a.a.a.i.f buffer,
                                    com.evvera.a.a.a.u responseFactory, com.evvera.a.a.a.k.f params) {
                                return new com.evvera.a.a.a.h.c.j(buffer, new com.evvera.a.a.a.j.k() {
                                    private boolean isIcyLine(com.evvera.a.a.a.o.d_2 line) {
                                        // The line must be longer than three characters, so a bare
                                        // "ICY" is rejected. Only the first three characters are
                                        // compared, and the comparison is case-sensitive.
                                        return line.length() > 3 && line.charAt(0) == 'I' && line.charAt(1) == 'C' && line.charAt(2) == 'Y';
                                    }

                                    @Override
                                    public boolean a(com.evvera.a.a.a.o.d_2 line, com.evvera.a.a.a.j.v parserCursor) {
                                        // The standard check runs first, so the ICY test only adds
                                        // to what is accepted.
                                        if (super.a(line, parserCursor))
                                            return true;
                                        return isIcyLine(line);
                                    }

                                    @Override
                                    public com.evvera.a.a.a.ai b(com.evvera.a.a.a.o.d_2 line, com.evvera.a.a.a.j.v cursor) {
                                        try {
                                            return super.b(line, cursor);
                                        } catch (com.evvera.a.a.a.ad e) {
                                            // When an ICY line fails the standard parse, a status
                                            // of 200 with reason "ICY" is built so callers see
                                            // success. Any other parse failure is rethrown
                                            // unchanged.
                                            if (isIcyLine(line)) {
                                                return a(com.evvera.a.a.a.x.c, 200, "ICY");
                                            }
                                            throw e;
                                        }
                                    }
                                }, responseFactory, params);
                            }
                        };
                    }
                };
            }
        };

        // Only null params get defaults: the same two settings applyTimeout writes, both set to
        // 10000. Params passed in are used exactly as given.
        if (params == null) {
            params = new com.evvera.a.a.a.k.b_2();
            com.evvera.a.a.a.k.d_2.c(params, 10000);
            com.evvera.a.a.a.k.d_2.a(params, 10000);
        }
        return new com.evvera.a.a.a.h.b.m(connector, params);
    }

    /**
     * Plain GET with no gzip decoding. Failures are reported as false rather than thrown.
     */
    public static boolean downloadFile(com.evvera.a.a.a.b.j client, File dest, URI uri) {
        return downloadRequestToFile(client, new com.evvera.a.a.a.b.c.g(uri), dest, false);
    }

    // downloads the response to a file and releases the connection
    public static boolean downloadRequestToFile(com.evvera.a.a.a.b.j client, com.evvera.a.a.a.b.c.g request, File dest, boolean gzip) {
        // The body is written completely to a temporary file before dest is touched, so a failed
        // transfer never reaches dest.
        File tmpFile = null;
        com.evvera.a.a.a.t response = null;

        try {
            response = client.a(request);

            int code = response.a().b();

            // Only exactly 200 counts as success; 204 or 206 also return false.
            if (code != 200) {
                logger.warning(String.format(Locale.ROOT, "error while fetching %s: code=%d", request.j(), code));
                return false;
            }

            k_2 entity = response.b();

            if (entity == null) {
                logger.warning(String.format("error while fetching %s: null response entity", request.j()));
                return false;
            }

            tmpFile = File.createTempFile("download", null);

            // fos is closed by the inner finally even when the copy throws.
            FileOutputStream fos = new FileOutputStream(tmpFile);
            InputStream is = entity.f();

            // The GZIPInputStream constructor reads the gzip header at once, so a body that is not
            // gzip fails here and the method returns false.
            if (gzip)
                is = new GZIPInputStream(is);

            try {
                org.e.b.a.c_2.a(is, fos);
            } finally {
                e_2.a(fos);
            }

            org.apache.commons.b.b_2.c(dest);
            org.apache.commons.b.b_2.b(tmpFile, dest);

            return true;
        } catch (Throwable e) {
            logger.warning(String.format("error while fetching %s: %s", request.j(), e));
            return false;
        } finally {
            org.apache.commons.b.b_2.c(tmpFile);
            releaseConnection(request, response);
        }
    }

    public static int downloadToStream(com.evvera.a.a.a.b.j client, OutputStream os, URI uri) throws IOException {
        return downloadRequestToStream(client, os, new com.evvera.a.a.a.b.c.g(uri));
    }

    /**
     * Returns the predicate's result only for a 200 response that has content. The connection is
     * released as soon as test returns, so the predicate must read all it needs from the
     * ImageStream before returning. An invalid URI, or an unchecked exception thrown by the
     * predicate, propagates to the caller.
     */
    public static boolean testImagePredicate(com.evvera.a.a.a.b.j client, String uri, int timeout, Predicate<ImageStream> filterPredicate) {
        com.evvera.a.a.a.t response = null;
        com.evvera.a.a.a.b.c.l request = null;

        try {
            // A timeout of 0 or less leaves the request's settings unchanged.
            request = applyTimeout(createGetRequest(uri), timeout);

            response = client.a(request);

            int code = response.a().b();

            if (code != 200) {
                logger.warning(String.format(Locale.ROOT, "testImagePredicate: %s: code=%d", request.j(), code));
                return false;
            }

            k_2 entity = response.b();

            if (entity == null) {
                logger.warning(String.format("testImagePredicate: %s: null response entity", request.j()));
                return false;
            }

            InputStream is = entity.f();
            if (is == null) {
                logger.warning(String.format("testImagePredicate: %s: null entity content", request.j()));
                return false;
            }
            ImageStream imageStream = new ImageStream(is);

            return filterPredicate.test(imageStream);

        } catch (IOException e) {
            logger.warning("testImagePredicate: error: " + e);
            return false;
        } finally {
            releaseConnection(request, response);
        }
    }

    /*
    no internal timeout
     */

    public static int downloadRequestToStream(com.evvera.a.a.a.b.j client, OutputStream os, com.evvera.a.a.a.b.c.g request) throws IOException {
        // Unlike downloadRequestToFile, failures are logged and then thrown as IOException, and
        // only 200 is accepted.
        com.evvera.a.a.a.t response = null;

        try {
            response = client.a(request);

            int code = response.a().b();

            if (code != 200) {
                throw new IOException(String.format(Locale.ROOT, "error while fetching %s: code=%d", request.j(), code));
            }

            k_2 entity = response.b();

            if (entity == null) {
                throw new IOException(String.format("error while fetching %s: null response entity", request.j()));
            }

            return org.e.b.a.c_2.a(entity.f(), os);
        } catch (IOException e) {
            logger.warning("download error: " + e);
            throw e;
        } finally {
            // os is closed on every path, including success, so callers cannot write to it
            // afterwards.
            e_2.a(os);
            releaseConnection(request, response);
        }
    }

    /**
     * Rejects any status of 300 or above and, when contentType is set, any response whose
     * Content-Type does not start with it. Never returns null.
     */
    public static abstract class ContentHandler<T> implements com.evvera.a.a.a.b.r<T> {
        final String contentType;

        public ContentHandler() {
            this(null);
        }
        public ContentHandler(String _contentType) {
            contentType = _contentType;
        }

        @Override
        public T handleResponse(com.evvera.a.a.a.t response)
                throws IOException {

            com.evvera.a.a.a.ai statusLine = response.a();
            if (statusLine.b() >= 300) {
                throw new com.evvera.a.a.a.b.l(
                        statusLine.b(),
                        statusLine.c());
            }

            // This is a prefix match against the lower-cased header, so contentType must be given
            // in lower case. For example, "text/xml" matches "text/xml; charset=UTF-8".
            if (contentType != null) {
                com.evvera.a.a.a.e_2 contentTypeHeader = response.c("Content-Type");
                if (contentTypeHeader == null || contentTypeHeader.e() == null || !contentTypeHeader.e().toLowerCase(Locale.ROOT).startsWith(contentType)) {
                    throw new f_2(String.format("expected content-type '%s' not found", contentType));
                }
            }

            T handler_result = null;

            if(response.b() != null)
                handler_result = parseEntity(response.b());

            // A missing entity and parseEntity returning null both end in the same exception.
            if(handler_result == null)
                throw new f_2("empty or null response body");

            return handler_result;
        }

        protected abstract T parseEntity(k_2 entity) throws IOException;
    }

    /**
     * The default constructor passes a null contentType, so any Content-Type is accepted.
     */
    public static class ByteArrayContentHandler extends ContentHandler<byte[]> {
        protected byte[] readBytes(k_2 entity) throws IOException {
            return com.evvera.a.a.a.o.f.b(entity);
        }

        @Override
        protected byte[] parseEntity(k_2 entity) throws IOException {
            return readBytes(entity);
        }
    }

    /**
     * A timeout of 0 keeps the request's own settings. This sends a GET, not a HEAD.
     */
    public static String getContentType(com.evvera.a.a.a.b.j client, String urlString, Map<String, String> headers) throws IOException {
        return fetchContentTypeHeader(client, urlString, headers, 0);
    }
    
    public static String fetchContentTypeHeader(com.evvera.a.a.a.b.j client, String urlString, Map<String, String> headers, int timeout) throws IOException {
        return fetchHeader(client, urlString, headers, "Content-Type", timeout);
    }    
    
    public static Long getContentLength(com.evvera.a.a.a.b.j client, String urlString, Map<String, String> headers) throws IOException {
        return fetchContentLength(client, urlString, headers, 0);
    }    

    public static Long fetchContentLength(com.evvera.a.a.a.b.j client, String urlString, Map<String, String> headers, int timeout) throws IOException {
        // URLs containing "maker.example" take their length from the ETag instead of
        // Content-Length, and may yield null.
        if (urlString.contains("maker.example"))
            return getApacheEtagValue(client, urlString, timeout);

        return NetUtils.parseLong(fetchHeader(client, urlString, headers, "Content-Length", timeout));
    }

    /**
     * The header is looked up under exactly headerName, and the result is null when the response
     * lacks it.
     */
    public static String fetchHeader(com.evvera.a.a.a.b.j client, String urlString, Map<String, String> headers, String headerName, int timeout) throws IOException {
        Map<String, String> headerMap = fetchHeaders(client, urlString, headers, Collections.singletonList(headerName), timeout);
        return headerMap.get(headerName);
    }
    
    public static boolean isGoogleUserContent(URL url) {
    	return url.getHost() != null && url.getHost().endsWith("googleusercontent.com");
    }
    
    /**
     * googleusercontent.com hosts are assumed to support ranges, with no request sent. For other
     * hosts, support needs a non-negative Content-Length and an Accept-Ranges header that is not
     * exactly "none"; a missing Accept-Ranges counts as support. A malformed URL throws
     * MalformedURLException, which is an IOException.
     */
    public static boolean supportsRanges(com.evvera.a.a.a.b.j client, String urlString, Map<String, String> headers, int timeout) throws IOException {
    	if (isGoogleUserContent(new URL(urlString)))
			return true;
    	
        Map<String, String> headerMap = fetchHeaders(client, urlString, headers, Arrays.asList("Content-Length", "Accept-Ranges"), timeout);
        String contentLengthStr = headerMap.get("Content-Length");
        if (contentLengthStr != null) {
            Long contentLength = NetUtils.parseLong(contentLengthStr);
            if (contentLength != null && contentLength >= 0)
                return !"none".equals(headerMap.get("Accept-Ranges"));
        }
        return false;
    }

    // decodes the middle hex field of an Apache ETag ("x-y-z"), served only by Apache web servers
    public static Long getApacheEtagValue(com.evvera.a.a.a.b.j client, String urlString, int timeout) throws IOException {
        Map<String, String> headerMap = fetchHeaders(client, HttpMethod.HEAD, urlString, null, Arrays.asList("Server", "ETag"), timeout);
        String serverStr = headerMap.get("Server");


        // A missing Server header, or one not starting with "Apache/", yields null after a
        // warning.
        if (serverStr != null && serverStr.startsWith("Apache/")) {
            String etagStr = headerMap.get("ETag");

            if (etagStr == null) {
                logger.warning(String.format("%s: no ETag found", urlString));
                return null;
            }

            String parts[] = g_2.b(etagStr, '-');

            // With parts "2a", "5f3b0" and "64c1", the middle part is read as 0x5f3b0 = 390064.
            // Any quotes around the ETag stay on the outer parts.
            if (parts.length != 3) {
                logger.warning(String.format("%s: invalid ETag: %s", urlString, etagStr));
                return null;
            }
            try {
                return Long.decode("0x" + parts[1]);
            } catch (NumberFormatException e) {
                logger.warning("invalid hex string: " + parts[1]);
                return null;
            }
        }
        else {
            logger.warning(String.format("%s: not an Apache web server", urlString));
        }

        return null;
    }

    public static Map<String, String> fetchHeaders(com.evvera.a.a.a.b.j client, String urlString, Map<String, String> httpRequestHeaders, final List<String> headerNames, int timeout) throws IOException {
        return fetchHeaders(client, HttpMethod.GET, urlString, httpRequestHeaders, headerNames, timeout);
    }

    /**
     * Redirect and other 3xx codes are accepted as they are. Headers missing from the response are
     * left out of the map rather than stored as null. An IllegalArgumentException from an invalid
     * URI is rethrown wrapped in an IOException.
     */
    public static Map<String, String> fetchHeaders(com.evvera.a.a.a.b.j client, HttpMethod methodType, String urlString, Map<String, String> httpRequestHeaders, final List<String> headerNames, int timeout) throws IOException {
        com.evvera.a.a.a.b.c.l request = null;
        com.evvera.a.a.a.t response = null;

        try {
            request = createRequest(methodType, urlString);
            applyTimeout(request, timeout);

            if (httpRequestHeaders != null) {
                for (Map.Entry<String, String> entry : httpRequestHeaders.entrySet())
                    request.a(entry.getKey(), entry.getValue());
            }
            response = client.a(request);

            // A missing status line maps to code 0 so that it falls into the error branch below.
            int responseCode = response.a() == null ? 0 : response.a().b();
            String responseMessage = response.a() == null ? null : response.a().c();

            if (responseCode == 0 || responseCode >= 400) {
                String message = String.format(Locale.ROOT, "http server returned error code: %d (%s)", responseCode, responseMessage);
                logger.warning(message);
                // The exception carries only the reason phrase, which may be null; the numeric
                // code appears only in the log.
                throw new IOException(responseMessage);
            }

            Map<String, String> headers = new HashMap<>();

            for (String headerName : headerNames) {
                com.evvera.a.a.a.e_2 header = response.c(headerName);
                if (header == null)
                    continue;
                headers.put(headerName, header.e());
            }
            return headers;
        } catch (IOException | IllegalArgumentException e) {
            logger.warning(String.format("failed to get headers: %s: %s", urlString, e));
            if (e instanceof IllegalArgumentException)
                throw new IOException(e);
            throw e;
        }finally {
            releaseConnection(request, response);
        }
    }

    /*
   releases the request and closes the response when it is closeable
   */
    public static void releaseConnection(com.evvera.a.a.a.b.c.l request, com.evvera.a.a.a.t response) {
        // Either argument may be null, so callers can call this from finally even when the request
        // or response was never created.
        if (request != null) {
            request.h();
        }
        if (response instanceof Closeable) {
            e_2.a((Closeable) response);
        }
    }
    
    /**
     * Returns any status, including error codes, without throwing. Only an invalid URI is turned
     * into an IOException.
     */
    public static int fetchStatusCode(com.evvera.a.a.a.b.j client, String urlString, int timeout, HttpMethod method) 
            throws IOException {
        com.evvera.a.a.a.b.c.k request = null;
        com.evvera.a.a.a.t response = null;
      
        try {
            request = createRequest(method, urlString);
            applyTimeout(request, timeout);
            
            response = client.a(request);
            int responseCode = response.a().b();
            
            return responseCode;
        } catch (IllegalArgumentException e) {
        	throw new IOException(e);
        } finally {
            releaseConnection(request, response);
        }
    }

    /**
     * A timeout of 0 or less changes nothing. The same request is returned for chaining.
     */
    public static com.evvera.a.a.a.b.c.l applyTimeout(com.evvera.a.a.a.b.c.l request, int timeout) {
        if (timeout > 0) {
            com.evvera.a.a.a.k.f params = request.f();
            com.evvera.a.a.a.k.d_2.c(params, timeout);
            com.evvera.a.a.a.k.d_2.a(params, timeout);
        }
        return request;
    }

    public static boolean isAceStreamUrl(String url) {
        // Expects paths, not full URLs. Any "/ace/r/" path matches, but an "/ace/m/" path matches
        // only with a ".m3u8" suffix; null gives false.
        return url != null && (url.startsWith("/ace/r/") || (url.startsWith("/ace/m/") && url.endsWith(".m3u8")));
    }

    private static String encodeUrl(String urlString) {
        // The two arrays pair characters with escapes by index, so they must keep the same length
        // and order. "%" is not in the list, so escapes already present are left as they are, for
        // example "a[1]" becomes "a%5B1%5D".
        return g_2.a(urlString,
                new String[]{"[", "]", "{", "}", "|", "^", "~", "`"},
                new String[]{"%5B", "%5D", "%7B", "%7D", "%7C", "%5E", "%7E", "%60"});
    }

    public static String toHttp(String url) {
        if (url.startsWith("https://")) {
            url = g_2.c(url, "https", "http");
        }
        return url;
    }

	public static com.evvera.a.a.a.b.c.k createRequest(HttpMethod methodType, String urlString) {
        // A null methodType throws NullPointerException at the switch.
        switch (methodType) {
            case GET:
                return createGetRequest(urlString);
            case HEAD:
                return createHeadRequest(urlString);
        }
        throw new RuntimeException("createHttpRequestFromType");
	}

    public static com.evvera.a.a.a.b.c.g createGetRequest(String urlString) {
	    return buildRequest(com.evvera.a.a.a.b.c.g::new, urlString);
    }

    public static com.evvera.a.a.a.b.c.h createHeadRequest(String urlString) {
        return buildRequest(com.evvera.a.a.a.b.c.h::new, urlString);
    }

    /**
     * The URI is tried as given first, then once more after encodeUrl. If the second attempt also
     * fails, its IllegalArgumentException reaches the caller. The unchecked cast relies on the
     * supplier producing a T.
     */
    private static<T extends com.evvera.a.a.a.b.c.k> T buildRequest(Supplier<com.evvera.a.a.a.b.c.k> supplier, String urlString) {
        com.evvera.a.a.a.b.c.k request = supplier.get();
        try {
            request.a(URI.create(urlString));
        } catch (IllegalArgumentException e) {
            logger.warning("invalid URI (1): " + e);
            try {
                request.a(URI.create(encodeUrl(urlString)));
            } catch (IllegalArgumentException e2) {
                logger.warning("invalid URI (2): " + e2);
                throw e2;
            }
        }
        return (T)request;
    }
}
