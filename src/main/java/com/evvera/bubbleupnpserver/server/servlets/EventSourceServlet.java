package com.evvera.bubbleupnpserver.server.servlets;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;

import javax.servlet.AsyncContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Server-sent events (text/event-stream) on servlet 3.0: each GET opens the EventSource made by
 * newEventSource and keeps the response open (async, no timeout) for the events sent to its sink.
 */
@SuppressWarnings("serial")
public abstract class EventSourceServlet extends HttpServlet {
    private static final Logger logger = Logger.getLogger(EventSourceServlet.class.getName());

    /**
     * Returns null to refuse the connection (503).
     */
    protected abstract EventSource newEventSource(HttpServletRequest request);

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        EventSource eventSource = newEventSource(request);
        if (eventSource == null) {
            response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
            return;
        }

        response.setStatus(HttpServletResponse.SC_OK);
        response.setCharacterEncoding("UTF-8");
        response.setContentType("text/event-stream");
        response.setHeader("Cache-Control", "no-cache");
        response.flushBuffer();

        AsyncContext async = request.startAsync();
        async.setTimeout(0);
        logger.fine("event source opened for " + request.getRemoteAddr());
        eventSource.onOpen(new ResponseSink(async, response.getOutputStream()));
    }

    static class ResponseSink implements EventSource.Sink {
        private final AsyncContext async;
        private final OutputStream out;

        ResponseSink(AsyncContext async, OutputStream out) {
            this.async = async;
            this.out = out;
        }

        @Override
        public synchronized void event(String name, String data) throws IOException {
            try {
                out.write(String.format("event: %s\ndata: %s\n\n", name, data).getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException e) {
                // the client is gone: end the response
                try {
                    async.complete();
                } catch (IllegalStateException ignored) {
                }
                throw e;
            }
        }
    }
}
