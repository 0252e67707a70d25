package com.evvera.common.utils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeoutException;
import java.util.logging.Logger;

/**
 * call() blocks until the process's stderr reaches end of stream, so it is run as a Future and its
 * result collected with getStdErr.
 */
public class ProcessErrorStreamReader implements Callable {
    private static final Logger logger = Logger.getLogger(ProcessErrorStreamReader.class.getName());

    Process process;
    StringWriter stderrBuffer = new StringWriter();

    public ProcessErrorStreamReader(Process _process) {
        process = _process;
    }
    public String readErrorStream() {
        BufferedInputStream in = new BufferedInputStream(process.getErrorStream());
        int c;
        int idx = 0;

        try {
            while((c = in.read()) != -1) {
                // At most 65535 bytes are kept, but reading continues to end of stream so the
                // process does not block on a full stderr pipe.
                if(idx < 65535)        // keep reading but do not append more than max length to reduce memory requirements
                    stderrBuffer.write(c);
                ++idx;
            }
        } catch(IOException e) { /* ignore */ }

        return stderrBuffer.toString();
    }

    // return error stream and returns null if no error stream was received in < 2s
    public static String getStdErr(Future<String> errFuture) throws InterruptedException {
        try {
            // Waits up to 2000 ms. A TimeoutException becomes null, while InterruptedException
            // passes to the caller.
            return ThreadUtils.getWithTimeout("ProcessErrorStreamReader.getStdErr", errFuture, 2000);
        } catch (TimeoutException e) {
            return null;
        }
    }

    @Override
    public Object call() {
        return readErrorStream();
    }

}
