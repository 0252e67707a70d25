/*
 * Keeps the list of open client event streams and pushes each broadcast message to every one. Each
 * connection gets a ClientEventSource that adds itself on open and removes itself on close. Add,
 * remove and broadcast all lock the servlet, so registration and broadcast never interleave.
 */
package com.evvera.bubbleupnpserver.server.servlets;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

@SuppressWarnings("serial")
public class EventBroadcastServlet extends EventSourceServlet {
    private static final Logger logger = Logger.getLogger(EventBroadcastServlet.class.getName());

    List<ClientEventSource> eventSources = new ArrayList<ClientEventSource>();

    @Override
    protected EventSource newEventSource(HttpServletRequest request) {
        return new ClientEventSource(this);
    }

    synchronized void removeEventSource(ClientEventSource eventSrc) {
        eventSources.remove(eventSrc);
    }

    synchronized void addEventSource(ClientEventSource eventSrc) {
        // Duplicates are skipped so that a source receives each broadcast only once.
        if (!eventSources.contains(eventSrc))
            eventSources.add(eventSrc);
        else
            logger.warning("addEventSource: already added");

    }

    public synchronized void broadcast(String msg) {
        // Failed sources are collected and closed after the loop because onClose calls
        // removeEventSource, which would change eventSources while it is being iterated. The
        // monitor is re-entrant, so that nested call does not block.
        List<EventSource> toRemove = new ArrayList<EventSource>();

        for (ClientEventSource src : eventSources) {
            try {
                src.sendEvent(msg);
            } catch (IOException e) {
                logger.warning("emitEvent failed: " + e);
                toRemove.add(src);
            }
        }

        for (EventSource src : toRemove)
            src.onClose();

    }

}
