/*
 * A transcoding profile entity that Options stores by id. persist adds the profile to Options and
 * remove takes it out again. Each instance gets a fresh random UUID, so two profiles never share
 * an id within a run.
 */
package com.evvera.bubbleupnpserver.server.model;

import java.util.UUID;

import com.evvera.bubbleupnpserver.server.Main;

/**
 * A named video transcoding profile that the user edits in the web UI. Options keeps the profiles by id.
 */
public class VideoTranscodeProfile {

    private final String id = UUID.randomUUID().toString();
    private int version = 0;

    public String getId() {
        return id;
    }

    public Integer getVersion() {
        return version;
    }

    // RequestFactory's lookup of the entity by id; null once removed
    public static VideoTranscodeProfile findVideoTranscodeProfile(String id) {
        return Main.getInstance().getOptions().getVideoTranscodeProfile(id);
    }

    public VideoTranscodeProfile persist() {
        // The version is bumped on every persist so RequestFactory notices the change. Returning
        // this gives the client the updated entity.
        version++;
        Main.getInstance().getOptions().addVideoTranscodeProfile(this);
        return this;
    }

    public VideoTranscodeProfile remove() {
        Main.getInstance().getOptions().removeVideoTranscodeProfile(this);
        return this;
    }
}
