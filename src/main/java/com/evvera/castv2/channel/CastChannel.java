/*
 * Owns one TLS socket that three kinds of thread use. Callers write frames through send, a
 * per-channel daemon reader thread parses incoming frames, and the shared heartbeat scheduler
 * writes PINGs. The constructor connects, schedules the heartbeat, starts the reader and only then
 * sends CONNECT, so anything done after construction can rely on the reader running. request and
 * the reader meet in the pending map: request registers a future under a fresh requestId, and the
 * reader completes it when a payload carries that id. Any I/O failure on either side ends in
 * close, which runs its work once and tells the listener.
 */
package com.evvera.castv2.channel;

import com.evvera.castv2.CastProtos;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Google Cast v2 channel to a cast device (messages of com.evvera.castv2.CastProtos): TLS to
 * the device's host and port, each CastMessage sent and read as its 4-byte big-endian length and
 * its bytes, with JSON payloads. The channel CONNECTs to the receiver, PINGs it every 5 s and
 * answers its PINGs; a request gets the next requestId and waits for the message that answers it.
 * Cast devices present a self-signed certificate, which senders accept: so does this channel (only
 * this one).
 */
public class CastChannel implements Closeable {
    private static final Logger log = Logger.getLogger(CastChannel.class.getName());

    public static final String NS_CONNECTION = "urn:x-cast:com.google.cast.tp.connection";
    public static final String NS_HEARTBEAT = "urn:x-cast:com.google.cast.tp.heartbeat";
    public static final String NS_RECEIVER = "urn:x-cast:com.google.cast.receiver";
    public static final String NS_MEDIA = "urn:x-cast:com.google.cast.media";
    public static final String RECEIVER_ID = "receiver-0";
    private static final String SENDER_ID = "sender-0";

