/*
 * The web UI's RequestFactory view of a MediaServerDeviceOptions entity. Its UDN can only be read,
 * while the exported flag has a setter and so can be changed from the client.
 */
package com.evvera.bubbleupnpserver.shared;

import com.evvera.bubbleupnpserver.server.model.MediaServerDeviceOptions;
import com.google.web.bindery.requestfactory.shared.EntityProxy;
import com.google.web.bindery.requestfactory.shared.ProxyFor;

@ProxyFor(MediaServerDeviceOptions.class)
public interface MediaServerDeviceOptionsProxy extends EntityProxy {
    String getUdn();
    boolean getIsExported();
    void setIsExported(boolean value);
}
