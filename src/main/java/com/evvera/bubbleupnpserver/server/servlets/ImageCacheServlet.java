/*
 * Serves resized copies of remote images and caches each result as a file. doGet decodes the path
 * into a source URL, fetches the source's size and type, and hashes the request and source data
 * into a cache name. If no such file exists, it generates one under a single static lock and then
 * forwards to /cache/<name>. Generation uses Android bitmaps on Android and ImageIO with imgscalr
 * elsewhere. JPEG sources get an EXIF rotation step, and a subsampled retry runs when scaling runs
 * out of memory. One static HTTP client, created in init, is shared by every request.
 */
package com.evvera.bubbleupnpserver.server.servlets;

import android.graphics.Bitmap;

import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import com.evvera.android.utils.BitmapDownload;
import com.evvera.android.utils.BitmapUtils;
import com.evvera.bubbleupnpserver.server.Main;
import com.evvera.bubbleupnpserver.server.servlets.ImageMetadata.ImageSource;
import com.evvera.common.utils.HttpUtils;
import com.evvera.common.utils.ImageInfo;
import com.evvera.common.utils.NetUtils;
import com.evvera.common.utils.Platform;
import com.evvera.common.utils.Stopwatch;
import com.evvera.common.utils.UpnpContext;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpConnectionParams;
import com.evvera.upnp.servlets.JettyUtils;

