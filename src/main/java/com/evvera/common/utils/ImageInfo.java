/*
 * Picks the image type from the first two bytes, then reads just far enough to reach the width and
 * height at the offsets each format fixes; only JPEG needs a walk over its segments. All reads are
 * exact, so a short stream ends in EOFException rather than a wrong size. The stream is left just
 * after the bytes read, so a caller that needs them again marks before and resets after.
 */
package com.evvera.common.utils;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * The size and type of an image, read from the header at the start of its stream (JPEG, PNG, GIF,
 * BMP or WebP). Only the header is read; the stream is left open.
 */
public class ImageInfo {

    private final String mimeType;
    private final int width;
    private final int height;

    /**
     * For an image whose size and type are already known; nothing is read.
     */
    public ImageInfo(String mimeType, int width, int height) {
        this.mimeType = mimeType;
        this.width = width;
        this.height = height;
    }

    // throws IOException when the stream ends early or is not one of the types above
    public ImageInfo(InputStream is) throws IOException {
        DataInputStream in = new DataInputStream(is);
        // Two bytes tell the five formats apart: FF D8, 89 'P', "GI", "BM" and "RI".
        int b0 = in.readUnsignedByte();
        int b1 = in.readUnsignedByte();

        if (b0 == 0xFF && b1 == 0xD8) {
            mimeType = "image/jpeg";
            int[] size = readJpegSize(in);
            width = size[0];
            height = size[1];
        } else if (b0 == 0x89 && b1 == 'P') {
            // signature (8 bytes), IHDR length and type (8), then width and height, big-endian
            in.readFully(new byte[14]);
            mimeType = "image/png";
            // After 2 + 14 bytes the stream is at offset 16. readInt is big-endian, as PNG stores
            // it.
            width = in.readInt();
            height = in.readInt();
        } else if (b0 == 'G' && b1 == 'I') {
            // "GIF87a" or "GIF89a", then the logical screen size, little-endian
            in.readFully(new byte[4]);
            mimeType = "image/gif";
            // The width is at offset 6, stored little-endian.
            width = readLE(in, 2);
            height = readLE(in, 2);
        } else if (b0 == 'B' && b1 == 'M') {
            // file header (14 bytes), DIB header size, then width and height; a negative height is top-down
            in.readFully(new byte[12]);
            // The DIB header size is at offset 14 and decides how the size fields that follow are
            // laid out.
            int dibSize = readLE(in, 4);
            mimeType = "image/bmp";
            // A 12-byte DIB header stores 16-bit sizes; the larger headers store 32-bit signed
            // ones.
            if (dibSize == 12) {
                width = readLE(in, 2);
                height = readLE(in, 2);
            } else {
                width = readLE(in, 4);
                // For example, a top-down image stored with height -600 reports 600.
                height = Math.abs(readLE(in, 4));
            }
        } else if (b0 == 'R' && b1 == 'I') {
            // header[i] is file byte i + 2, since two bytes are already read. header[6..9] is
            // "WEBP" at file offset 8, header[10..13] is the first chunk's type at offset 12, and
            // chunk data starts at header[18] (offset 20).
            byte[] header = new byte[28];
            in.readFully(header);
            String chunk = new String(header, 10, 4, "ISO-8859-1");
            if (!"WEBP".equals(new String(header, 6, 4, "ISO-8859-1")))
                throw new IOException("not an image: RIFF but not WebP");
            mimeType = "image/webp";
            if (chunk.equals("VP8X")) {
                // VP8X stores 4 bytes of flags, then canvas width and height minus one as 24-bit
                // little-endian values. A stored 639 means 640.
                width = 1 + le(header, 22, 3);
                height = 1 + le(header, 25, 3);
            } else if (chunk.equals("VP8L")) {
                // After the signature byte at offset 20, VP8L packs width minus one into the low
                // 14 bits and height minus one into the next 14. Low bits of 1023 give width 1024.
                int bits = le(header, 19, 4);
                width = 1 + (bits & 0x3FFF);
                height = 1 + ((bits >> 14) & 0x3FFF);
            } else if (chunk.equals("VP8 ")) {
                // frame tag (3 bytes) and start code (3), then 14-bit width and height
                width = le(header, 24, 2) & 0x3FFF;
                height = le(header, 26, 2) & 0x3FFF;
            } else {
                throw new IOException("unknown WebP chunk: " + chunk);
            }
        } else {
            throw new IOException(String.format("not a known image type (starts with %02x %02x)", b0, b1));
        }
    }

    // walks the JPEG segments up to the first start-of-frame, which holds the size
    private static int[] readJpegSize(DataInputStream in) throws IOException {
        // Called after SOI has been consumed, so the first byte read must be the FF of the next
        // marker.
        while (true) {
            int b = in.readUnsignedByte();
            if (b != 0xFF)
                throw new IOException("bad JPEG marker");

            int marker = in.readUnsignedByte();
            // Any number of FF fill bytes may precede the marker code.
            while (marker == 0xFF)
                marker = in.readUnsignedByte();

            // markers without a length: TEM, RSTn, SOI
            if (marker == 0x01 || (marker >= 0xD0 && marker <= 0xD8))
                continue;
            // Reaching EOI or the start of scan means there was no frame header, so there is no
            // size.
            if (marker == 0xD9 || marker == 0xDA)
                throw new IOException("no JPEG frame header before image data");

            // The segment length counts its own two bytes, hence length - 2 is skipped for
            // segments that are not frames.
            int length = in.readUnsignedShort();
            // SOF0..SOF15 but DHT (C4), JPG (C8) and DAC (CC)
            if (marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC) {
                in.readUnsignedByte(); // sample precision
                int h = in.readUnsignedShort();
                int w = in.readUnsignedShort();
                // A frame header stores height before width; the pair is returned as {width,
                // height}.
                return new int[] { w, h };
            }
            skipFully(in, length - 2);
        }
    }

    private static void skipFully(InputStream in, long n) throws IOException {
        while (n > 0) {
            // skip may return 0 without the stream having ended. A one-byte read then tells a real
            // end (-1) from a pause and counts the byte it took.
            long skipped = in.skip(n);
            if (skipped <= 0) {
                if (in.read() < 0)
                    throw new EOFException();
                skipped = 1;
            }
            n -= skipped;
        }
    }

    private static int readLE(DataInputStream in, int count) throws IOException {
        byte[] b = new byte[count];
        in.readFully(b);
        return le(b, 0, count);
    }

    private static int le(byte[] b, int offset, int count) {
        // Built from the highest byte down, so {0x10, 0x02} gives 0x0210 = 528. With count 4, a
        // set top bit makes the int negative, as BMP top-down heights need.
        int v = 0;
        for (int i = count - 1; i >= 0; i--)
            v = (v << 8) | (b[offset + i] & 0xFF);
        return v;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean isJpeg() {
        return "image/jpeg".equals(mimeType);
    }

    public String getMimeType() {
        return mimeType;
    }
}
