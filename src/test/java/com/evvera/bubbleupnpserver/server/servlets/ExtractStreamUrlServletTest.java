/*
 * Checks that ExtractStreamUrlServlet runs the yt-dlp found in the configured youtubeDlDir. The
 * servlet must answer with the URL that program printed plus a key, which the URL cache decodes
 * back to that URL, and must fail with 412 once the program cannot run. The servlet is mounted
 * alone in a minimal Jetty context on the loopback address.
 */
package com.evvera.bubbleupnpserver.server.servlets;

import static org.junit.Assert.*;

import com.evvera.bubbleupnpserver.server.FileUrlCache;
import com.evvera.bubbleupnpserver.server.Main;
import com.evvera.bubbleupnpserver.server.Options;
import com.evvera.common.utils.UpnpContext;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.kohsuke.args4j.CmdLineParser;

public class ExtractStreamUrlServletTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void theProgramInYoutubeDlDirGivesTheStreamUrlAndItsKey() throws Exception {
        // stands in for yt-dlp: prints the stream URL of the link it is given last
        File dir = tmp.newFolder("bin");
        File program = new File(dir, "yt-dlp");
        // The script answers only when called with "-g -f best" followed by the link, and prints a
        // media URL built from that link, so "clip" gives clip.mp4.
        Files.write(program.toPath(), "#!/bin/sh\n[ \"$1 $2 $3\" = \"-g -f best\" ] && echo \"http://127.0.0.1/media/$4.mp4\"\n".getBytes());
        program.setExecutable(true);
        Options options = Options.load(tmp.newFolder("app").getPath());
        new CmdLineParser(options).parseArgument("-youtubeDlDir", dir.getPath());
        // The Main is not kept; it is built from the options that name youtubeDlDir.
        new Main(options, tmp.getRoot());
        UpnpContext urlCache = new FileUrlCache(tmp.newFile("urlcache.dat"));

        Server server = new Server();
        SelectChannelConnector connector = new SelectChannelConnector();
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        // the web context, less its login and remote access filter
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        // The context path comes from the options' makeContextPath, as for the program's web
        // context.
        context.setContextPath(options.makeContextPath("/"));
        context.addServlet(new ServletHolder(new ExtractStreamUrlServlet(urlCache)), "/extractstreamurl");
        server.setHandler(context);
        server.start();
        try {
            // No port is set on the connector, so getLocalPort after start gives the one actually
            // bound.
            String url = "http://127.0.0.1:" + connector.getLocalPort() + "/extractstreamurl?url=";
            JSONObject result = new JSONObject(IOUtils.toString(new URL(url + "clip").openStream(), "UTF-8"));
            assertEquals("http://127.0.0.1/media/clip.mp4", result.getString("url"));
            assertEquals(result.getString("url"), urlCache.decode(result.getString("key"), false).getUrl());

            // With the execute bit removed the script can no longer run, and the servlet answers
            // 412.
            program.setExecutable(false);
            assertEquals(412, ((HttpURLConnection) new URL(url + "clip").openConnection()).getResponseCode());
        } finally {
            server.stop();
        }
    }
}
