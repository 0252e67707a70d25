/*
 * Streams server-sent events to each client over a GET that stays open. doGet commits the
 * event-stream headers, registers a ResponseSink and lets the EventSource start producing through
 * it. It then parks the request thread in writeEvents. Producer threads call the sink's event
 * method, which hands one encoded event at a time to that request thread and blocks until it is
 * written or the sink fails. destroy closes every registered sink, which ends each writeEvents
 * loop and so each running doGet. A sink's failure is permanent: once it is set, every later event
 * call throws it.
 */
package com.evvera.bubbleupnpserver.server.servlets;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Server-sent events (text/event-stream): each GET opens the EventSource made by newEventSource, and
 * the request's own thread writes the events sent to its sink, in order, until the client is gone or
 * the servlet is destroyed. Nothing else writes to the response.
 */
@SuppressWarnings("serial")
public abstract class EventSourceServlet extends HttpServlet {
    private static final Logger logger = Logger.getLogger(EventSourceServlet.class.getName());

    /**
     * Holds the sinks of connections whose doGet is still running. It is a concurrent set because
     * doGet threads add and remove sinks while destroy iterates.
     */
    private final Set<ResponseSink> openSinks = ConcurrentHashMap.newKeySet();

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
        // Commits the status and headers now, so the client sees the stream open before the first
        // event, which may come much later.
        response.flushBuffer();

        logger.fine("event source opened for " + request.getRemoteAddr());
        ResponseSink sink = new ResponseSink(response.getOutputStream());
        // The sink is registered before onOpen so destroy can reach one whose EventSource is
        // already sending. The finally removes it even when onOpen throws.
        openSinks.add(sink);
        try {
            eventSource.onOpen(sink);
            // Blocks this request thread until the client is gone or the sink is closed. Write
            // errors end it quietly, so doGet then returns normally.
            sink.writeEvents();
        } finally {
            openSinks.remove(sink);
        }
        logger.fine("event source closed for " + request.getRemoteAddr());
    }

    /**
     * The server stops: the threads of the open connections end their responses.
     */
    @Override
    public void destroy() {
        // Closing wakes each writeEvents loop, so the open connections' threads return from doGet.
        // Producers blocked in event get the IOException.
        for (ResponseSink sink : openSinks)
            sink.close(new IOException("event source servlet destroyed"));
        super.destroy();
    }

    static class ResponseSink implements EventSource.Sink {
        private final OutputStream out;
        // the event waiting for the connection's thread, and why nothing more is written (null while open)
        private byte[] pending;
        private IOException failure;

        ResponseSink(OutputStream out) {
            this.out = out;
        }

        /**
         * Hands the event to the connection's thread and waits until it is written.
         */
        @Override
        public synchronized void event(String name, String data) throws IOException {
            // Each call builds its own array, so the identity tests below can tell this caller's
            // event from one handed in by another thread.
            byte[] event = String.format("event: %s\ndata: %s\n\n", name, data).getBytes(StandardCharsets.UTF_8);
            try {
                // Only one event waits at a time. Another producer blocks here until the writer
                // clears the slot, so events are written one by one in the order they take it.
                while (pending != null && failure == null)
                    wait();
                if (failure != null)
                    throw failure;
                pending = event;
                notifyAll();
                // wait releases the monitor, so writeEvents can take the event and close can run
                // while this caller waits.
                while (pending == event && failure == null)
                    wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("event not sent");
            }
            // The event is still in the slot only when the sink failed before writing it, so the
            // failure is thrown. An event written before a later close returns normally.
            if (pending == event)
                throw failure;
        }

        /**
         * Run by the connection's thread: writes each event handed to the sink until the client is
         * gone or the sink is closed.
         */
        void writeEvents() {
            try {
                while (true) {
                    byte[] event;
                    synchronized (this) {
                        while (pending == null && failure == null)
                            wait();
                        if (failure != null)
                            return;
                        event = pending;
                    }
                    // The write happens outside the lock, so close, from destroy or another
                    // thread, is not held up by a slow client.
                    out.write(event);
                    out.flush();
                    synchronized (this) {
                        // Clearing the slot releases the producer waiting in event and lets the
                        // next producer in.
                        pending = null;
                        notifyAll();
                    }
                }
            } catch (IOException e) {
                // the client is gone
                close(e);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                close(new InterruptedIOException("event source interrupted"));
            }
        }

        /**
         * Keeps the first cause, so a later close cannot replace the error producers already saw.
         * notifyAll wakes the writer and every waiting producer.
         */
        synchronized void close(IOException cause) {
            if (failure == null)
                failure = cause;
            notifyAll();
        }
    }
}
