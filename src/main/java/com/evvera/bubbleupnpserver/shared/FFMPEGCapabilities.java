/*
 * Gives each ffmpeg feature its own bit, from 1 (bit 0) up to 1 << 10 = 1024, so that a set of
 * features is one int made with OR. For example, MP3_ENCODER | FLAC_ENCODER is 1 | 32 = 33, and
 * BitUtils.isFlagSet(33, FLAC_ENCODER) is then true.
 */
package com.evvera.bubbleupnpserver.shared;

/**
 * Bit flags describing what the local ffmpeg build supports, combined in Options.getFFMPEGCapabilities().
 */
public class FFMPEGCapabilities {
    public static final int MP3_ENCODER = 1;
    public static final int VORBIS_ENCODER = 1 << 1;
    public static final int MATROSKA_ENCODER = 1 << 2;
    public static final int H264_ENCODER_LIBX264 = 1 << 3;
    public static final int SCALE_FILTER = 1 << 4;
    public static final int FLAC_ENCODER = 1 << 5;
    public static final int SUPPORTS_SOX = 1 << 6;
    public static final int MP3_ID3V2_OPTION = 1 << 7;
    public static final int SUPPORTS_IGNORE_UNKNOWN_OPTION = 1 << 8;
    public static final int FFMPEG_SEEKABLE_OPTION = 1 << 9;
    public static final int FFPROBE_FOUND = 1 << 10;
}
