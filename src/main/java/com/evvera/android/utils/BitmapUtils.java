/*
 * Decodes bitmaps from files, raw resources, content URIs and streams, saves them to files, and
 * limits their size to a maximum width. The sized decoders first read only the image bounds and
 * derive a power-of-two inSampleSize from them. They then decode again with that sample size and
 * with options from createBitmapOptions. If the decoded width still exceeds maxWidth, they rescale
 * the bitmap to exactly that width. limitInSampleSize applies a device-wide cap to every computed
 * sample size, and most decoders catch OutOfMemoryError and return null.
 */
package com.evvera.android.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.logging.Logger;

public class BitmapUtils {
    private final static Logger log = Logger.getLogger(BitmapUtils.class.getName());

    private static boolean debug = false;

    /**
     * Static and synchronized on the class, so this method and saveBitmap never run at the same
     * time. A name ending in .png, in any case, decodes to ARGB_8888 and anything else to the
     * smaller RGB_565. Returns null when decoding fails or runs out of memory.
     */
    public static synchronized Bitmap loadBitmap(File f) {
        Bitmap result = null;

        boolean isPNG = f.getName().toLowerCase(Locale.US).endsWith(".png");
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inPreferredConfig = isPNG? Bitmap.Config.ARGB_8888:Bitmap.Config.RGB_565;
        bitmapOptions.inDither = false;

        BufferedInputStream is;
        try {
            is = new BufferedInputStream(new FileInputStream(f), 8*1024);
        } catch (FileNotFoundException e) {
            // propagated to the caller without being declared
            throw sneakyThrow(e);
        }

        try {
            result = BitmapFactory.decodeStream(is, null, bitmapOptions);
        } catch(OutOfMemoryError e) {
            log.severe("bitmap OOM: " + f.getAbsolutePath());
            System.gc();

        } finally {
            try {
                is.close();
            } catch (IOException e) {
                log.warning("IOException closing " + f.getAbsolutePath());
            }
        }
        return result;
    }

    /**
     * Returns whether the whole bitmap reached the file. A path ending in lower-case ".jpg" is
     * written as JPEG at the given quality; every other path, including ".JPG", is written as PNG.
     * On any failure the partial file is deleted.
     */
    public static synchronized boolean saveBitmap(Bitmap bitmap, File file, int quality) {
        boolean saved = false;
        boolean isJPEG = file.getPath().endsWith(".jpg");

        BufferedOutputStream os;
        try {
            os = new BufferedOutputStream(new FileOutputStream(file), 8*1024);
        } catch (FileNotFoundException e) {
            log.warning("could not save " + file.getAbsolutePath() + ": file not found");
            return false;
        }

        Bitmap.CompressFormat format;
        if (isJPEG) {
            format = Bitmap.CompressFormat.JPEG;
        } else {
            format = Bitmap.CompressFormat.PNG;
            quality = 100; // quality is ignored
        }

        try {
            saved = bitmap.compress(format, quality, os);
            os.close();
        } catch (IOException e) {
            log.warning("IOException: " + e);
            saved = false; // the last bytes may not have reached the file
        }
        if (!saved) {
            try {
                file.delete();
            } catch (Throwable ignored) {
            }
        }
        return saved;
    }

    /**
     * Example: maxWidth 200 for a non-PNG image gives RGB_565 at 2 bytes per pixel, while maxWidth
     * 0 (no limit), maxWidth 400, or any PNG gives ARGB_8888 at 4 bytes per pixel. inSampleSize
     * starts at 1 for callers to raise.
     */
    public static BitmapFactory.Options createBitmapOptions(int maxWidth, boolean isPNG) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;

        options.inPreferredConfig = isPNG || maxWidth == 0 || (maxWidth > 300)
                ? Bitmap.Config.ARGB_8888
                : Bitmap.Config.RGB_565; // save space for small images

