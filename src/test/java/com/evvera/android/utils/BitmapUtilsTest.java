/*
 * Tests BitmapUtils under Robolectric, with files in a temporary folder. It covers saving by file
 * extension and loading back, subsampled decoding to a maximum width, and transforming a bitmap
 * with a matrix.
 */
package com.evvera.android.utils;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class BitmapUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Only the first byte is read, which is enough to tell which format was written.
     */
    static int firstByte(File f) throws IOException {
        try (InputStream is = new FileInputStream(f)) {
            return is.read();
        }
    }

    @Test
    public void savesAndLoadsByExtension() throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        File png = tmp.newFile("a.PNG"), jpg = tmp.newFile("b.jpg"), jpeg = tmp.newFile("c.jpeg");
        for (File f : new File[] {png, jpg, jpeg}) {
            // All three names save successfully; the quality of 80 matters only to JPEG.
            assertTrue(BitmapUtils.saveBitmap(bitmap, f, 80));
        }
        assertEquals(0xFF, firstByte(jpg));  // JPEG starts FF D8
        assertEquals(0x89, firstByte(jpeg)); // only ".jpg" is JPEG: ".jpeg" is written as PNG
        assertEquals(0x89, firstByte(png));

        Bitmap loaded = BitmapUtils.loadBitmap(png);
        assertEquals(40, loaded.getWidth());
        assertEquals(Bitmap.Config.ARGB_8888, loaded.getConfig());
        assertEquals(Bitmap.Config.RGB_565, BitmapUtils.loadBitmap(jpg).getConfig());

        // A missing parent directory makes saveBitmap return false instead of throwing.
        assertFalse(BitmapUtils.saveBitmap(bitmap, new File(tmp.getRoot(), "no/such/dir.png"), 80));
        // fail() throws an AssertionError, which is an Error and not an Exception, so it is not
        // caught below. The catch only checks the exception loadBitmap throws.
        try {
            BitmapUtils.loadBitmap(new File(tmp.getRoot(), "missing.png"));
            fail();
        } catch (Exception e) {
            assertTrue(e instanceof FileNotFoundException);
        }
    }

    @Test
    public void createBitmapSubsamplesToMaxWidth() throws IOException {
        File f = tmp.newFile("big.png");
        ImageIO.write(new BufferedImage(1000, 800, BufferedImage.TYPE_INT_RGB), "png", f);
        // log2(1000/300) = 1.74 rounds to 2: sample size 4
        Bitmap b = BitmapUtils.createBitmap(f.getPath(), 300);
        // 1000 / 4 = 250 and 800 / 4 = 200: the sample size alone sets the size, with no rescale
        // to exactly 300.
        assertEquals(250, b.getWidth());
        assertEquals(200, b.getHeight());
        // an image that already fits is decoded whole
        assertEquals(1000, BitmapUtils.createBitmap(f.getPath(), 1000).getWidth());
    }

    @Test
    public void transformBitmapRecyclesTheInput() {
        Bitmap b = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        // A null matrix gives back the same bitmap, not a copy.
        assertSame(b, BitmapUtils.transformBitmap(b, null));

        Matrix m = new Matrix();
        m.postRotate(90);
        Bitmap r = BitmapUtils.transformBitmap(b, m);
        // Rotating by 90 degrees swaps the width and the height.
        assertEquals(20, r.getWidth());
        assertEquals(40, r.getHeight());
        // The input is recycled once the transformed copy exists, so callers must not use it
        // afterwards.
        assertTrue(b.isRecycled());
    }
}
