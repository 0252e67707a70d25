/*
 * Declares the web UI's RequestFactory calls, served by All through the @Service binding. Each
 * method maps to a method of All with the same name and parameters. Entities come back as proxies,
 * and changes reach the server through saveOptions or the entities' own persist.
 */
package com.evvera.bubbleupnpserver.shared;

import java.util.List;

import com.evvera.bubbleupnpserver.server.All;
import com.google.web.bindery.requestfactory.shared.Request;
import com.google.web.bindery.requestfactory.shared.RequestContext;
import com.google.web.bindery.requestfactory.shared.Service;

/**
 * The web UI's server-wide requests: the settings and the saved entries it edits, the login, the
 * connection test.
 */
@Service(All.class)
public interface AllRequest extends RequestContext {
    Request<OptionsProxy> getOptions();
    Request<RendererDeviceOptionsProxy> getRendererDeviceOptions(String udn);
    Request<MediaServerDeviceOptionsProxy> getMediaServerDeviceOptions(String udn);
    Request<List<VideoTranscodeProfileProxy>> getVideoTranscodeProfiles();
    Request<Void> saveOptions(OptionsProxy options);
    Request<Void> setCredentials(String login, String password);
    Request<String> testConnection(String scheme);
}
