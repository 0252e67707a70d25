/*
 * Maps each getter and setter to the property of the same name on Options through GWT
 * RequestFactory. OptionsLocator finds the server-side instance that the client's edits apply to.
 */
package com.evvera.bubbleupnpserver.shared;

import com.evvera.bubbleupnpserver.server.Options;
import com.evvera.bubbleupnpserver.server.OptionsLocator;
import com.google.web.bindery.requestfactory.shared.EntityProxy;
import com.google.web.bindery.requestfactory.shared.ProxyFor;

/**
 * The settings as the web UI reads and edits them: the live options of the program. The values of
 * calculated getters are read-only (CalculatedFieldSkippingServer leaves them alone).
 */
@ProxyFor(value = Options.class, locator = OptionsLocator.class)
public interface OptionsProxy extends EntityProxy {
    /**
     * Port, login, version and WAN hostname have no setter here, so the client can show them but
     * cannot send changes back. The other properties come in getter and setter pairs, which are
     * the settings the UI can edit.
     */
    int getHttpPort();
    int getHttpsPort();
    String getLogin();
    String getVersion();
    String getWANHostname();
    boolean getAllowWANConnections();
    void setAllowWANConnections(boolean value);
    boolean getAllowWANConfigurationUI();
    void setAllowWANConfigurationUI(boolean value);
    boolean getEnableAccessLog();
    void setEnableAccessLog(boolean value);
    int getSuperServerMaxAudioBitrate();
    void setSuperServerMaxAudioBitrate(int maxBitrate);
    boolean getSuperServerMaxAudioBitrateLosslessOnly();
    void setSuperServerMaxAudioBitrateLosslessOnly(boolean value);
    boolean getDisableAutoUpdate();
    void setDisableAutoUpdate(boolean value);
    boolean getFirstRun();
    void setFirstRun(boolean value);
}
