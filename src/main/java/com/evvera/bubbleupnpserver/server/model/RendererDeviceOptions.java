/*
 * Saved per-renderer ffmpeg settings for OpenHome audio, edited through RequestFactory. Only the
 * annotated fields reach the settings file, and each is optional there, so a missing element keeps
 * the default below. The setters change memory only. persist bumps the version and saves all
 * options through Options.
 */
package com.evvera.bubbleupnpserver.server.model;

import org.jupnp.model.meta.Device;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

import com.evvera.bubbleupnpserver.server.Main;

/**
 * The saved settings of one renderer: how audio sent to it through OpenHome is decoded with ffmpeg.
 * Options keys the entries by UDN. The defaults fit DLNA's LPCM profile (16-bit stereo, up to 48 kHz);
 * Options seeds a new entry from the renderer's reported audio capabilities.
 */
@Root
public class RendererDeviceOptions {

    // 0 disables ffmpeg audio decoding for this renderer
    @Element(required = false)
    private int openHomeFFmpegAudioDecoding = 1;

    /**
     * The upper sample rate limit in Hz; 48000 is the top of the LPCM range the defaults target.
     */
    @Element(required = false)
    private int openHomeFFmpegMaxSamplerate = 48000;

    /**
     * When true, 24-bit audio is reduced to 16 bits.
     */
    @Element(required = false)
    private boolean openHomeFFmpegConvert24BitTo16Bit = true;

    /**
     * When true, multichannel audio is downmixed to two channels.
     */
    @Element(required = false)
    private boolean openHomeFFmpegDownmixMultichannelToStereo = true;

    /**
     * None of these fields is saved. An entry read from the file has a null UDN and device until
     * setDevice is called.
     */
    private String udn;
    private Device device;
    private String remoteAddress;
    private int version = 0;

    // used by Simple XML when reading the settings file
    private RendererDeviceOptions() {
    }

    /**
     * The UDN comes from the device, so a new entry always has its id at once.
     */
    public RendererDeviceOptions(Device device, String remoteAddress) {
        setDevice(device);
        this.remoteAddress = remoteAddress;
    }

    public void setDevice(Device device) {
        this.device = device;
        // The UDN is re-derived on each call, so the id always matches the bound device.
        udn = device.getIdentity().getUdn().getIdentifierString();
    }

    public void setOpenHomeFFmpegAudioDecoding(int value) {
        openHomeFFmpegAudioDecoding = value;
    }

    public void setOpenHomeFFmpegMaxSamplerate(int samplerate) {
        openHomeFFmpegMaxSamplerate = samplerate;
    }

    public void setOpenHomeFFmpegConvert24BitTo16Bit(boolean value) {
        openHomeFFmpegConvert24BitTo16Bit = value;
    }

    public void setOpenHomeFFmpegDownmixMultichannelToStereo(boolean value) {
        openHomeFFmpegDownmixMultichannelToStereo = value;
    }

    public int getOpenHomeFFmpegAudioDecoding() {
        return openHomeFFmpegAudioDecoding;
    }

    public int getOpenHomeFFmpegMaxSamplerate() {
        return openHomeFFmpegMaxSamplerate;
    }

    public boolean getOpenHomeFFmpegConvert24BitTo16Bit() {
        return openHomeFFmpegConvert24BitTo16Bit;
    }

    public boolean getOpenHomeFFmpegDownmixMultichannelToStereo() {
        return openHomeFFmpegDownmixMultichannelToStereo;
    }

    // the renderer's UDN, known once a device is bound
    public String getId() {
        return udn;
    }

    public Integer getVersion() {
        return version;
    }

    // RequestFactory's lookup of the entity by id
    public static RendererDeviceOptions findRendererDeviceOptions(String id) {
        return Main.getInstance().getOptions().getRendererDeviceOptions(id);
    }

    /**
     * Saves the settings file that holds this entry.
     */
    public void persist() {
        // The version is bumped before saving so RequestFactory sees a new version for the changed
        // entity.
        version++;
        Main.getInstance().getOptions().save();
    }
}
