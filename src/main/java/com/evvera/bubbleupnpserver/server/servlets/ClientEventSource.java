/*
 * Wraps one open event-stream connection: onOpen stores the sink and registers with the servlet,
 * sendEvent writes a message to that sink, and onClose unregisters.
 */
package com.evvera.bubbleupnpserver.server.servlets;

import java.io.IOException;

public class ClientEventSource implements EventSource {
    private Sink sink;
    private final EventBroadcastServlet servlet;

    public ClientEventSource(EventBroadcastServlet servlet) {
        this.servlet = servlet;
    }

    @Override
    public void onOpen(Sink sink) {
        this.sink = sink;
        servlet.addEventSource(this);
    }

    public void sendEvent(String msg) throws IOException {
        sink.event(msg, "dummy");
    }

    @Override
    public void onClose() {
        servlet.removeEventSource(this);
    }

}
