/*
 * Runs sh scripts, hands each process to ProcessErrorStreamReader on an executor, and reads the
 * collected stderr back through getStdErr, which waits on the returned Future. Needs a Unix shell
 * with head and /dev/zero.
 */
package com.evvera.common.utils;

import static org.junit.Assert.*;

import java.util.concurrent.*;
import org.junit.Test;

public class ProcessErrorStreamReaderTest {

    @SuppressWarnings("unchecked")
    private static Future<String> readStderr(ExecutorService executor, String script) throws Exception {
        return executor.submit(new ProcessErrorStreamReader(new ProcessBuilder("sh", "-c", script).start()));
    }

    @Test
    public void collectsStderrOfProcess() throws Exception {
        ExecutorService executor = Executors.newCachedThreadPool();
        try {
            assertEquals("err\n", ProcessErrorStreamReader.getStdErr(readStderr(executor, "echo out; echo err 1>&2")));
            // reads to the end but keeps at most 65535 bytes
            assertEquals(65535, ProcessErrorStreamReader.getStdErr(readStderr(executor, "head -c 70000 /dev/zero 1>&2")).length());
        } finally {
            // shutdownNow interrupts any reader still running so the pool threads do not outlive
            // the test.
            executor.shutdownNow();
        }
    }

    @Test
    public void getStdErrGivesNullAfterTwoSeconds() throws InterruptedException {
        long start = System.nanoTime();
        // A future that never completes makes getStdErr give up after about two seconds and return
        // null; the 1900 ms bound allows for timer slack.
        assertNull(ProcessErrorStreamReader.getStdErr(new CompletableFuture<>()));
        assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(1900));
    }
}
