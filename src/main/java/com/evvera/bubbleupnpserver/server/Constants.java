package com.evvera.bubbleupnpserver.server;

/**
 * The application's identity: its package name (the seed of its UPnP device identities) and its
 * version.
 */
public class Constants {

	public static final String APP_PACKAGE = "com.evvera.bubbleupnpserver";

	public static final String APP_VERSION = "1.0.1";
}
