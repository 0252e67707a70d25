/*
 * Pairs a live device with its saved MediaServerDeviceOptions. Both references are final, so
 * binding a different device or entry takes a new holder.
 */
package com.evvera.bubbleupnpserver.server.model;

import org.jupnp.model.meta.Device;

/**
 * A discovered Media Server together with its saved options (whether it is exported, etc.).
 */
public class MediaServerClientDevice {

    private final Device device;
    private final MediaServerDeviceOptions options;

    public MediaServerClientDevice(Device device, MediaServerDeviceOptions options) {
        this.device = device;
        this.options = options;
    }

    public Device getDevice() {
        return device;
    }

    public MediaServerDeviceOptions getOptions() {
        return options;
    }
}
