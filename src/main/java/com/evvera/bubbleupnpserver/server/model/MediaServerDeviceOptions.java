/*
 * Saved per-server settings for a Media Server, identified by UDN and edited through
 * RequestFactory. Changing a setter only alters memory, and persist bumps the version and saves
 * all options through Options.
 */
package com.evvera.bubbleupnpserver.server.model;

import org.jupnp.model.meta.Device;
import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

import com.evvera.bubbleupnpserver.server.Main;

/**
 * The saved settings of one discovered Media Server, keyed by its UDN. Options holds the entries and
 * writes them to its settings file; the device itself is bound at run time only.
 */
@Root
public class MediaServerDeviceOptions {

    /**
     * Written as an XML attribute. It is the entry's key and also its RequestFactory id.
     */
    @Attribute
    private String udn;

    // whether the Super Media Server lists this server
    @Element(required = false)
    private boolean isExported = true;

    /**
     * Neither field has an annotation, so neither is saved. The version starts again at 0 on each
     * run.
     */
    private Device device;
    private int version = 0;

    // used by Simple XML when reading the settings file
    private MediaServerDeviceOptions() {
    }

    public MediaServerDeviceOptions(Device device) {
        udn = device.getIdentity().getUdn().getIdentifierString();
        setDevice(device);
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    public String getUdn() {
        return udn;
    }

    public boolean getIsExported() {
        return isExported;
    }

    public void setIsExported(boolean value) {
        isExported = value;
    }

    public String getId() {
        return udn;
    }

    public Integer getVersion() {
        return version;
    }

    // RequestFactory's lookup of the entity by id
    public static MediaServerDeviceOptions findMediaServerDeviceOptions(String id) {
        return Main.getInstance().getOptions().getMediaServerDeviceOptions(id);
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
