package com.evvera.bubbleupnpserver.shared;

import com.evvera.bubbleupnpserver.server.Options;
import com.google.web.bindery.requestfactory.shared.ProxyFor;
import com.google.web.bindery.requestfactory.shared.ValueProxy;

/**
 * The settings as the web UI reads them.
 */
@ProxyFor(Options.class)
public interface OptionsProxy extends ValueProxy {
    int getHttpPort();
    int getHttpsPort();
    String getLogin();
    String getVersion();
    boolean getAllowWANConnections();
    boolean getAllowWANConfigurationUI();
    boolean getEnableAccessLog();
}
