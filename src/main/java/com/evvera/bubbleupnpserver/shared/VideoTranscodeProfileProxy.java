/*
 * Exposes only the id of a VideoTranscodeProfile to RequestFactory clients, so a profile can be
 * referred to but none of its settings can be read.
 */
package com.evvera.bubbleupnpserver.shared;

import com.evvera.bubbleupnpserver.server.model.VideoTranscodeProfile;
import com.google.web.bindery.requestfactory.shared.EntityProxy;
import com.google.web.bindery.requestfactory.shared.ProxyFor;

@ProxyFor(VideoTranscodeProfile.class)
public interface VideoTranscodeProfileProxy extends EntityProxy {
    String getId();
}
