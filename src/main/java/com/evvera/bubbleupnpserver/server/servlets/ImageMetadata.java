/*
 * Reads what the image servlet needs to know about a source before scaling it. fetchImageSource
 * issues a GET and records the URI, the Content-Length (or -1) and an ImageInfo parsed from the
 * body. readExifOrientation turns a JPEG stream's EXIF orientation tag into the list of imgscalr
 * operations that make the stored pixels upright. Both close or release what they open, and any
 * EXIF read failure yields null rather than an exception.
 */
package com.evvera.bubbleupnpserver.server.servlets;

import com.evvera.common.utils.HttpUtils;
import com.evvera.common.utils.ImageInfo;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import com.drew.imaging.jpeg.JpegMetadataReader;
import com.drew.imaging.jpeg.JpegProcessingException;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.MetadataException;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.drew.metadata.exif.ExifSubIFDDirectory;

import org.imgscalr.Scalr;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

public class ImageMetadata {
    private static final Logger logger = Logger.getLogger(ImageMetadata.class.getName());

    /**
     * Plain holder filled by fetchImageSource and read field by field by the servlet.
     */
    static class ImageSource
    {
        public URI uri;
        public long contentLength; // can be -1
        public ImageInfo imageInfo;
    }

    /**
     * Returns null when there is nothing to apply: no orientation tag, value 1 or a value outside
     * 2..8, a size conflict, or any read error. The stream is always closed here, so callers must
     * not reuse it.
     */
    public static List<Scalr.Rotation> readExifOrientation(InputStream is, int width, int height) {
        try {
            Metadata metadata = JpegMetadataReader.readMetadata(is);

            Directory d = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
            if (d != null && d.containsTag(ExifIFD0Directory.TAG_ORIENTATION)) {
                int orientation = d.getInt(ExifIFD0Directory.TAG_ORIENTATION);

                List<Scalr.Rotation> orientations = null;

                // Values 2 to 8 map to a flip, a turn, or a turn followed by a horizontal flip,
                // and the list order is the order in which they are applied.
                switch (orientation) {
                    default:
                        break;

                    case 2:
                        // Flip X
                        orientations = Collections.singletonList(Scalr.Rotation.FLIP_HORZ);
                        break;
                    case 3:
                        // PI rotation
                        orientations = Collections.singletonList(Scalr.Rotation.CW_180);
                        break;

                    case 4:
                        // Flip Y
                        orientations = Collections.singletonList(Scalr.Rotation.FLIP_VERT);
                        break;

                    case 5:
                        // - PI/2 and Flip X
                        orientations = Arrays.asList(Scalr.Rotation.CW_90, Scalr.Rotation.FLIP_HORZ);
                        break;

                    case 6:
                        // -PI/2 and -width
                        orientations = Collections.singletonList(Scalr.Rotation.CW_90);
                        break;

                    case 7:
                        // PI / 2 and Flip
                        orientations = Arrays.asList(Scalr.Rotation.CW_270, Scalr.Rotation.FLIP_HORZ);
                        break;

                    case 8:
                        // PI / 2
                        orientations = Collections.singletonList(Scalr.Rotation.CW_270);
                        break;
                }

                if (orientations != null) {

                    // If the EXIF size tags disagree with the decoded size, for example a
                    // 4000x3000 decode against EXIF 3000x4000, the orientation is dropped. Missing
                    // size tags, or a MetadataException while reading them, keep the orientation.
                    Directory ed = metadata.getFirstDirectoryOfType(ExifSubIFDDirectory.class);
                    if (ed != null) {
                        try {
                            if (ed.containsTag(ExifSubIFDDirectory.TAG_EXIF_IMAGE_WIDTH) && ed.containsTag(ExifSubIFDDirectory.TAG_EXIF_IMAGE_HEIGHT)) {
                                int exifWidth = ed.getInt(ExifSubIFDDirectory.TAG_EXIF_IMAGE_WIDTH);
                                int exifHeight = ed.getInt(ExifSubIFDDirectory.TAG_EXIF_IMAGE_HEIGHT);

                                if (exifWidth != width || exifHeight != height) {
                                    logger.warning(String.format("image has conflicting size, ignoring exif orientation (jpeg: %dx%d, exif: %dx%d)", width, height, exifWidth, exifHeight));
                                    return null;
                                }
                            }

                        } catch (MetadataException e) {
                        }
                    }
                }

                return orientations;

            }

        } catch (JpegProcessingException e) {
            // The "not a jpeg file" failure returns null without a log entry; other JPEG errors
            // are logged.
            if (!"not a jpeg file".equals(e.getMessage())) {
                logger.warning("error reading JPEG metadata: " + e);
            }
        } catch (IOException | MetadataException e) {
            logger.warning("cannot get EXIF tag: " + e);

        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }

        }

        return null;
    }

    // fetches the source image to get its info and content length
    public static ImageSource fetchImageSource(HttpClient httpClient, URI uri) throws IOException {


        // build request before try/finally block, to avoid finally if exception occurs
        HttpGet request = new HttpGet(uri);
        HttpResponse response = null;

        try {
            response = httpClient.execute(request);

            int status = response.getStatusLine().getStatusCode();
            if (status != HttpStatus.SC_OK) {
                // A non-200 status or a missing body becomes an IOException for the caller.
                throw new IOException(String.format("got response error code: %d", status));
            }
            if (response.getEntity() == null) {
                throw new IOException("response entity has no body");
            }

            // Parsed as int. A missing header, a non-numeric value, or one above Integer.MAX_VALUE
            // leaves -1, which makes writeCachedImage skip its size comparison.
            int contentLength = -1;

            Header contentLengthHeader = response.getFirstHeader("Content-Length");
            if (contentLengthHeader != null && contentLengthHeader.getValue() != null) {
                try {
                    contentLength = Integer.parseInt(contentLengthHeader.getValue());
                } catch (NumberFormatException e) {
                    logger.warning("invalid Content-Length: " + contentLengthHeader.getValue());
                }
            }

            ImageSource imageSource = new ImageSource();

            imageSource.uri = uri;
            imageSource.contentLength = contentLength;
            // ImageInfo reads the body stream here, before the finally block releases the
            // connection, so it must take everything it needs within its constructor.
            imageSource.imageInfo = new ImageInfo(response.getEntity().getContent());

            return imageSource;

        } finally {
            HttpUtils.releaseConnection(request, response);
        }
    }
}
