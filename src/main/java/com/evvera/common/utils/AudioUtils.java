/*
 * Sizes and rates for uncompressed PCM: stream bytes per second, a byte count as seconds, the
 * fixed 44-byte RIFF header that precedes such data in a WAV file, and the audio/L content type of
 * raw PCM.
 */
package com.evvera.common.utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

/**
 * PCM and WAV arithmetic and headers.
 */
public class AudioUtils {

    public static int getBytesPerSecond(int samplerate, int channels, int bytesPerSample) {
        // For example, 44100 Hz, 2 channels and 2 bytes per sample give 176400 bytes per second.
        return samplerate * channels * bytesPerSample;
    }

    public static double bytesToSeconds(long bytes, int bytesPerSecond) {
        return (double) bytes / bytesPerSecond;
    }

    /**
     * The 44-byte header of a PCM WAV file holding dataSize bytes of samples. The sizes are 32-bit:
     * a larger dataSize is written as the largest that fits.
     */
    public static byte[] createWavHeader(int samplerate, int channels, int bits, long dataSize) {
        // 36 is the rest of the header counted in the RIFF size, so the 36 + size written below
        // fits in an unsigned 32-bit field. Values above Integer.MAX_VALUE are still written
        // correctly, since the int cast keeps their low 32 bits.
        long size = Math.min(dataSize, 0xFFFFFFFFL - 36);
        int blockAlign = channels * bits / 8;
        ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt((int) (36 + size)).put("WAVE".getBytes());
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) channels);
        // The byte rate is samplerate × blockAlign. For example, 44100 Hz stereo at 16 bits gives
        // blockAlign 4 and a byte rate of 176400.
        b.putInt(samplerate).putInt(samplerate * blockAlign).putShort((short) blockAlign).putShort((short) bits);
        b.put("data".getBytes()).putInt((int) size);
        return b.array();
    }

    // e.g. "audio/L16;rate=44100;channels=2" (L24 for 24 bits)
    public static String getPcmContentType(int bitsPerSample, int samplerate, int channels) {
        return String.format(Locale.ROOT, "audio/L%d;rate=%d;channels=%d", bitsPerSample, samplerate, channels);
    }
}
