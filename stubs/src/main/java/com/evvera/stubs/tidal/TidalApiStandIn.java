/*
 * Stands in for the TIDAL web API (the auth.tidal.com token endpoint and the api.tidal.com v1 calls)
 * for tests and local runs. It answers only the calls com.evvera.tidal.TidalClient makes, from the
 * accounts, tracks and favourites it holds. A subscription is not active unless set. Plain HTTP on
 * the loopback address; the caller's OkHttpClient sends the requests here. Error subStatus codes
 * are the stand-in's own, except 4006, the one TidalClient retries.
 */
package com.evvera.stubs.tidal;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

public class TidalApiStandIn implements Closeable {

    // the one error TidalClient retries; the stand-in answers it while a track's stream is not ready
    public static final int SUB_STATUS_STREAM_NOT_READY = 4006;
    // the stand-in's own code for playback without an active subscription
    public static final int SUB_STATUS_NO_SUBSCRIPTION = 4005;

    private static class Account {
        String userId;
        String username;
        String countryCode;
        String subscriptionType;
        String highestSoundQuality;
        final Map<String, List<Favorite>> favorites = new HashMap<>();
    }

    private static class Favorite {
        String id;
        Date created;
    }

    private static class Track {
        String id;
        String title;
        String streamUrl;
        long streamReadyAt;
    }

    private static class ApiError extends Exception {
        final int status;
        final int subStatus;

        ApiError(int status, int subStatus, String message) {
            super(message);
            this.status = status;
            this.subStatus = subStatus;
        }
    }

    private final HttpServer server;
    private final Gson gson = new Gson();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, String> refreshTokens = new HashMap<>(); // refresh token -> userId
    private final Map<String, String> accessTokens = new HashMap<>(); // access token -> userId
    private final Map<String, String> sessions = new HashMap<>(); // sessionId -> userId
    private final Map<String, Track> tracks = new HashMap<>();

    public TidalApiStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public synchronized void addAccount(String userId, String username, String countryCode, String refreshToken) {
        Account account = new Account();
        account.userId = userId;
        account.username = username;
        account.countryCode = countryCode;
        accounts.put(userId, account);
        refreshTokens.put(refreshToken, userId);
    }

    /**
     * The API no longer knows the account; the token endpoint still grants its refresh token.
     */
    public synchronized void removeAccount(String userId) {
        accounts.remove(userId);
    }

    public synchronized void setSubscription(String userId, String type, String highestSoundQuality) {
        accounts.get(userId).subscriptionType = type;
        accounts.get(userId).highestSoundQuality = highestSoundQuality;
    }

    /**
     * Until streamReadyAt (System.currentTimeMillis() time) the track's playback info is refused.
     */
    public synchronized void addTrack(String id, String title, String streamUrl, long streamReadyAt) {
        Track track = new Track();
        track.id = id;
        track.title = title;
        track.streamUrl = streamUrl;
        track.streamReadyAt = streamReadyAt;
        tracks.put(id, track);
    }

    /**
     * type is "tracks" or "albums"; a null created date is left out of the favourite's JSON.
     */
    public synchronized void addFavorite(String userId, String type, String itemId, Date created) {
        Favorite favorite = new Favorite();
        favorite.id = itemId;
        favorite.created = created;
        accounts.get(userId).favorites.computeIfAbsent(type, k -> new ArrayList<>()).add(favorite);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object answer;
        try {
            answer = answer(exchange);
        } catch (ApiError e) {
            status = e.status;
            answer = map("status", e.status, "subStatus", e.subStatus, "userMessage", e.getMessage());
        }
        if (answer == null) {
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
            return;
        }
        byte[] body = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized Object answer(HttpExchange exchange) throws IOException, ApiError {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);

        if (method.equals("POST") && path.equals("/v1/oauth2/token")) {
            return refreshToken(parseForm(body));
        }

        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String accessToken = authorization == null ? null : authorization.replaceFirst("^Bearer ", "");
        String userId = accessTokens.get(accessToken);
        if (userId == null) {
            throw new ApiError(401, 11002, "invalid access token");
        }
        Account account = accounts.get(userId);
        if (account == null) {
            throw new ApiError(401, 11003, "account not found");
        }
        String sessionId = exchange.getRequestHeaders().getFirst("X-Tidal-SessionId");
        if (sessionId != null && !userId.equals(sessions.get(sessionId))) {
            throw new ApiError(401, 11004, "invalid session");
        }

        String[] p = path.split("/");
        if (method.equals("GET") && path.equals("/v1/sessions")) {
            String newSessionId = UUID.randomUUID().toString();
            sessions.put(newSessionId, userId);
            return map("sessionId", newSessionId, "userId", userId, "countryCode", account.countryCode);
        }
        if (method.equals("POST") && path.equals("/v1/logout")) {
            sessions.remove(sessionId);
            accessTokens.remove(accessToken);
            return null;
        }
        if (method.equals("GET") && p.length >= 4 && p[2].equals("users")) {
            if (!p[3].equals(userId)) {
                throw new ApiError(403, 0, "not your user");
            }
            if (p.length == 4) {
                return map("id", userId, "username", account.username, "countryCode", account.countryCode);
            }
            if (p.length == 5 && p[4].equals("subscription")) {
                boolean active = account.subscriptionType != null;
                return map("status", active ? "ACTIVE" : "NO_SUBSCRIPTION",
                        "subscription", active ? map("type", account.subscriptionType) : null,
                        "highestSoundQuality", active ? account.highestSoundQuality : null);
            }
            if (p.length == 6 && p[4].equals("favorites")) {
                return favoritesPage(account.favorites.getOrDefault(p[5], new ArrayList<>()), p[5], query);
            }
        }
        if (method.equals("GET") && p.length >= 4 && p[2].equals("tracks")) {
            Track track = tracks.get(p[3]);
            if (track == null) {
                throw new ApiError(404, 2001, "track not found");
            }
            if (query.get("countryCode") == null) {
                throw new ApiError(400, 1002, "countryCode parameter missing");
            }
            if (p.length == 4) {
                return trackJson(track);
            }
            if (p.length == 5 && p[4].equals("playbackinfopostpaywall")) {
                return playbackInfo(account, track, query);
            }
        }
        throw new ApiError(404, 0, "not found: " + method + " " + path);
    }