        options.inDither = false;
        return options;
    }

    /**
     * Decodes a raw resource at full size with dithering on, unlike the other decoders here; this
     * method does not catch OutOfMemoryError.
     */
    public static Bitmap loadRawBitmap(final Context context, int res) {
        return loadRawBitmap(context, res, Bitmap.Config.RGB_565);
    }
    public static Bitmap loadRawBitmap(final Context context, int res, Bitmap.Config inPreferredConfig) {
        Resources resources = context.getResources();
        InputStream is = resources.openRawResource(res);

        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        decodeOptions.inSampleSize = 1;
        decodeOptions.inPreferredConfig = inPreferredConfig;
        decodeOptions.inDither = true;
        try {
            return BitmapFactory.decodeStream(is, null, decodeOptions);
        } finally {
            try {
                is.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * The bounds pass consumes is, so the caller must open a new stream for the real decode.
     * Returns 1 when maxWidth is 0 or less, when the bounds cannot be read, or when the image
     * already fits. Unlike the other sample-size calculations here, this one measures the larger
     * side and rounds to the nearest power of two.
     */
    public static int getInSampleSize(InputStream is, int maxWidth) {
        BitmapFactory.Options decodeOptions = createBitmapOptions(maxWidth,false);

        if (maxWidth > 0) {
            decodeOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(is, null, decodeOptions);

            if (decodeOptions.outHeight > 0 && decodeOptions.outWidth > 0 && (decodeOptions.outHeight > maxWidth || decodeOptions.outWidth > maxWidth)) {

                // reminder: inSampleSize must be power of two
                double inSampleSize = Math.pow(2, (int) Math.round(Math.log((double) maxWidth/ Math.max(decodeOptions.outHeight, decodeOptions.outWidth)) / Math.log(0.5)));

                // Example: maxWidth 800 on a 3000x2000 image gives log(800/3000)/log(0.5) ≈ 1.91,
                // which rounds to 2, so the sample is 2^2 = 4 and the decode is 750x500. Rounding
                // can land below maxWidth, whereas the floor used elsewhere would give a sample of
                // 2.
                return limitInSampleSize((int)inSampleSize);
            }
        }
        return 1;
    }

    // on API 19 with release 4.4.3 or later, inSampleSize is capped at 2
    private static boolean limitInSampleSize = Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT && Build.VERSION.RELEASE.compareTo("4.4.3") >= 0;

    /**
     * Leaves sizes unchanged unless the flag is set; when it is, sizes are capped at 2, so 8
     * becomes 2 and 1 stays 1.
     */
    private static int limitInSampleSize(int sampleSize) {
        if (!limitInSampleSize)
            return sampleSize;

        return sampleSize > 2 ? 2 : sampleSize;
    }

    /**
     * Opens the file twice: the first stream is spent on the bounds pass in getInSampleSize and
     * the second is decoded. The result is not rescaled afterwards, so its width can end up below
     * maxWidth, or above it when the sample cap applies. Throws FileNotFoundException if either
     * open fails.
     */
    public static Bitmap createBitmap(String imagePath, int maxWidth) throws FileNotFoundException {
        FileInputStream is1 = new FileInputStream(imagePath);
        int inSampleSize = getInSampleSize(is1, maxWidth);
        try {
            is1.close();
        } catch (Exception e) {
            log.warning("cannot close input stream: " + imagePath);
        }

        FileInputStream is2 = new FileInputStream(imagePath);
        Bitmap bitmap = createScaledBitmap(is2, inSampleSize, maxWidth, imagePath.toLowerCase(Locale.US).endsWith(".png"));
        try {
            is2.close();
        } catch (Exception e) {
            log.warning("cannot close input stream: " + imagePath);
        }
        return bitmap;
    }

    /**
     * Returns the input unchanged for a null matrix. Otherwise it recycles the input once a
     * distinct bitmap has been created, so callers must stop using the input. On
     * IllegalArgumentException it returns null and leaves the input intact.
     */
    public static Bitmap transformBitmap(Bitmap bitmap, Matrix matrix) {
        if (matrix == null) {
            return bitmap;
        }

        Bitmap transformed = null;
        try {
            transformed = Bitmap.createBitmap(bitmap, 0, 0,  bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            if (transformed != bitmap) {
                bitmap.recycle();
            }
        } catch (IllegalArgumentException e) {
            log.warning("cannot transform bitmap: " + e);
        }
        return transformed;
    }

    /**
     * Decodes with a sample size the caller has already fixed; returns null on decode failure or
     * out of memory.
     */
    public static Bitmap createScaledBitmap(InputStream is, int inSampleSize, int maxWidth, boolean isPNG) {
        BitmapFactory.Options decodeOptions = createBitmapOptions(maxWidth, isPNG);
        decodeOptions.inSampleSize = inSampleSize;

        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeStream(is, null, decodeOptions);
        } catch(OutOfMemoryError e) {
            log.severe("bitmap OOM");
        }
        return bitmap;
    }

    /**
     * Uses the same two-pass scheme as createBitmap(InputStream, ...), but reopens the content URI
     * for each pass instead of resetting a stream. Returns null if the URI cannot be opened or its
     * bounds cannot be read.
     */
    public static Bitmap createBitmap(Context context, Uri uri, int maxWidth, boolean isPNG) {
        BitmapFactory.Options sizeOptions = new BitmapFactory.Options();
        BitmapFactory.Options decodeOptions = createBitmapOptions(maxWidth, isPNG);
        InputStream is = null;

        if (maxWidth > 0) {
            sizeOptions.inJustDecodeBounds = true;

            try {
                is = context.getContentResolver().openInputStream(uri);
            } catch (FileNotFoundException e) {
                log.warning("failed to open: " + uri);
                return null;
            }

            BitmapFactory.decodeStream(is, null, sizeOptions);

            try {
                is.close();
            } catch (IOException ignored) {
            }

            if (sizeOptions.outHeight <= 0 || sizeOptions.outWidth <= 0) {
                log.warning("could not compute bitmap size");
                return null;
            }

            // Only the width decides whether to sample, so an image no wider than maxWidth is
            // decoded at full size whatever its height.
            if (sizeOptions.outWidth > maxWidth) {

                // reminder: inSampleSize must be power of two
                double inSampleSize = Math.pow(2, Math.floor(Math.log((double) maxWidth / sizeOptions.outWidth) / Math.log(0.5)));

                decodeOptions.inSampleSize = (int) inSampleSize;
                if (sizeOptions.outHeight / decodeOptions.inSampleSize > 2048 || sizeOptions.outWidth / decodeOptions.inSampleSize > 2048) { // limit to 2048x2048
                    decodeOptions.inSampleSize *= 2;
                }

                decodeOptions.inSampleSize = limitInSampleSize(decodeOptions.inSampleSize);
            }
        }

        try {
            try {
                is = context.getContentResolver().openInputStream(uri);
            } catch (FileNotFoundException e) {
                log.warning("failed to open: " + uri);
                return null;
            }

            Bitmap bitmap = BitmapFactory.decodeStream(is, null, decodeOptions);
            try {
                is.close();
            } catch (IOException ignored) {
            }

            // After a sampled decode, decodeOptions.outWidth holds the decoded width. If that
            // still exceeds maxWidth, the bitmap is scaled to exactly maxWidth with the height
            // rounded up, and the sampled bitmap is recycled.
            if (bitmap != null && maxWidth > 0 && decodeOptions.outWidth > maxWidth) {
                int newWidth = maxWidth;
                int newHeight = (int) Math.ceil(decodeOptions.outHeight * ((double) maxWidth / decodeOptions.outWidth));
                if (debug) {
                    log.warning("rescaling bitmap to " + newWidth + "x" + newHeight);
                }
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);

                if (bitmap != scaledBitmap) {
                    bitmap.recycle();
                    bitmap = scaledBitmap;
                }
            }

            if (bitmap != null && maxWidth > 0) {
                if (debug) {
                    log.info(String.format("bitmap %dx%d => %dx%d, inSampleSize=%d maxWidth=%d", sizeOptions.outWidth, sizeOptions.outHeight, bitmap.getWidth(), bitmap.getHeight(), decodeOptions.inSampleSize, maxWidth));
                }
            }
            return bitmap;

        } catch(OutOfMemoryError e) {
            // On this path the stream may still be open, so it is closed before returning null.
            System.gc();
            log.severe("bitmap OOM");
            try {
                if (is != null)
                    is.close();
            } catch (IOException ignored) {
            }
            return null;
        }
    }

    /**
     * Precondition: is must support reset() back to its start, because the bounds pass consumes
     * it; a failed reset is only logged. With maxWidth 0 or less there is no bounds pass and the
     * image decodes at full size.
     */
    public static Bitmap createBitmap(InputStream is, int maxWidth, boolean isPNG) {
        BitmapFactory.Options sizeOptions = new BitmapFactory.Options();
        BitmapFactory.Options decodeOptions = createBitmapOptions(maxWidth, isPNG);

        if (maxWidth > 0) {
            sizeOptions.inJustDecodeBounds = true;

            BitmapFactory.decodeStream(is, null, sizeOptions);

            if (sizeOptions.outHeight <= 0 || sizeOptions.outWidth <= 0) {
                log.warning("could not compute bitmap size");
                return null;
            }

            if (sizeOptions.outWidth > maxWidth) {

                // reminder: inSampleSize must be power of two
                double inSampleSize = Math.pow(2, Math.floor(Math.log((double) maxWidth / sizeOptions.outWidth) / Math.log(0.5)));

                // Example: a 3000x2000 image with maxWidth 800 gives log(800/3000)/log(0.5) ≈
                // 1.91, floored to 1, so the sample is 2 and the decode is 1500x1000. That is then
                // rescaled to 800x534, the ceiling of 1000*800/1500 = 533.33.
                decodeOptions.inSampleSize = (int) inSampleSize;
                // Doubles at most once: a 1000x10000 image with maxWidth 600 gets a sample of 1
                // from the width, then 2 because its height exceeds 2048, and it decodes at
                // 500x5000.
                if (sizeOptions.outHeight / decodeOptions.inSampleSize > 2048 || sizeOptions.outWidth / decodeOptions.inSampleSize > 2048) { // limit to 2048x2048
                    decodeOptions.inSampleSize *= 2;
                }

                decodeOptions.inSampleSize = limitInSampleSize(decodeOptions.inSampleSize);
            }
        }

        try {
            is.reset();
        } catch (IOException e) {
            log.warning(e.toString());
        }

        try {
            Bitmap bitmap = BitmapFactory.decodeStream(is, null, decodeOptions);

            if (bitmap != null && maxWidth > 0 && decodeOptions.outWidth > maxWidth) {
                int newWidth = maxWidth;
                int newHeight = (int) Math.ceil(decodeOptions.outHeight * ((double) maxWidth / decodeOptions.outWidth));
                if (debug) {
                    log.warning(String.format("rescaling bitmap to %dx%d", newWidth, newHeight));
                }
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);

                if (bitmap != scaledBitmap) {
                    bitmap.recycle();
                    bitmap = scaledBitmap;
                }
            }

            if (bitmap != null && maxWidth > 0) {
                if (debug) {
                    log.info(String.format("bitmap %dx%d => %dx%d, inSampleSize=%d maxWidth=%d hasAlpha: %s (%s)", sizeOptions.outWidth, sizeOptions.outHeight, bitmap.getWidth(), bitmap.getHeight(), decodeOptions.inSampleSize, maxWidth, bitmap.hasAlpha(), isPNG));
                }
            }
            return bitmap;

        } catch(OutOfMemoryError e) {
            System.gc();
            log.severe("bitmap OOM");
            return null;
        }
    }

    /**
     * Second pass for BitmapDownload.downloadBig. options already holds outWidth and outHeight
     * from a bounds-only decode of another stream, so is is decoded once, from its current
     * position, without a reset. Returns null if those bounds are missing or the decode fails.
     */
    public static Bitmap createBitmapWithInSampleSize(InputStream is, BitmapFactory.Options options, int maxWidth, boolean isPNG) {
        BitmapFactory.Options decodeOptions = createBitmapOptions(maxWidth, isPNG);
        decodeOptions.inTempStorage = new byte[128*1024];

        if (options.outHeight <= 0 || options.outWidth <= 0) {
            log.warning("could not compute bitmap size");
            return null;
        }

        // This check carries its own maxWidth > 0 test, because no earlier guard restricts this
        // method to positive widths.
        if (maxWidth > 0 && options.outWidth > maxWidth) {

            // reminder: inSampleSize must be power of two
            double inSampleSize = Math.pow(2, Math.floor(Math.log((double) maxWidth/options.outWidth) / Math.log(0.5)));

            decodeOptions.inSampleSize = (int) inSampleSize;
            if (options.outHeight/decodeOptions.inSampleSize > 2048 || options.outWidth / decodeOptions.inSampleSize > 2048) { // limit to 2048x2048
                decodeOptions.inSampleSize *= 2;
            }

            decodeOptions.inSampleSize = limitInSampleSize(decodeOptions.inSampleSize);
        }

        try {
            Bitmap bitmap = BitmapFactory.decodeStream(is, null, decodeOptions);
            if (bitmap == null) {
                return null;
            }

            if (maxWidth > 0 && decodeOptions.outWidth > maxWidth) {
                int newWidth = maxWidth;
                int newHeight = (int) Math.ceil(decodeOptions.outHeight * ((double) maxWidth/decodeOptions.outWidth));
                if (debug) {
                    log.warning("rescaling bitmap to " + newWidth + "x" + newHeight);
                }
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);

                if (bitmap != scaledBitmap) {
                    bitmap.recycle();
                    bitmap = scaledBitmap;
                }
            }

            if (bitmap != null) {
                if (debug) {
                    log.info(String.format("big bitmap %dx%d => %dx%d, inSampleSize=%d maxWidth=%d", options.outWidth, options.outHeight, bitmap.getWidth(), bitmap.getHeight(), decodeOptions.inSampleSize, maxWidth));
                }
            }
            return bitmap;

        } catch(OutOfMemoryError e) {
            System.gc();
            log.severe("bitmap OOM");
            return null;
        }
    }

    /**
     * Rethrows any Throwable without a throws clause. T is inferred as RuntimeException at the
     * call site and the cast is erased at run time, so a checked exception passes through
     * unchanged. The method never returns; its RuntimeException return type only lets callers
     * write throw sneakyThrow(e).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
