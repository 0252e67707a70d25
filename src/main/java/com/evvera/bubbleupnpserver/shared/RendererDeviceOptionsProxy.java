/*
 * The client's RequestFactory view of a renderer's RendererDeviceOptions. The OpenHome ffmpeg
 * audio settings can be read and set: decoding mode as an int, maximum sample rate, 24-to-16-bit
 * conversion and multichannel downmix. The id is read-only.
 */
package com.evvera.bubbleupnpserver.shared;

import com.evvera.bubbleupnpserver.server.model.RendererDeviceOptions;
import com.google.web.bindery.requestfactory.shared.EntityProxy;
import com.google.web.bindery.requestfactory.shared.ProxyFor;

@ProxyFor(RendererDeviceOptions.class)
public interface RendererDeviceOptionsProxy extends EntityProxy {
    String getId();
    int getOpenHomeFFmpegAudioDecoding();
    void setOpenHomeFFmpegAudioDecoding(int value);
    int getOpenHomeFFmpegMaxSamplerate();
    void setOpenHomeFFmpegMaxSamplerate(int samplerate);
    boolean getOpenHomeFFmpegConvert24BitTo16Bit();
    void setOpenHomeFFmpegConvert24BitTo16Bit(boolean value);
    boolean getOpenHomeFFmpegDownmixMultichannelToStereo();
    void setOpenHomeFFmpegDownmixMultichannelToStereo(boolean value);
}