import org.apache.commons.io.FileUtils;
import org.imgscalr.Scalr;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import javax.imageio.IIOException;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ImageCacheServlet extends HttpServlet {
    private static final Logger logger = Logger.getLogger(ImageCacheServlet.class.getName());
    /**
     * Static and replaced on each init call; the thread-safe connection manager lets concurrent
     * requests share it.
     */
    static DefaultHttpClient httpClient;
    private UpnpContext streamResolver;
    private File cacheDir;
    /**
     * Set once by the static block when the class loads and read through isSupported.
     */
    public static boolean supported = false;

    public static boolean isSupported() {
        return supported;
    }


    static {
        // On Android, transcoding always counts as available. Elsewhere both the ImageIO class and
        // the JPEG reader class must load, and any Throwable, including a missing-class error,
        // leaves supported false.
        if (NetUtils.isAndroid) {
            supported = true;
        } else {
            try {
                Class.forName("javax.imageio.ImageIO");
                Class.forName("com.sun.imageio.plugins.jpeg.JPEGImageReader");

                supported = true;

            } catch (Throwable e) {
                logger.warning("Image transcoding not supported: " + e);
            }
        }
    }

    @Override
    public void init(ServletConfig pConfig) {
        BasicHttpParams params = new BasicHttpParams();
        // Connect timeout is 5 s and socket read timeout is 20 s. Because source fetches run while
        // generateLock is held, these bound how long one stalled source can block every other
        // generation.
        HttpConnectionParams.setConnectionTimeout(params, 5000);
        HttpConnectionParams.setSoTimeout(params, 20000);

        ThreadSafeClientConnManager connectionManager = new ThreadSafeClientConnManager();

        httpClient = new DefaultHttpClient(connectionManager, params);

        // ImageIO writes its stream cache files to cacheDir, which the constructor must set before
        // the container calls init.
        if (!NetUtils.isAndroid) {
            // set dir for temp cache file for ImageIO
            ImageIO.setCacheDirectory(cacheDir);

            // Removes files ending in .tmp that an earlier run left in cacheDir; only that name
            // pattern is matched.
            deleteStaleTempFiles();
        }
    }

    private void deleteStaleTempFiles() {
        File[] files = cacheDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".tmp");
            }
        });

        for (File file : files) {
            // A file that cannot be deleted is only logged, and startup continues.
            if (file.delete() == false) {
                logger.info("cannot delete stale temp file: " + file.getAbsolutePath());
            }
        }
    }

    @Override
    public void destroy() {
        // Closes the pooled connections; the shared client cannot be used for requests after this.
        httpClient.getConnectionManager().shutdown();
    }

    public ImageCacheServlet(UpnpContext streamResolver, File cacheDir) {
        super();
        this.streamResolver = streamResolver;
        this.cacheDir = cacheDir;
    }

    /**
     * One lock shared by all instances and all images, so at most one image is generated at a
     * time, which also limits how many decoded images sit in memory at once.
     */
    private static Integer generateLock = new Integer(0);

    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        URI sourceUri = null;

        try {
            // A null URI means an error response has already been sent.
            sourceUri = getSourceUri(req, resp);

            if (sourceUri == null) {
                return;
            }

            // This fetch reads the source's dimensions, MIME type and Content-Length. The pixels
            // are downloaded again later only if a cache file must be generated.
            ImageSource imageSource = ImageMetadata.fetchImageSource(httpClient, sourceUri);

            // Zero or negative dimensions are rejected here, before they can be used as divisors
            // in the scale calculations.
            if (imageSource.imageInfo.getHeight() <= 0 || imageSource.imageInfo.getWidth() <= 0) {
                JettyUtils.sendInternalError(resp, "innvalid source image width or height");
                return;
            }

            String cacheKey = buildCacheKey(req, resp, imageSource);
            if (cacheKey == null) {
                return;
            }

            // The extension follows the source type: JPEG sources are cached as .jpg and every
            // other type as .png, matching the writer format that transcodeWithImageIO picks.
            File cacheFile = new File(cacheDir, String.format("%s.%s", cacheKey, imageSource.imageInfo.isJpeg() ? "jpg" : "png"));

            if (cacheFile.exists()) {
                // already cached
            } else {
                // The existence check is repeated inside the lock because another request for the
                // same key may have created the file while this one waited.
                synchronized (generateLock) {
                    if (!cacheFile.exists()) {
                        // Written under another name and given the cache name once whole, so the
                        // unlocked check above never finds a partly written or failed image.
                        File tmpFile = new File(cacheDir, "tmp-" + cacheFile.getName());
                        try {
                            // The first attempt decodes the full image and resizes it with
                            // imgscalr.
                            writeCachedImage(req, resp, imageSource, tmpFile, true);
                        }
                        catch (OutOfMemoryError e) {
                            logger.warning("OOM generating scaled image...retrying with alternate method");
                            // The retry uses subsampled decoding, which produces a smaller image
                            // directly and also skips the EXIF rotation.
                            System.gc();

                            writeCachedImage(req, resp, imageSource, tmpFile, false);
                        }
                        tmpFile.renameTo(cacheFile);
                    }
                }

                if (resp.isCommitted()) {
                    // writeCachedImage sent an error
                    return;
                }
            }

            // The response body comes from whatever is mapped at /cache/ in this context, which
            // has to serve files from cacheDir by their name.
            RequestDispatcher dispatcher = req.getRequestDispatcher(String.format("/cache/%s", cacheFile.getName()));

            if (dispatcher == null) {
                JettyUtils.sendInternalError(resp, "Cannot get cache request dispatcher");
                return;
            }

            dispatcher.forward(req, resp);

        } catch (IOException e) {
            // EofException, which Jetty raises when the client goes away mid-response, is not
            // logged; every IOException is still rethrown to the container.
            if (!(e instanceof org.eclipse.jetty.io.EofException)) {
                logger.warning(String.format("I/O error serving transcoded image: %s: %s", sourceUri, e));
            }

            throw e;
        }
    }

    /**
     * Expects path info with exactly one segment: "/abc" splits into ["", "abc"] and passes, while
     * "/a/b" gives three tokens and is rejected. On every failure it sends an error and returns
     * null.
     */
    private URI getSourceUri(HttpServletRequest req, HttpServletResponse resp) {
        // path info has the form /<encoded stream path>
        String[] toks = req.getPathInfo().split("/");

        if (toks.length != 2) {
            JettyUtils.sendInternalError(resp, "Invalid number of tokens in path info");
            return null;
        }

        String key = toks[1];

        // A null entry, or one without a URL, means the key could not be resolved to a source
        // stream.
        UpnpContext.ResolvedStream entry = streamResolver.decode(key, false);

        if (entry == null || entry.getUrl() == null) {
            JettyUtils.sendInternalError(resp, "error decoding proxy stream path request: " + key);
            return null;
        }


        try {
            return new URI(entry.getUrl());
        } catch (URISyntaxException e) {
            JettyUtils.sendInternalError(resp, "cannot create URI: " + e);
            return null;
        }
    }

    /**
     * Fills outputFile with either a scaled image or, when scaling would not help, the unmodified
     * source. Parameter w takes precedence. h is used only when w is absent and is converted to a
     * width that keeps the aspect ratio: a 4000x3000 source with h=300 gives ceil(4000*300/3000) =
     * 400. scaledHeight stays 0 when w is given, and transcodeWithImageIO reads 0 as no height
     * requested. Errors are sent on resp, and the method returns without writing.
     */
    private void writeCachedImage(HttpServletRequest req, HttpServletResponse resp, ImageSource imageSource, File outputFile, boolean useHighQuality) throws IOException {
        Stopwatch timer = new Stopwatch();

        int scaledWidth, scaledHeight = 0;

        String scaledWidthString = req.getParameter("w");
        if (scaledWidthString == null) {
            String scaledHeightString = req.getParameter("h");

            if (scaledHeightString == null) {
                JettyUtils.sendInternalError(resp, "missing w or h parameter in request");
                return;
            }

            scaledHeight = Integer.parseInt(scaledHeightString);

            scaledWidth = (int) Math.ceil((double) imageSource.imageInfo.getWidth() * scaledHeight / imageSource.imageInfo.getHeight());
        } else {
            scaledWidth = Integer.parseInt(scaledWidthString);
        }

        // This also catches h <= 0, since that yields a width of 0 or less.
        if (scaledWidth <= 0) {
            JettyUtils.sendInternalError(resp, "invalid w or h parameter in request");
            return;
        }

        // Images are never enlarged. A source narrower than requested, for example 200 wide with
        // w=300, is saved exactly as downloaded.
        if (imageSource.imageInfo.getWidth() < scaledWidth) {
            logger.warning(String.format("saved original image with width smaller than requested (%d < %d)", imageSource.imageInfo.getWidth(), scaledWidth));

            HttpUtils.downloadFile(httpClient, outputFile, imageSource.uri);
            return;
        }

        String qualityPercentString = req.getParameter("q");

        // q defaults to 90 when absent and must lie in 0..100 inclusive.
        int qualityPercent = qualityPercentString == null ? 90 : Integer.parseInt(qualityPercentString);

        if (qualityPercent < 0 || qualityPercent > 100) {
            JettyUtils.sendInternalError(resp, "invalid q parameter in request");
            return;
        }

        ImageInfo saveSize;
        // The Android path ignores scaledHeight and useHighQuality, so it applies no EXIF rotation
        // and has no OOM fallback variant.
        if (NetUtils.isAndroid) {
            saveSize = transcodeWithAndroid(req, resp, imageSource, outputFile, scaledWidth, qualityPercent);

        } else {
            saveSize = transcodeWithImageIO(req, resp, imageSource, outputFile, scaledHeight, scaledWidth, qualityPercent, useHighQuality);
        }

        if (saveSize == null) {
            // error was sent
            return;
        }

        // A scaled file bigger than the source is replaced by the source itself. The check is
        // skipped when the source length is unknown (-1).
        if (imageSource.contentLength != -1 && imageSource.contentLength < outputFile.length()) {
            logger.warning(String.format("saved original image file with size smaller than resized (%d < %d)", imageSource.contentLength, outputFile.length()));

            FileUtils.deleteQuietly(outputFile);

            HttpUtils.downloadFile(httpClient, outputFile, imageSource.uri);
            return;
        }

        timer.log(String.format("saved image file, %dx%d, req w: %d, q:%d, %d bytes", saveSize.getWidth(), saveSize.getHeight(), scaledWidth, qualityPercent, outputFile.length()));
    }

    /**
     * Returns the saved dimensions, or null after sending an error. Only in high-quality mode and
     * only for JPEG sources, the source is downloaded once to read its EXIF orientation.
     * readScaledImage then downloads it again for the pixels. The image is scaled, rotated as EXIF
     * says, and written as JPEG with quality q/100 or as PNG with default settings.
     */
    private ImageInfo transcodeWithImageIO(HttpServletRequest req, HttpServletResponse resp, ImageSource imageSource, File outputFile, int scaledHeight, int scaledWidth, int qualityPercent, boolean useHighQuality) throws IOException {
        List<Scalr.Rotation> orientations = null;
        boolean isJpeg = imageSource.imageInfo.isJpeg();

        if (useHighQuality && isJpeg) {
            HttpGet request = new HttpGet(imageSource.uri);

            HttpResponse response = null;
            InputStream is = null;
            try {
                response = httpClient.execute(request);

                int status = response.getStatusLine().getStatusCode();
                if (status != HttpStatus.SC_OK) {
                    throw new IOException(String.format("got response error code: %d", status));
                }

                if (response.getEntity() == null) {
                    throw new IOException("response entity has no body");
                }

                is = new BufferedHttpEntity(response.getEntity()).getContent();

                // BufferedHttpEntity holds the whole body in memory, giving the metadata reader a
                // repeatable stream. readExifOrientation closes that stream itself, so is is
                // cleared afterwards.
                orientations = ImageMetadata.readExifOrientation(is, imageSource.imageInfo.getWidth(), imageSource.imageInfo.getHeight());
                is = null;

                // Example: a stored 4000x3000 image with orientation 6 displays as 3000x4000. With
                // h=300, writeCachedImage computed width 400, but scaling the stored image to
                // width 300 (300x225) and rotating gives 225x300, which matches the requested
                // height. With w given, scaledHeight is 0 and the width is kept.
                if (orientations != null &&
                        (orientations.contains(Scalr.Rotation.CW_90) || orientations.contains(Scalr.Rotation.CW_270))) {

                    if (scaledHeight > 0) {
                        scaledWidth = scaledHeight; // turned a quarter, the stored width becomes the height asked for
                    }
                }

            } finally {
                // The connection is released whether the EXIF read succeeds or throws.
                HttpUtils.releaseConnection(request, response);
            }
        }

        BufferedImage scaledImage = readScaledImage(resp, imageSource, scaledWidth, useHighQuality);
        if (scaledImage == null) {
            return null; // error was sent
        }

        if (orientations != null) {
            // Rotations apply in list order; for orientation 5 that is a 90° clockwise turn
            // followed by a horizontal flip.
            for (Scalr.Rotation o: orientations) {
                scaledImage = Scalr.rotate(scaledImage, o);
            }
        }


        Iterator<ImageWriter> iter = ImageIO.getImageWritersByFormatName(isJpeg ? "jpg" : "png");

        if (iter == null || iter.hasNext() == false) {
            JettyUtils.sendInternalError(resp, "no image writer found - image transcoding disabled");
            return null;
        }

        ImageWriter writer = iter.next();

        ImageWriteParam iwParam = null;

        ImageOutputStream ios = null;
        FileOutputStream fos = null;

        IIOImage outputImage = new IIOImage(scaledImage, null, null);

        try {
            fos = new FileOutputStream(outputFile);
            ios = ImageIO.createImageOutputStream(fos);
            writer.setOutput(ios);

            if (isJpeg) {
                // setCompressionQuality only takes effect in explicit compression mode. For
                // example, q=90 becomes 0.9.
                iwParam = new JPEGImageWriteParam(null);
                iwParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                iwParam.setCompressionQuality((float) qualityPercent / 100.0f);
            }

            // For PNG, iwParam is still null, so the writer uses its defaults.
            writer.write(null, outputImage, iwParam);
        } finally {
            iwParam = null;
            outputImage = null;
            // Cleanup runs whether or not writing throws. Close failures are swallowed so they
            // cannot replace the original exception.
            writer.abort();

            if (ios != null) {
                try {
                    ios.close();
                } catch (IOException ignored) {
                }
            }

            // closing ios leaves the stream it writes to open
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ignored) {
                }
            }

            writer.dispose(); // dispose after closing ios
        }

        // Reports the dimensions after rotation, which for a quarter turn are swapped relative to
        // the scaled stored image.
        return new ImageInfo(null, scaledImage.getWidth(), scaledImage.getHeight());
    }

    /**
     * A null bitmap from download or false from saveBitmap each send an error and return null,
     * which writeCachedImage treats as an error already sent.
     */
    private ImageInfo transcodeWithAndroid(HttpServletRequest req, HttpServletResponse resp, ImageSource imageSource, File outputFile, int scaledWidth, int qualityPercent) {
        BitmapDownload bitmapDownload = new BitmapDownload(Main.getAndroidContext(), httpClient);

        Bitmap scaledBitmap = bitmapDownload.download(imageSource.uri, scaledWidth);
        if (scaledBitmap == null) {
            JettyUtils.sendInternalError(resp, "cannot download image");
            return null;
        }

        if (BitmapUtils.saveBitmap(scaledBitmap, outputFile, qualityPercent) == false) {
            JettyUtils.sendInternalError(resp, "cannot save image");
            return null;
        }

        return new ImageInfo(null, scaledBitmap.getWidth(), scaledBitmap.getHeight());
    }

    /**
     * Decodes the source with the first ImageIO reader registered for its MIME type, streaming the
     * body from a new GET. High-quality mode decodes the full image and resizes it with imgscalr
     * to the exact width and a height that keeps the aspect ratio. Otherwise it decodes with
     * subsampling, so the full-size image is never held. Returns null after sending an error.
     */
    private BufferedImage readScaledImage(HttpServletResponse resp, ImageSource imageSource, int scaledWidth, boolean useHighQuality) throws IOException {
        String mimeType = imageSource.imageInfo.getMimeType();
        Iterator<ImageReader> iter = ImageIO.getImageReadersByMIMEType(mimeType);

        if (iter == null || iter.hasNext() == false) {
            JettyUtils.sendInternalError(resp, "cannot find image reader for " + mimeType);
            return null;
        }

        ImageReader reader = iter.next();

        // build request before try/finally block, to avoid finally if exception occurs
        HttpGet request = new HttpGet(imageSource.uri);
        HttpResponse response = null;
        ImageInputStream is = null;


        try {
            response = httpClient.execute(request);

            int status = response.getStatusLine().getStatusCode();
            if (status != HttpStatus.SC_OK) {
                // A non-200 status or a missing body throws an IOException, which propagates to
                // doGet, where it is logged.
                throw new IOException(String.format("got response error code: %d", status));
            }

            if (response.getEntity() == null) {
                throw new IOException("response entity has no body");
            }
            is = ImageIO.createImageInputStream(response.getEntity().getContent());

            if (is == null) {
                JettyUtils.sendInternalError(resp, "failed to created image input stream");
                return null;
            }

            reader.setInput(is);

            if (useHighQuality) {
                BufferedImage bufferedImage = reader.read(0);
                // For example, 4000x3000 at width 300 gives height ceil(3000*300/4000) = 225, and
                // FIT_EXACT then produces exactly 300x225.
                int scaledHeight = (int) Math.ceil((double) imageSource.imageInfo.getHeight() * scaledWidth / imageSource.imageInfo.getWidth());

                // Platform.highQualityImageScaling picks between imgscalr's slowest, best method
                // and its fastest one.
                return Scalr.resize(bufferedImage,
                        Platform.highQualityImageScaling ?
                                Scalr.Method.ULTRA_QUALITY :
                                Scalr.Method.SPEED,
                        Scalr.Mode.FIT_EXACT,
                        scaledWidth,
                        scaledHeight);

            } else {
                ImageReadParam param = reader.getDefaultReadParam();

                // Integer division rounds the step down, so the result is at least scaledWidth
                // wide. A 4000-wide source at w=300 uses step 13 and decodes 308 pixels across,
                // and the step never drops below 1.
                int subSampling = Math.max(1, imageSource.imageInfo.getWidth() / scaledWidth);

                param.setSourceSubsampling(subSampling, subSampling, 0, 0);

                return reader.read(0, param);
            }
        } catch (IIOException e) {
            JettyUtils.sendInternalError(resp, "cannot decode image" + e);
            return null;

        } catch (IllegalArgumentException e) {
            JettyUtils.sendInternalError(resp, "failed to set image reader input: " + e);
            return null;

        } finally {

            // Release, abort, close and dispose run on every path, including the early returns
            // above.
            HttpUtils.releaseConnection(request, response);

            reader.abort();
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }
            reader.dispose();
        }
    }

    // builds a hashed cache file name from the request and the source image info
    private String buildCacheKey(HttpServletRequest req, HttpServletResponse resp, ImageSource imageSource) {
        // Example input before hashing: "<request URI>_w=300&q=80_123456_image/jpeg_4000_3000".
        // Because the source's length, type and dimensions are included, a changed source gets a
        // new cache name. The raw query string is used, so "w=300&q=80" and "q=80&w=300" produce
        // separate files.
        StringBuilder s = new StringBuilder(req.getRequestURI());

        s.append("_");

        if (req.getQueryString() != null) {
            s.append(req.getQueryString());
            s.append("_");
        }

        s.append(imageSource.contentLength);
        s.append("_");

        s.append(imageSource.imageInfo.getMimeType());
        s.append("_");

        s.append(imageSource.imageInfo.getWidth());
        s.append("_");

        s.append(imageSource.imageInfo.getHeight());

        return NetUtils.hash(s.toString());
    }
}
