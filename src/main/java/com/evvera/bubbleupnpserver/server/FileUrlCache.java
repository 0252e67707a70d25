/*
 * Makes the stream-key cache outlive restarts. The constructor replays the file's lines through
 * load, and each key that added is told of is appended to the same file. The writer opens lazily
 * and lives until close, and a later added reopens it.
 */
package com.evvera.bubbleupnpserver.server;

import com.evvera.common.utils.UpnpContext;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.logging.Logger;

/**
 * Stream keys kept in a file, one "key url" line each, so that stream URLs handed out before a
 * restart still resolve after it. A new key is appended as soon as it is given out.
 */
public class FileUrlCache extends UpnpContext {
    private static final Logger logger = Logger.getLogger(FileUrlCache.class.getName());

    private final File file;
    private Writer writer;

    public FileUrlCache(File file) {
        this.file = file;
        // With no file yet the cache starts empty, and the first added creates the file.
        if (!file.exists())
            return;
        try {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                int sep = line.indexOf(' ');
                if (sep > 0)
                    load(line.substring(0, sep), line.substring(sep + 1));
            }
        } catch (IOException e) {
            // readAllLines reads everything before any load, so a read error leaves the cache
            // empty rather than half loaded.
            logger.warning("cannot read url cache " + file + ": " + e);
        }
    }

    @Override
    protected synchronized void added(String key, String url) {
        try {
            if (writer == null)
                writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            writer.write(key + " " + url + "\n");
            // Flushed after every line, so a crash loses no key that was handed out.
            writer.flush();
        } catch (IOException e) {
            logger.warning("cannot write url cache " + file + ": " + e);
        }
    }

    @Override
    public synchronized void close() {
        if (writer == null)
            return;
        try {
            writer.close();
        } catch (IOException e) {
            logger.warning("cannot close url cache " + file + ": " + e);
        }
        // Nulled so that a later added opens the file again.
        writer = null;
    }
}
