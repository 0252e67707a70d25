/*
 * Works out, from a renderer's GetProtocolInfo sink list, whether PCM audio can be sent and within
 * what limits. The constructor finds the ConnectionManager service, runs the action through the
 * ControlPoint, and blocks until it finishes. It then scans each sink entry once, setting four
 * fields that the getters only read afterwards, so an instance is fixed once built.
 */
package com.evvera.upnp.av;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UDAServiceType;
import org.jupnp.support.connectionmanager.callback.GetProtocolInfo;
import org.jupnp.support.model.ProtocolInfo;
import org.jupnp.support.model.ProtocolInfos;
import org.jupnp.util.MimeType;

/**
 * The audio a renderer accepts, read from the sink list of its ConnectionManager (GetProtocolInfo).
 * Audio decoded with ffmpeg is sent as PCM, so only the PCM formats count: audio/L16, audio/L24 and WAV.
 * A PCM format that states no rate is taken to mean DLNA's LPCM profile, up to 48 kHz.
 */
public class RendererAudioCapabilities {

    private final static List<String> PCM_SUBTYPES = Arrays.asList("l16", "l24", "wav", "x-wav");
    private final static int LPCM_MAX_SAMPLERATE = 48000;

    private boolean pcm = false;
    private boolean pcm24Bit = false;
    private boolean multichannel = false;
    private int maxSamplerate = 0;

    /**
     * Calls GetProtocolInfo on the renderer and waits for the answer. Throws if the renderer has no
     * ConnectionManager or the call fails.
     */
    public RendererAudioCapabilities(ControlPoint controlPoint, Device device) throws IOException, InterruptedException, ExecutionException {

        Service service = device.findService(new UDAServiceType("ConnectionManager"));
        if (service == null)
            throw new IOException("no ConnectionManager service: " + device.getDisplayString());

        // One-element arrays let the anonymous callback store results that the constructor reads
        // once get() has waited on the Future that execute returns.
        final ProtocolInfos[] sink = new ProtocolInfos[1];
        final String[] error = new String[1];
        controlPoint.execute(new GetProtocolInfo(service) {
            @Override
            public void received(ActionInvocation<?> invocation, ProtocolInfos sinkProtocolInfos, ProtocolInfos sourceProtocolInfos) {
                sink[0] = sinkProtocolInfos;
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                error[0] = defaultMsg;
            }
        }).get();

        // A null sink means failure was called, or received got no sink list; in that case
        // error[0] may itself be null.
        if (sink[0] == null)
            throw new IOException("GetProtocolInfo failed: " + error[0]);

        for (ProtocolInfo info : sink[0]) {
            MimeType mimeType;
            try {
                // An entry whose content format cannot be parsed is skipped rather than failing
                // the whole list.
                mimeType = info.getContentFormatMimeType();
            } catch (IllegalArgumentException e) {
                continue;
            }
            // For example, "audio/L16;rate=44100;channels=2" passes, while "audio/mpeg" and
            // "video/..." entries are skipped.
            if (!mimeType.getType().equalsIgnoreCase("audio") || !PCM_SUBTYPES.contains(mimeType.getSubtype().toLowerCase()))
                continue;

            pcm = true;
            if (mimeType.getSubtype().equalsIgnoreCase("l24"))
                pcm24Bit = true;

            String rate = mimeType.getParameters().get("rate");
            // This takes the maximum over all PCM entries: L16 at rate=44100 and L24 at rate=96000
            // give 96000, and an entry without a rate counts as 48000.
            maxSamplerate = Math.max(maxSamplerate, rate == null ? LPCM_MAX_SAMPLERATE : Integer.parseInt(rate));

            String channels = mimeType.getParameters().get("channels");
            // Any single PCM entry with more than two channels, such as channels=6, is enough to
            // set multichannel.
            if (channels != null && Integer.parseInt(channels) > 2)
                multichannel = true;
        }
    }

    public boolean allowsFFmpegAudioDecoding() {
        return pcm;
    }

    /**
     * The highest PCM sample rate accepted, or 48000 when no PCM format is listed.
     */
    public int getMaxSamplerate() {
        // Without PCM, maxSamplerate stays 0, so 48000 is reported instead.
        return pcm ? maxSamplerate : LPCM_MAX_SAMPLERATE;
    }

    public boolean supports24Bit() {
        return pcm24Bit;
    }

    public boolean supportsMultichannel() {
        return multichannel;
    }
}
