/*
 * Downloads an image over HTTP into a Bitmap, scaled to a maximum width, and lets another thread
 * abort the download. download() sends a GET and reads the content type to choose a pixel format.
 * A small body is buffered in memory and decoded through BitmapUtils.createBitmap. A large body,
 * or one of unknown length, goes to downloadBig(), which reads only the image bounds from the
 * first response and then decodes a second GET of the same URI with a sample size. cancel() may
 * run on any thread and works through the shared volatile _request and _cancelled fields;
 * download() clears _cancelled when it starts.
 */
package com.evvera.android.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.evvera.common.utils.Stopwatch;
import org.apache.http.HttpEntity;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Locale;
import java.util.logging.Logger;

/*
 * in-memory bitmap download
 */

public class BitmapDownload {
    private static final Logger log = Logger.getLogger(BitmapDownload.class.getName());

    /**
     * The request in flight, or null when there is none. It is volatile so cancel() on another
     * thread sees the current request, and downloadBig() replaces it with its second request.
     */
    volatile HttpGet _request;
    HttpClient _httpClient;
    volatile boolean _cancelled;
    /**
     * Body size in bytes above which download() uses the two-request path instead of buffering the
     * whole body.
     */
    int _maxEntityContentLength;

    public BitmapDownload(Context context, HttpClient httpClient) {
        super();
        _httpClient = httpClient;

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        // The per-app heap size in megabytes: at 16 or less the buffering limit is 500000 bytes,
        // otherwise it is 800000.
        int memClass = activityManager.getMemoryClass();
        _maxEntityContentLength = (memClass <= 16) ? 500000 : 800000;
    }

    public void cancel() {
        _cancelled = true;
        // Read once into a local because download() sets the field to null in its finally block,
        // which could happen between the null check and the abort.
        HttpGet request = _request;
        if (request != null) {
            request.abort();
        }
    }

    /**
     * Takes the entity of a response that is already open and expects _request to hold the request
     * that produced it, since that request is aborted after the bounds pass. Returns null on a
     * non-200 second response, a missing entity, cancellation or any error.
     */
    public Bitmap downloadBig(HttpEntity entity, URI uri, int maxWidth, boolean isPNG) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        try {
            // With inJustDecodeBounds the decoder fills only outWidth and outHeight and allocates
            // no pixel memory, reading only as much of the stream as the header needs.
            BitmapFactory.decodeStream(entity.getContent(), null, options);
            // Dropping the first connection here means the rest of a large body is never read.
            _request.abort();

            // Stored in the field so that cancel() also reaches the second request; a cancel()
            // that came before it was stored is seen here.
            _request = new HttpGet(uri);
            if (_cancelled)
                return null;

            HttpResponse response = _httpClient.execute(_request);
            int statusCode = response.getStatusLine().getStatusCode();

            if (statusCode != 200) {
                log.fine("Error " + statusCode + " while retrieving bitmap from " + uri);
                _request.abort();
                return null;
            }

            HttpEntity remoteEntity = response.getEntity();
            if (remoteEntity == null) {
                return null;
            }

            InputStream is;
            try {
                is = remoteEntity.getContent();
                // The second body is decoded as it arrives, so it is never held whole in memory;
                // options carries the bounds found by the first pass.
                return BitmapUtils.createBitmapWithInSampleSize(is, options, maxWidth, isPNG);
            } finally {
                // Drains and releases the second response so its connection is freed even when
                // decoding throws.
                EntityUtils.consume(remoteEntity);
            }
        } catch (Throwable e) {
            _request.abort();
            log.warning("error while retrieving bitmap from " + uri + ": " + e + ": cancel: " + _cancelled);
            return null;
        }
    }

    private static boolean debug = false;

    /**
     * Returns null on a non-200 status, a missing entity, cancellation or any exception. Another
     * thread may call cancel() while this method is blocked in execute().
     */
    public Bitmap download(URI uri, int maxWidth) {
        _cancelled = false;
        _request = new HttpGet(uri);

        Stopwatch totalTimer = new Stopwatch();
        Stopwatch timer = new Stopwatch();

        try {
            HttpResponse response = _httpClient.execute(_request);

            if (debug) {
                timer.log("BitmapDownload.download HttpClient.execute()");
            }

            int statusCode = response.getStatusLine().getStatusCode();

            if (statusCode != 200) {
                if (debug) {
                    log.warning("Error " + statusCode + " while retrieving bitmap from " + uri);
                }
                _request.abort();
                return null;
            }

            HttpEntity entity = response.getEntity();

            boolean isPNG = false;
            boolean isGif = false;
            Header contentTypeHeader = response.getFirstHeader("Content-Type");

            // A missing header is treated as PNG, which keeps the decode in ARGB_8888 so any
            // transparency is preserved.
            if (contentTypeHeader == null) {
                isPNG = true;
            } else {
                if (contentTypeHeader.getValue() != null) {
                    String contentType = contentTypeHeader.getValue().toLowerCase(Locale.US);
                    // startsWith also accepts a PNG type followed by parameters after a semicolon,
                    // while GIF must match exactly.
                    isPNG = contentType.startsWith("image/png");
                    if (!isPNG) {
                        isGif = contentType.equals("image/gif");
                    }
                }
            }

            if (entity != null) {
                long len = entity.getContentLength();

                // Example with a limit of 800000: a 1200000-byte body, or one with no
                // Content-Length (len is -1), goes to downloadBig, while a 300000-byte body is
                // buffered. With maxWidth 0 every body is buffered, because no sample size would
                // be computed.
                if (maxWidth > 0 && (len < 0 || len > _maxEntityContentLength)) {
                    Bitmap bitmap;
                    log.warning("big image: " + len + " bytes: " + uri);

                    timer.restart();
                    bitmap = downloadBig(entity, uri, maxWidth, isPNG);

                    if (bitmap != null && debug) {
                        timer.log("BitmapDownload.download downloadBig()");
                        totalTimer.log("BitmapDownload.download total");
                    }

                    return bitmap;

                } else {
                    timer.restart();
                    // Reads the whole body into memory so the stream can be reset, which
                    // createBitmap needs for its second decode pass.
                    BufferedHttpEntity bufEntity = new BufferedHttpEntity(entity);
                    if (debug) {
                        timer.log("BitmapDownload.download BufferedHttpEntity(entity)");
                    }
                    InputStream is;
                    try {
                        is = bufEntity.getContent();

                        // Checked after the body has arrived, so a cancel during the transfer
                        // skips the decode.
                        if (_cancelled) {
                            return null;
                        }

                        timer.restart();

                        Bitmap bitmap = BitmapUtils.createBitmap(is, maxWidth, isPNG);

                        if (bitmap != null) {
                            if (isGif) {  // treat GIF images as opaque
                                bitmap.setHasAlpha(false);
                            }
                            if (debug) {
                                timer.log("BitmapDownload.download createBitmap()");
                                totalTimer.log("BitmapDownload.download total");
                            }
                        }
                        return bitmap;

                    } finally {
                        EntityUtils.consume(bufEntity);
                    }
                }
            } else {
                return null;
            }
        } catch (java.io.IOException e) {
            // I/O errors return null without a log entry, unlike the other failures below.
            _request.abort();
            return null;
        } catch (IllegalStateException e) {
            _request.abort();
            log.warning(String.format("illegal state: %s: %s", uri, e));
            return null;
        } catch (Throwable e) {
            _request.abort();
            log.warning(String.format("error while retrieving bitmap from: %s: %s", uri, e));
            return null;
        } finally {
            // Cleared on every exit, so a later cancel() finds no request to abort.
            _request = null;
        }
    }
}
