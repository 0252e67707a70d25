/*
 * Maps the short keys in stream URLs to the URLs they stand for, held in a ConcurrentHashMap
 * shared by encode, decode and load. encode derives a key from the URL alone and tells the
 * subclass through added() only the first time that key appears. load fills the map back from the
 * subclass's own storage without calling added, so reloaded keys are not written back. As a
 * result, keys stay the same across restarts.
 */
package com.evvera.common.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * The keys of the /stream/&lt;type&gt;/&lt;key&gt; URLs and the URLs they stand for. encode() gives a URL
 * its key (the same URL always gets the same key); decode() gives the URL back, or null for a key
 * that was never given out, so only URLs this server handed out are fetched through its streams.
 * Subclasses keep the keys (FileUrlCache: in a file).
 */
public abstract class UpnpContext {
    private static final Logger logger = Logger.getLogger(UpnpContext.class.getName());

    private final Map<String, String> urls = new ConcurrentHashMap<>();

    public static class ResolvedStream {
        private final String url;

        ResolvedStream(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }

    // the first 16 bytes of the URL's SHA-256, in URL-safe Base64 (22 characters)
    public String encode(String url) {
        String key;
        try {
            // Because the key depends only on the URL's bytes, the same URL gets the same key in
            // every run, which lets stored keys match.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(url.getBytes(StandardCharsets.UTF_8));
            // 16 bytes make 128 bits, which is 22 Base64 characters without padding. The URL-safe
            // alphabet uses '-' and '_', so the key fits in a path segment.
            key = Base64.getUrlEncoder().withoutPadding().encodeToString(Arrays.copyOf(digest, 16));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        // putIfAbsent checks and inserts in one step, so when two threads encode the same URL at
        // once, only one of them calls added. Later calls return the key without calling it.
        if (urls.putIfAbsent(key, url) == null)
            added(key, url);
        return key;
    }

    // null for an unknown key
    public ResolvedStream decode(String key, boolean logUnknown) {
        // A null key is checked here because ConcurrentHashMap.get(null) would throw
        // NullPointerException.
        String url = key == null ? null : urls.get(key);
        if (url == null) {
            if (logUnknown)
                logger.warning("unknown stream key: " + key);
            return null;
        }
        return new ResolvedStream(url);
    }

    // a key read back from where the subclass keeps them
    protected void load(String key, String url) {
        // This uses a plain put and does not call added, so loading neither notifies the subclass
        // nor writes back.
        urls.put(key, url);
    }

    // a key given out for the first time
    protected abstract void added(String key, String url);

    public abstract void close();
}
