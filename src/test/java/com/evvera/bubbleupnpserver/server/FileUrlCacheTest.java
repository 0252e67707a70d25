/*
 * Checks that FileUrlCache gives each URL one stable key, keeps the mapping in its file across a
 * close and reopen, and returns null for a key it never gave out.
 */
package com.evvera.bubbleupnpserver.server;

import static org.junit.Assert.*;

import java.io.File;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUrlCacheTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    // keys given out before a restart still resolve after it; unknown keys don't
    @Test
    public void keysOutliveARestart() throws Exception {
        File file = new File(tmp.getRoot(), "urlcache.dat");
        FileUrlCache cache = new FileUrlCache(file);
        String key = cache.encode("http://10.0.0.2:8200/a b.flac");
        assertEquals(key, cache.encode("http://10.0.0.2:8200/a b.flac"));
        assertNotEquals(key, cache.encode("http://10.0.0.2:8200/other.flac"));
        // Closed before reopening so that the new instance reads what this one wrote.
        cache.close();

        FileUrlCache reopened = new FileUrlCache(file);
        assertEquals("http://10.0.0.2:8200/a b.flac", reopened.decode(key, false).getUrl());
        assertNull(reopened.decode("nosuchkey", false));
        // Two distinct URLs make two lines; encoding the same URL again added none.
        assertEquals(2, java.nio.file.Files.readAllLines(file.toPath()).size());
    }
}
