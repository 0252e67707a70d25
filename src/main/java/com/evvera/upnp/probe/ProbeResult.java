/*
 * Carries the ffprobe results for a URL that the remote probe service probed; the FFProbeInfo
 * constructor does all the work.
 */
package com.evvera.upnp.probe;

import com.evvera.upnp.ffprobe.FFProbeInfo;

/**
 * The ffprobe output of a URL probed by the remote probe service.
 */
public class ProbeResult extends FFProbeInfo {

    public ProbeResult(String url, String ffprobeOutput, boolean isShoutcast, Boolean isSeekable, boolean logOutput) {
        super(url, ffprobeOutput, isShoutcast, isSeekable, logOutput);
    }
}