    /**
     * One scheduler thread serves the PINGs of every channel. It is a daemon, so open channels
     * never keep the JVM from exiting.
     */
    private static final ScheduledExecutorService heartbeats = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "CastChannel-heartbeat");
        thread.setDaemon(true);
        return thread;
    });

    // extra logging of the cast messages (-logGoogleCastMessages)
    public static boolean logMessages = false;

    // the messages no request waits for (statuses the device sends on its own), and the end of the channel
    public interface Listener {
        /**
         * Called on the reader thread for every JSON payload except the receiver's CLOSE. This
         * includes heartbeat PINGs and answers that also complete a request.
         */
        void onMessage(String namespace, JSONObject payload);

        /**
         * Called once per channel, from close(), on whichever thread closed it: the reader, the
         * heartbeat or an outside caller.
         */
        void onClosed(CastChannel channel);
    }

    private final String name;
    private final SSLSocket socket;
    private final DataOutputStream out;
    private final Listener listener;
    /**
     * incrementAndGet makes the first id 1. A payload without requestId reads as 0 through optInt
     * and so never matches a pending request.
     */
    private final AtomicInteger requestIds = new AtomicInteger();
    /**
     * request() writes this map and the reader thread reads it, hence the concurrent map.
     */
    private final Map<Integer, CompletableFuture<JSONObject>> pending = new ConcurrentHashMap<>();
    private final ScheduledFuture<?> heartbeat;
    /**
     * Volatile so that the reader thread sees a close() made on another thread and skips its
     * "ended" log.
     */
    private volatile boolean closed;

    public CastChannel(String host, int port, Listener listener) throws IOException {
        this.name = host + ":" + port;
        this.listener = listener;
        try {
            SSLContext tls = SSLContext.getInstance("TLS");
            // No key managers means no client certificate is offered; AnyCertificate accepts
            // whatever chain the device presents.
            tls.init(null, new TrustManager[] { new AnyCertificate() }, null);
            socket = (SSLSocket) tls.getSocketFactory().createSocket();
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        try {
            // The connect waits at most 5000 ms. No read timeout is set, so the reader blocks
            // until data arrives or the socket is closed.
            socket.connect(new InetSocketAddress(host, port), 5000);
            socket.startHandshake();
            out = new DataOutputStream(socket.getOutputStream());
        } catch (IOException e) {
            // The constructor throws and no channel object exists to close later, so the socket is
            // released here.
            socket.close();
            throw e;
        }
        // The first PING goes 5 s after construction and each later one 5 s after the previous
        // send ends. A failed PING closes the channel.
        heartbeat = heartbeats.scheduleWithFixedDelay(() -> {
            try {
                send(NS_HEARTBEAT, RECEIVER_ID, new JSONObject().put("type", "PING"));
            } catch (IOException e) {
                close();
            }
        }, 5, 5, TimeUnit.SECONDS);
        DataInputStream in = new DataInputStream(socket.getInputStream());
        // The reader must run before any request, since only it completes the futures that
        // request() waits on.
        Thread reader = new Thread(() -> read(in), "CastChannel " + name);
        reader.setDaemon(true);
        reader.start();
        // The first frame sent opens the virtual connection to the platform receiver. The receiver
        // namespace requests go through this connection.
        connect(RECEIVER_ID);
    }

    // a virtual connection to the receiver or to a running app (its transportId)
    public void connect(String destinationId) throws IOException {
        send(NS_CONNECTION, destinationId, new JSONObject().put("type", "CONNECT"));
    }

    /**
     * Synchronized so that frames from callers, the heartbeat and the reader's PONGs never
     * interleave; each frame's length and bytes must be contiguous on the wire.
     */
    public synchronized void send(String namespace, String destinationId, JSONObject payload) throws IOException {
        if (logMessages)
            log.info(String.format("cast %s -> %s %s: %s", name, destinationId, namespace, payload));
        byte[] message = CastProtos.CastMessage.newBuilder()
                .setProtocolVersion(CastProtos.CastMessage.ProtocolVersion.CASTV2_1_0)
                .setSourceId(SENDER_ID)
                .setDestinationId(destinationId)
                .setNamespace(namespace)
                .setPayloadType(CastProtos.CastMessage.PayloadType.STRING)
                .setPayloadUtf8(payload.toString())
                .build().toByteArray();
        // writeInt writes big-endian, matching the 4-byte length prefix the reader expects.
        out.writeInt(message.length);
        out.write(message);
        out.flush();
    }

    /**
     * Sends the payload with a new requestId and returns the device's answer (the message with
     * that requestId), whatever its type. IOException when there is none within timeoutMs.
     */
    public JSONObject request(String namespace, String destinationId, JSONObject payload, int timeoutMs) throws IOException {
        int requestId = requestIds.incrementAndGet();
        CompletableFuture<JSONObject> answer = new CompletableFuture<>();
        // The future is registered before sending, so an answer that arrives immediately after the
        // send is not missed.
        pending.put(requestId, answer);
        try {
            // put adds requestId to the caller's own payload object and returns it, so the sent
            // JSON carries the id.
            send(namespace, destinationId, payload.put("requestId", requestId));
            return answer.get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            throw new IOException(String.format("no answer to %s from %s", payload.optString("type"), name));
        } catch (InterruptedException | java.util.concurrent.ExecutionException e) {
            throw new IOException(e);
        } finally {
            // The future is removed on every outcome, so a late answer finds no future. It still
            // reaches the listener.
            pending.remove(requestId);
        }
    }

    private void read(DataInputStream in) {
        try {
            while (true) {
                // A closed or ended stream makes readInt throw EOFException, an IOException, which
                // leaves the loop.
                byte[] message = new byte[in.readInt()];
                in.readFully(message);
                CastProtos.CastMessage castMessage = CastProtos.CastMessage.parseFrom(message);
                if (logMessages)
                    log.info(String.format("cast %s <- %s %s: %s", name, castMessage.getSourceId(), castMessage.getNamespace(), castMessage.getPayloadUtf8()));
                JSONObject payload;
                try {
                    payload = new JSONObject(castMessage.getPayloadUtf8());
                } catch (JSONException e) {
                    log.warning(String.format("cast %s: not a JSON payload: %s", name, castMessage.getPayloadUtf8()));
                    // A payload that is not JSON is logged and skipped; the channel stays open.
                    continue;
                }
                // A device PING is answered with a PONG to its source, and the PING then still
                // goes on to the pending lookup and the listener.
                if (castMessage.getNamespace().equals(NS_HEARTBEAT) && "PING".equals(payload.optString("type")))
                    send(NS_HEARTBEAT, castMessage.getSourceId(), new JSONObject().put("type", "PONG"));
                else if (castMessage.getNamespace().equals(NS_CONNECTION) && "CLOSE".equals(payload.optString("type")) && castMessage.getSourceId().equals(RECEIVER_ID))
                    break;
                CompletableFuture<JSONObject> answer = pending.get(payload.optInt("requestId"));
                if (answer != null)
                    answer.complete(payload);
                listener.onMessage(castMessage.getNamespace(), payload);
            }
        } catch (IOException e) {
            if (!closed)
                log.info(String.format("cast channel %s ended: %s", name, e));
        }
        // Reached after a receiver CLOSE or a read failure. When close() is already running on
        // another thread, this call returns at once.
        close();
    }

    @Override
    public void close() {
        // The test-and-set happens under the lock so that only the first caller proceeds. The rest
        // runs outside the monitor that send() also uses.
        synchronized (this) {
            if (closed)
                return;
            closed = true;
        }
        // cancel(false) leaves a PING that is already being sent to finish rather than
        // interrupting it.
        heartbeat.cancel(false);
        try {
            // Closing the socket makes the reader's blocking read throw, which ends the reader
            // thread.
            socket.close();
        } catch (IOException e) {
            log.warning("closing the cast channel failed: " + e);
        }
        listener.onClosed(this);
    }

    /**
     * Accepts any certificate chain: both check methods return without throwing, and no issuer is
     * listed as accepted.
     */
    private static class AnyCertificate implements X509TrustManager {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }
}
