package com.evvera.bubbleupnpserver.server.servlets;

import java.io.IOException;

/**
 * One server-sent-events client connection, opened by an EventSourceServlet.
 */
public interface EventSource {

    /**
     * The connection is open: events go to the client through the sink.
     */
    void onOpen(Sink sink) throws IOException;

    /**
     * The connection is closed, or it failed.
     */
    void onClose();

    /**
     * The output of one connection.
     */
    interface Sink {
        /**
         * Sends one event with the given name and data line. Throws when the client is gone.
         */
        void event(String name, String data) throws IOException;
    }
}
