/*
 * Compile-time constants and no code. Static final strings set from literals are inlined into the
 * classes that read them, so changing one means rebuilding those classes too.
 */
package com.evvera.bubbleupnpserver.server;

/**
 * The application's identity: its package name (the seed of its UPnP device identities) and its
 * version; the credentials of its web services.
 */
public class Constants {

	public static final String APP_PACKAGE = "com.evvera.bubbleupnpserver";

	public static final String APP_VERSION = "1.0.1";

	// kept encoded (StringDecoder); their value is not known, so they hold none
	public static final String WEB_SERVICES_LOGIN = "";

	public static final String WEB_SERVICES_PASSWORD = "";
}
