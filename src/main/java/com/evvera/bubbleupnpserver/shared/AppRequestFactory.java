/*
 * GWT RequestFactory interface giving the client four request contexts; each nested context is
 * bound by @Service to a server-side model class.
 */
package com.evvera.bubbleupnpserver.shared;

import com.evvera.bubbleupnpserver.server.model.MediaServerDeviceOptions;
import com.evvera.bubbleupnpserver.server.model.RendererDeviceOptions;
import com.evvera.bubbleupnpserver.server.model.VideoTranscodeProfile;
import com.google.web.bindery.requestfactory.shared.InstanceRequest;
import com.google.web.bindery.requestfactory.shared.RequestContext;
import com.google.web.bindery.requestfactory.shared.RequestFactory;
import com.google.web.bindery.requestfactory.shared.Service;

public interface AppRequestFactory extends RequestFactory {
    AllRequest allRequest();
    RendererDeviceOptionsRequest rendererDeviceOptionsRequest();
    MediaServerDeviceOptionsRequest mediaServerDeviceOptionsRequest();
    VideoTranscodeProfileRequest videoTranscodeProfileRequest();
	
	@Service(RendererDeviceOptions.class)
    interface RendererDeviceOptionsRequest extends RequestContext {
		/**
		 * An InstanceRequest runs on a proxy instance the client supplies; persist here returns no
		 * value.
		 */
		InstanceRequest<RendererDeviceOptionsProxy, Void> persist();
	}
	@Service(VideoTranscodeProfile.class)
    interface VideoTranscodeProfileRequest extends RequestContext {
		/**
		 * Unlike the two options contexts, both persist and remove return the profile proxy to the
		 * client.
		 */
		InstanceRequest<VideoTranscodeProfileProxy, VideoTranscodeProfileProxy> persist();
		InstanceRequest<VideoTranscodeProfileProxy, VideoTranscodeProfileProxy> remove();
	}
	
	@Service(MediaServerDeviceOptions.class)
    interface MediaServerDeviceOptionsRequest extends RequestContext {
		InstanceRequest<MediaServerDeviceOptionsProxy, Void> persist();
	}
}
