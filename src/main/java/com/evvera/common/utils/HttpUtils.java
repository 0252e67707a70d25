/*
 * Wraps Apache HttpClient 4 for one-shot requests. createRequest and its GET and HEAD variants
 * turn a URL string into a request, retrying with a few characters percent-encoded, and
 * applyTimeout can set its connect and socket timeouts. Each download, header, status and
 * image-test helper runs one request, checks the status line and entity, and calls
 * releaseConnection in a finally block, so callers release nothing. createIcyClient builds a
 * client that also parses ICY status lines, and ContentHandler turns a response into a value for
 * client.execute with a handler. Failures are logged, then returned as false or thrown as
 * IOException, depending on the method.
 */
package com.evvera.common.utils;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.HttpEntity;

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

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class HttpUtils {

    private static final Logger logger = Logger.getLogger(HttpUtils.class.getName());

    /**
     * Chooses which request type createRequest builds; getApacheEtagValue always uses HEAD, and
     * the other header helpers default to GET.
     */
    public enum HttpMethod {
        GET,
        HEAD
    }

    // client whose response parser also accepts SHOUTcast "ICY" status lines
    public static org.apache.http.impl.client.DefaultHttpClient createIcyClient(org.apache.http.params.HttpParams params) {
        // The connection manager is subclassed only to swap in a connection whose response parser
        // is built below; everything else comes from ThreadSafeClientConnManager.
        org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager connector = new org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager() {
            @Override
            protected org.apache.http.conn.ClientConnectionOperator createConnectionOperator(org.apache.http.conn.scheme.SchemeRegistry schemeRegistry) {
                return new org.apache.http.impl.conn.DefaultClientConnectionOperator(schemeRegistry) {
                    @Override
                    public org.apache.http.conn.OperatedClientConnection createConnection() {
                        return new org.apache.http.impl.conn.DefaultClientConnection() {
                            @Override
                            protected org.apache.http.io.HttpMessageParser createResponseParser(org.apache.http.io.SessionInputBuffer buffer,
                                    org.apache.http.HttpResponseFactory responseFactory, org.apache.http.params.HttpParams params) {
                                return new org.apache.http.impl.conn.DefaultHttpResponseParser(buffer, new org.apache.http.message.BasicLineParser() {
                                    private boolean isIcyLine(org.apache.http.util.CharArrayBuffer line) {
                                        // Needs at least one character after "ICY", so a line that
                                        // is just "ICY" is not treated as a status line.
                                        return line.length() > 3 && line.charAt(0) == 'I' && line.charAt(1) == 'C' && line.charAt(2) == 'Y';
                                    }

                                    @Override
                                    public boolean hasProtocolVersion(org.apache.http.util.CharArrayBuffer line, org.apache.http.message.ParserCursor parserCursor) {
                                        // Lets the parser treat a line such as "ICY 200 OK" as the
                                        // start of a response even though it has no "HTTP/"
                                        // prefix.
                                        if (super.hasProtocolVersion(line, parserCursor))
                                            return true;
                                        return isIcyLine(line);
                                    }

                                    @Override
                                    public org.apache.http.StatusLine parseStatusLine(org.apache.http.util.CharArrayBuffer line, org.apache.http.message.ParserCursor cursor) {
                                        try {
                                            return super.parseStatusLine(line, cursor);
                                        } catch (org.apache.http.ParseException e) {
                                            // A line like "ICY 200 OK" fails the normal parse and
                                            // is reported as HTTP/1.1 200 with reason "ICY", so
                                            // headers and body are read as for a normal 200. Any
                                            // other unparsable line still throws.
                                            if (isIcyLine(line)) {
                                                return createStatusLine(org.apache.http.HttpVersion.HTTP_1_1, 200, "ICY");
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

        // With no params given, the connect and socket read timeouts both default to 10000 ms;
        // params that are passed in are used unchanged.
        if (params == null) {
            params = new org.apache.http.params.BasicHttpParams();
            org.apache.http.params.HttpConnectionParams.setConnectionTimeout(params, 10000);
            org.apache.http.params.HttpConnectionParams.setSoTimeout(params, 10000);
        }
        return new org.apache.http.impl.client.DefaultHttpClient(connector, params);
    }

    /**
     * Plain GET download with no gzip decoding; it returns false on any failure instead of
     * throwing.
     */
    public static boolean downloadFile(org.apache.http.client.HttpClient client, File dest, URI uri) {
        return downloadRequestToFile(client, new org.apache.http.client.methods.HttpGet(uri), dest, false);
    }

    // downloads the response to a file and releases the connection
    public static boolean downloadRequestToFile(org.apache.http.client.HttpClient client, org.apache.http.client.methods.HttpGet request, File dest, boolean gzip) {
        File tmpFile = null;
        org.apache.http.HttpResponse response = null;

        try {
            // Everything from execute to the move sits inside one catch of Throwable, so any
            // error, including a failed move, ends in a logged warning and false.
            response = client.execute(request);

            int code = response.getStatusLine().getStatusCode();

            // Only exactly 200 counts as success; a 206 or 204 returns false and leaves dest
            // untouched.
            if (code != 200) {
                logger.warning(String.format(Locale.ROOT, "error while fetching %s: code=%d", request.getURI(), code));
                return false;
            }

            HttpEntity entity = response.getEntity();

            if (entity == null) {
                logger.warning(String.format("error while fetching %s: null response entity", request.getURI()));
                return false;
            }

            // The body is first written to a temp file, so a failed or partial download never
            // replaces an existing dest.
            tmpFile = File.createTempFile("download", null);

            InputStream is = entity.getContent();

            // With gzip true the body is decompressed while it is copied; a body that is not gzip
            // data throws here, and the method returns false.
            if (gzip)
                is = new GZIPInputStream(is);

            FileOutputStream fos = new FileOutputStream(tmpFile);

            try {
                org.jupnp.util.io.IO.copy(is, fos);
            } finally {
                // The output stream is closed before the move, so the complete file is on disk
                // when it is moved.
                IOUtils.closeQuietly(fos);
            }

            // dest is deleted first because FileUtils.moveFile fails when the target already
            // exists.
            org.apache.commons.io.FileUtils.deleteQuietly(dest);
            org.apache.commons.io.FileUtils.moveFile(tmpFile, dest);

            return true;
        } catch (Throwable e) {
            logger.warning(String.format("error while fetching %s: %s", request.getURI(), e));
            return false;
        } finally {
            // After a successful move tmpFile no longer exists, so this delete only cleans up
            // after failures; releaseConnection runs either way.
            org.apache.commons.io.FileUtils.deleteQuietly(tmpFile);
            releaseConnection(request, response);
        }
    }

    public static int downloadToStream(org.apache.http.client.HttpClient client, OutputStream os, URI uri) throws IOException {
        return downloadRequestToStream(client, os, new org.apache.http.client.methods.HttpGet(uri));
    }

    /**
     * Returns true only when the GET gets a 200 with non-null body content and the predicate
     * accepts that stream wrapped in ImageStream. A timeout of 0 or less keeps the client's own
     * timeouts.
     */
    public static boolean testImagePredicate(org.apache.http.client.HttpClient client, String uri, int timeout, Predicate<ImageStream> filterPredicate) {
        org.apache.http.HttpResponse response = null;
        org.apache.http.client.methods.HttpUriRequest request = null;

        try {
            request = applyTimeout(createGetRequest(uri), timeout);

            response = client.execute(request);

            int code = response.getStatusLine().getStatusCode();

            if (code != 200) {
                logger.warning(String.format(Locale.ROOT, "testImagePredicate: %s: code=%d", request.getURI(), code));
                return false;
            }

            HttpEntity entity = response.getEntity();

            if (entity == null) {
                logger.warning(String.format("testImagePredicate: %s: null response entity", request.getURI()));
                return false;
            }

            InputStream is = entity.getContent();
            if (is == null) {
                logger.warning(String.format("testImagePredicate: %s: null entity content", request.getURI()));
                return false;
            }
            ImageStream imageStream = new ImageStream(is);

            // The predicate reads the live response stream, and the request is aborted in finally,
            // so it must finish reading before it returns.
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

    public static int downloadRequestToStream(org.apache.http.client.HttpClient client, OutputStream os, org.apache.http.client.methods.HttpGet request) throws IOException {
        // Unlike downloadRequestToFile, this throws IOException on a non-200 status or a null
        // entity, and it returns what IO.copy returns for the copied body.
        org.apache.http.HttpResponse response = null;

        try {
            response = client.execute(request);

            int code = response.getStatusLine().getStatusCode();

            if (code != 200) {
                throw new IOException(String.format(Locale.ROOT, "error while fetching %s: code=%d", request.getURI(), code));
            }

            HttpEntity entity = response.getEntity();

            if (entity == null) {
                throw new IOException(String.format("error while fetching %s: null response entity", request.getURI()));
            }

            return org.jupnp.util.io.IO.copy(entity.getContent(), os);
        } catch (IOException e) {
            logger.warning("download error: " + e);
            throw e;
        } finally {
            // The caller's OutputStream is closed here on both success and failure, so it cannot
            // be written to after this call.
            IOUtils.closeQuietly(os);
            releaseConnection(request, response);
        }
    }

    /**
     * Base ResponseHandler for client.execute(request, handler). It rejects error statuses and,
     * when contentType is set, a mismatched Content-Type header before it hands the entity to
     * parseEntity.
     */
    public static abstract class ContentHandler<T> implements org.apache.http.client.ResponseHandler<T> {
        final String contentType;

        public ContentHandler() {
            this(null);
        }
        public ContentHandler(String _contentType) {
            contentType = _contentType;
        }

        @Override
        public T handleResponse(org.apache.http.HttpResponse response)
                throws IOException {

            org.apache.http.StatusLine statusLine = response.getStatusLine();
            // Any status of 300 or more, redirects included, becomes an HttpResponseException that
            // carries the code and the reason phrase.
            if (statusLine.getStatusCode() >= 300) {
                throw new org.apache.http.client.HttpResponseException(
                        statusLine.getStatusCode(),
                        statusLine.getReasonPhrase());
            }

            if (contentType != null) {
                org.apache.http.Header contentTypeHeader = response.getFirstHeader("Content-Type");
                // Prefix test on the lower-cased header. For example, expected "image/" accepts
                // "Image/PNG; charset=x" because "image/png; charset=x" starts with it. A missing
                // header fails.
                if (contentTypeHeader == null || contentTypeHeader.getValue() == null || !contentTypeHeader.getValue().toLowerCase(Locale.ROOT).startsWith(contentType)) {
                    throw new ClientProtocolException(String.format("expected content-type '%s' not found", contentType));
                }
            }

            T handler_result = null;

            if(response.getEntity() != null)
                handler_result = parseEntity(response.getEntity());

            // A missing entity and a parseEntity result of null both raise
            // ClientProtocolException, so handleResponse never returns null.
            if(handler_result == null)
                throw new ClientProtocolException("empty or null response body");

            return handler_result;
        }

        protected abstract T parseEntity(HttpEntity entity) throws IOException;
    }

    /**
     * Reads the whole entity into memory; contentType stays null, so any Content-Type is accepted.
     */
    public static class ByteArrayContentHandler extends ContentHandler<byte[]> {
        protected byte[] readBytes(HttpEntity entity) throws IOException {
            return org.apache.http.util.EntityUtils.toByteArray(entity);
        }

        @Override
        protected byte[] parseEntity(HttpEntity entity) throws IOException {
            return readBytes(entity);
        }
    }

    /**
     * A timeout of 0 leaves the request's timeouts unset, so the client's defaults apply.
     */
    public static String getContentType(org.apache.http.client.HttpClient client, String urlString, Map<String, String> headers) throws IOException {
        return fetchContentTypeHeader(client, urlString, headers, 0);
    }
    
    public static String fetchContentTypeHeader(org.apache.http.client.HttpClient client, String urlString, Map<String, String> headers, int timeout) throws IOException {
        return fetchHeader(client, urlString, headers, "Content-Type", timeout);
    }    
    
    public static Long getContentLength(org.apache.http.client.HttpClient client, String urlString, Map<String, String> headers) throws IOException {
        return fetchContentLength(client, urlString, headers, 0);
    }    

    public static Long fetchContentLength(org.apache.http.client.HttpClient client, String urlString, Map<String, String> headers, int timeout) throws IOException {
        // URLs containing this substring take the ETag path instead; that path uses a HEAD request
        // and ignores the passed request headers.
        if (urlString.contains("maker.example"))
            return getApacheEtagValue(client, urlString, timeout);

        // A missing Content-Length header gives a null value, which is passed to
        // NetUtils.parseLong as is.
        return NetUtils.parseLong(fetchHeader(client, urlString, headers, "Content-Length", timeout));
    }

    public static String fetchHeader(org.apache.http.client.HttpClient client, String urlString, Map<String, String> headers, String headerName, int timeout) throws IOException {
        Map<String, String> headerMap = fetchHeaders(client, urlString, headers, Collections.singletonList(headerName), timeout);
        // Returns null when the header is absent, because fetchHeaders leaves absent names out of
        // its map.
        return headerMap.get(headerName);
    }
    
    public static boolean isGoogleUserContent(URL url) {
    	// Matches on the host suffix only; a URL without a host returns false.
    	return url.getHost() != null && url.getHost().endsWith("googleusercontent.com");
    }
    
    public static boolean supportsRanges(org.apache.http.client.HttpClient client, String urlString, Map<String, String> headers, int timeout) throws IOException {
    	// Hosts with this suffix are assumed to support ranges, and no request is sent.
    	if (isGoogleUserContent(new URL(urlString)))
			return true;
    	
        Map<String, String> headerMap = fetchHeaders(client, urlString, headers, Arrays.asList("Content-Length", "Accept-Ranges"), timeout);
        String contentLengthStr = headerMap.get("Content-Length");
        if (contentLengthStr != null) {
            Long contentLength = NetUtils.parseLong(contentLengthStr);
            // Requires a Content-Length that parses to 0 or more; ranges are then assumed unless
            // Accept-Ranges is exactly "none". For example, Content-Length 1234 with no
            // Accept-Ranges gives true, with "none" it gives false, and no Content-Length gives
            // false.
            if (contentLength != null && contentLength >= 0)
                return !"none".equals(headerMap.get("Accept-Ranges"));
        }
        return false;
    }

    // decodes the middle hex field of an Apache ETag ("x-y-z"), served only by Apache web servers
    public static Long getApacheEtagValue(org.apache.http.client.HttpClient client, String urlString, int timeout) throws IOException {
        // HEAD request with no extra request headers, asking only for Server and ETag.
        Map<String, String> headerMap = fetchHeaders(client, HttpMethod.HEAD, urlString, null, Arrays.asList("Server", "ETag"), timeout);
        String serverStr = headerMap.get("Server");


        // Only a Server header that begins with "Apache/" goes on; any other server, or no Server
        // header, is logged and yields null.
        if (serverStr != null && serverStr.startsWith("Apache/")) {
            String etagStr = headerMap.get("ETag");

            if (etagStr == null) {
                logger.warning(String.format("%s: no ETag found", urlString));
                return null;
            }

            // StringUtils.split drops empty tokens, so adjacent dashes count as one. For example,
            // ETag "5a-1f4-3c" splits into "5a", "1f4" and "3c", and the middle field decodes
            // below as 0x1f4 = 500.
            String parts[] = StringUtils.split(etagStr, '-');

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

    /**
     * Convenience overload that always issues a GET.
     */
    public static Map<String, String> fetchHeaders(org.apache.http.client.HttpClient client, String urlString, Map<String, String> httpRequestHeaders, final List<String> headerNames, int timeout) throws IOException {
        return fetchHeaders(client, HttpMethod.GET, urlString, httpRequestHeaders, headerNames, timeout);
    }

    public static Map<String, String> fetchHeaders(org.apache.http.client.HttpClient client, HttpMethod methodType, String urlString, Map<String, String> httpRequestHeaders, final List<String> headerNames, int timeout) throws IOException {
        org.apache.http.client.methods.HttpUriRequest request = null;
        org.apache.http.HttpResponse response = null;

        try {
            // Building the request may throw IllegalArgumentException for a bad URL; the catch
            // below turns that into an IOException.
            request = createRequest(methodType, urlString);
            applyTimeout(request, timeout);

            if (httpRequestHeaders != null) {
                for (Map.Entry<String, String> entry : httpRequestHeaders.entrySet())
                    request.addHeader(entry.getKey(), entry.getValue());
            }
            response = client.execute(request);

            // A response without a status line gets code 0 and is then handled as an error.
            int responseCode = response.getStatusLine() == null ? 0 : response.getStatusLine().getStatusCode();
            String responseMessage = response.getStatusLine() == null ? null : response.getStatusLine().getReasonPhrase();

            // Only 4xx, 5xx and code 0 are errors, so the headers of a 1xx to 3xx response are
            // returned as is. The thrown IOException carries only the reason phrase.
            if (responseCode == 0 || responseCode >= 400) {
                String message = String.format(Locale.ROOT, "http server returned error code: %d (%s)", responseCode, responseMessage);
                logger.warning(message);
                throw new IOException(responseMessage);
            }

            Map<String, String> headers = new HashMap<>();

            // Only the first value of each requested header is kept. Names with no header are left
            // out, and the returned map is keyed by the exact strings in headerNames.
            for (String headerName : headerNames) {
                org.apache.http.Header header = response.getFirstHeader(headerName);
                if (header == null)
                    continue;
                headers.put(headerName, header.getValue());
            }
            return headers;
        } catch (IOException | IllegalArgumentException e) {
            logger.warning(String.format("failed to get headers: %s: %s", urlString, e));
            // Wrapping means callers only have to handle IOException, for bad URLs as well as for
            // network errors.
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
    public static void releaseConnection(org.apache.http.client.methods.HttpUriRequest request, org.apache.http.HttpResponse response) {
        if (request != null) {
            // The request is aborted whether or not its body was read, so early returns that leave
            // the entity unread still end the exchange.
            request.abort();
        }
        // Only responses that implement Closeable are closed here.
        if (response instanceof Closeable) {
            IOUtils.closeQuietly((Closeable) response);
        }
    }
    
    /**
     * Returns whatever status code the server sends, errors included. Only a bad URL is turned
     * into an IOException; execute's own exceptions pass through.
     */
    public static int fetchStatusCode(org.apache.http.client.HttpClient client, String urlString, int timeout, HttpMethod method) 
            throws IOException {
        org.apache.http.client.methods.HttpRequestBase request = null;
        org.apache.http.HttpResponse response = null;
      
        try {
            request = createRequest(method, urlString);
            applyTimeout(request, timeout);
            
            response = client.execute(request);
            return response.getStatusLine().getStatusCode();
        } catch (IllegalArgumentException e) {
        	throw new IOException(e);
        } finally {
            releaseConnection(request, response);
        }
    }

    /**
     * Sets both the connect and socket timeouts, in milliseconds, on the request's own params; 0
     * or less leaves them untouched. Returns the same request so calls can be chained.
     */
    public static org.apache.http.client.methods.HttpUriRequest applyTimeout(org.apache.http.client.methods.HttpUriRequest request, int timeout) {
        if (timeout > 0) {
            org.apache.http.params.HttpParams params = request.getParams();
            org.apache.http.params.HttpConnectionParams.setConnectionTimeout(params, timeout);
            org.apache.http.params.HttpConnectionParams.setSoTimeout(params, timeout);
        }
        return request;
    }

    public static boolean isAceStreamUrl(String url) {
        // Matches relative paths only: anything starting with "/ace/r/", or "/ace/m/" paths that
        // end in ".m3u8". Null gives false.
        return url != null && (url.startsWith("/ace/r/") || (url.startsWith("/ace/m/") && url.endsWith(".m3u8")));
    }

    private static String encodeUrl(String urlString) {
        return StringUtils.replaceEach(urlString,
                new String[]{"[", "]", "{", "}", "|", "^", "~", "`"},
                new String[]{"%5B", "%5D", "%7B", "%7D", "%7C", "%5E", "%7E", "%60"});
    }

    public static String toHttp(String url) {
        if (url.startsWith("https://")) {
            url = StringUtils.replaceOnce(url, "https", "http");
        }
        return url;
    }

	public static org.apache.http.client.methods.HttpRequestBase createRequest(HttpMethod methodType, String urlString) {
        // Both enum values return inside the switch; the exception after it is not reached for
        // either.
        switch (methodType) {
            case GET:
                return createGetRequest(urlString);
            case HEAD:
                return createHeadRequest(urlString);
        }
        throw new RuntimeException("createHttpRequestFromType");
	}

    public static org.apache.http.client.methods.HttpGet createGetRequest(String urlString) {
	    return buildRequest(org.apache.http.client.methods.HttpGet::new, urlString);
    }

    public static org.apache.http.client.methods.HttpHead createHeadRequest(String urlString) {
        return buildRequest(org.apache.http.client.methods.HttpHead::new, urlString);
    }

    /**
     * Shared by createGetRequest and createHeadRequest. The supplier makes an empty request and
     * the URI is set afterwards; the unchecked cast relies on the supplier producing T.
     */
    private static<T extends org.apache.http.client.methods.HttpRequestBase> T buildRequest(Supplier<org.apache.http.client.methods.HttpRequestBase> supplier, String urlString) {
        org.apache.http.client.methods.HttpRequestBase request = supplier.get();
        try {
            // First try the string exactly as given; URI.create throws IllegalArgumentException on
            // characters such as "[" or "|".
            request.setURI(URI.create(urlString));
        } catch (IllegalArgumentException e) {
            logger.warning("invalid URI (1): " + e);
            try {
                // Second attempt with encodeUrl's characters escaped; if this also fails, the
                // second exception goes to the caller.
                request.setURI(URI.create(encodeUrl(urlString)));
            } catch (IllegalArgumentException e2) {
                logger.warning("invalid URI (2): " + e2);
                throw e2;
            }
        }
        return (T)request;
    }
}