    private Object refreshToken(Map<String, String> form) throws ApiError {
        if (!"refresh_token".equals(form.get("grant_type"))) {
            throw new ApiError(400, 0, "unsupported grant_type");
        }
        String userId = refreshTokens.get(form.get("refresh_token"));
        if (userId == null) {
            throw new ApiError(400, 0, "invalid refresh_token");
        }
        String accessToken = UUID.randomUUID().toString();
        accessTokens.put(accessToken, userId);
        // Access tokens here never lapse and are dropped only by logout, though expires_in
        // announces 3600 seconds, after which an OAuth 2.0 server such as TIDAL's refuses the
        // token; no client_id in the form is checked.
        return map("access_token", accessToken, "token_type", "Bearer", "expires_in", 3600);
    }

    private Object favoritesPage(List<Favorite> favorites, String type, Map<String, String> query) {
        // The order and orderDirection parameters that TIDAL accepts are ignored here, so items
        // always come in the order they were added.
        int offset = query.containsKey("offset") ? Integer.parseInt(query.get("offset")) : 0;
        int limit = query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : 10;
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));

        List<Object> items = new ArrayList<>();
        for (int i = offset; i < Math.min(offset + limit, favorites.size()); i++) {
            Favorite favorite = favorites.get(i);
            Track track = type.equals("tracks") ? tracks.get(favorite.id) : null;
            items.add(map("created", favorite.created == null ? null : iso.format(favorite.created),
                    "item", track != null ? trackJson(track) : map("id", favorite.id)));
        }
        return map("limit", limit, "offset", offset, "totalNumberOfItems", favorites.size(), "items", items);
    }

    private Object playbackInfo(Account account, Track track, Map<String, String> query) throws ApiError {
        // Only audioquality is required here, while TIDAL also takes playbackmode and
        // assetpresentation, which this stub ignores; the quality is echoed as asked even above
        // the account's highestSoundQuality, where TIDAL answers the quality it grants.
        if (query.get("audioquality") == null) {
            throw new ApiError(400, 1002, "audioquality parameter missing");
        }
        if (account.subscriptionType == null) {
            throw new ApiError(401, SUB_STATUS_NO_SUBSCRIPTION, "no active subscription");
        }
        if (System.currentTimeMillis() < track.streamReadyAt) {
            throw new ApiError(401, SUB_STATUS_STREAM_NOT_READY, "stream not ready");
        }
        // The manifest holds only mimeType and urls, whereas a TIDAL BTS manifest also names
        // codecs and encryptionType.
        String manifest = gson.toJson(map("mimeType", "audio/flac", "urls", List.of(track.streamUrl)));
        return map("trackId", track.id, "audioQuality", query.get("audioquality"),
                "manifestMimeType", "application/vnd.tidal.bts",
                "manifest", Base64.getEncoder().encodeToString(manifest.getBytes(StandardCharsets.UTF_8)));
    }

    private Map<String, Object> trackJson(Track track) {
        // A TIDAL track carries many more fields, such as duration, artists and album, and here
        // allowStreaming is always true.
        return map("id", track.id, "title", track.title, "allowStreaming", true,
                "streamReady", System.currentTimeMillis() >= track.streamReadyAt);
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static Map<String, String> parseForm(String s) {
        Map<String, String> form = new HashMap<>();
        if (s == null || s.isEmpty()) {
            return form;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            form.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return form;
    }
}
