/*
 * Prepares ImageIO once, when the servlet context starts, before any image transcoding request can
 * run.
 */
package com.evvera.bubbleupnpserver.server.servlets;

import javax.imageio.ImageIO;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Readies ImageIO for the image transcoding of the stream context: registers the image readers and
 * writers found on the class path, and keeps ImageIO's streams in memory rather than in temporary
 * files.
 */
public class ImageTranscodeListener implements ServletContextListener {

    @Override
    public void contextInitialized(ServletContextEvent event) {
        ImageIO.scanForPlugins();
        // With the cache off, ImageIO streams stay in memory and create no temporary files.
        ImageIO.setUseCache(false);
    }

    @Override
    public void contextDestroyed(ServletContextEvent event) {
    }
}
