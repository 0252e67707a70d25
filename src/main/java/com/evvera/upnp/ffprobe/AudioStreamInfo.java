/*
 * A plain holder that FFProbeInfo fills field by field from one ffprobe [STREAM] section.
 * bitsPerSample and replayGain are package-private, so only that package's parser sets them.
 */
package com.evvera.upnp.ffprobe;

/**
 * One audio stream as ffprobe reports it.
 */
public class AudioStreamInfo {
    public int index; // stream index, as in ffmpeg's "-map 0:<index>"
    public String codec;
    public int samplerate;
    public int channels;
    public double duration = -1; // seconds, negative when unknown
    int bitsPerSample;
    boolean replayGain;

    public double getDuration() {
        return duration;
    }

    // 0 when unknown (lossy codecs)
    public int getBitsPerSample() {
        return bitsPerSample;
    }

    public boolean hasReplayGain() {
        return replayGain;
    }
}
