/*
 * Turns a media page link into a direct stream URL by running an extraction program found in the
 * configured directory. It then registers that URL in the shared URL cache. doGet checks the
 * parameter and picks the program. It runs the program with stdin closed and stderr drained on the
 * task executor, and reads the first URL from stdout. The JSON answer pairs the URL with its cache
 * key, the same kind of key the stream proxy resolves.
 */
package com.evvera.bubbleupnpserver.server.servlets;

import com.evvera.bubbleupnpserver.server.Main;
import com.evvera.common.json.JsonUtils;
import com.evvera.common.utils.ProcessErrorStreamReader;
import com.evvera.common.utils.UpnpContext;
import com.evvera.upnp.servlets.Config;
import com.evvera.upnp.servlets.JettyUtils;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

/**
 * Media link extraction done locally: GET /extractstreamurl?url=&lt;media page link&gt; runs yt-dlp
 * (or youtube-dl) from the -youtubeDlDir directory to get the link's playable stream URL ("-g",
 * best single-file format). The answer is JSON: the stream URL and its key in the URL cache, so
 * that it can be streamed through this server. 412 when neither program is in that directory
 * (extraction is then left to the cloud), 500 when the program fails.
 */
public class ExtractStreamUrlServlet extends HttpServlet {
    private static final Logger logger = Logger.getLogger(ExtractStreamUrlServlet.class.getName());

    /**
     * The names are searched in this order, so yt-dlp wins over youtube-dl and a plain name wins
     * over its .exe form.
     */
    private static final String[] PROGRAMS = { "yt-dlp", "yt-dlp.exe", "youtube-dl", "youtube-dl.exe" };

    private final UpnpContext upnpContext;

    public ExtractStreamUrlServlet(UpnpContext upnpContext) {
        this.upnpContext = upnpContext;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String link = request.getParameter("url");
        if (link == null) {
            JettyUtils.sendBadRequest(response, "missing url parameter");
            return;
        }
        File program = null;
        for (String name : PROGRAMS) {
            File file = new File(Main.getInstance().getOptions().getYoutubeDlDir(), name);
            // Only the first executable match is kept; the remaining names are still checked but
            // cannot replace it.
            if (program == null && file.canExecute())
                program = file;
        }
        if (program == null) {
            String errMsg = "no yt-dlp or youtube-dl in " + Main.getInstance().getOptions().getYoutubeDlDir();
            logger.warning(errMsg);
            response.sendError(HttpServletResponse.SC_PRECONDITION_FAILED, errMsg);
            return;
        }

        Process proc = new ProcessBuilder(program.getPath(), "-g", "-f", "best", link).start();
        // stderr is drained in its own task so the program cannot stall on a full stderr pipe
        // while stdout is read here. The future later yields that text for the error message.
        Future<?> errorTaskFuture = Config.INSTANCE.getTaskExecutor().submit("ExtractStreamUrlServlet-ProcessErrorStreamReader.nolog", new ProcessErrorStreamReader(proc));
        String streamUrl;
        try {
            // Closing stdin gives the program end of input instead of leaving it waiting for data.
            proc.getOutputStream().close();
            // Takes the first whitespace-separated token: output "u1\nu2\n" gives "u1". Empty
            // output gives an empty string, which the next check treats as a failure.
            streamUrl = IOUtils.toString(proc.getInputStream(), "UTF-8").trim().split("\\s+")[0];
            // stdout has been read to its end before waitFor, so the program cannot block on a
            // full stdout pipe while this thread waits.
            if (proc.waitFor() != 0 || streamUrl.isEmpty()) {
                @SuppressWarnings("unchecked")
                String stderr = ProcessErrorStreamReader.getStdErr((Future<String>) errorTaskFuture);
                JettyUtils.sendInternalError(response, String.format("%s failed on %s: %s", program.getName(), link, stderr));
                return;
            }
        } catch (InterruptedException e) {
            // An interrupted wait is reported as an IOException, the only checked exception doGet
            // declares.
            throw new IOException(e);
        } finally {
            // Runs on every path, including the error answer and exceptions, so the process is
            // destroyed before doGet returns.
            proc.destroy();
        }
        logger.info(String.format("extracted stream url: %s => %s", link, streamUrl));

        Map<String, String> result = new LinkedHashMap<>();
        result.put("url", streamUrl);
        // Encoding with the same UpnpContext lets the client build a stream proxy URL for this
        // stream URL.
        result.put("key", upnpContext.encode(streamUrl));
        response.setContentType("application/json; charset=utf-8");
        response.getWriter().write(JsonUtils.toJson(result));
    }
}
