/*
 * Finds and runs the ffmpeg and ffprobe programs for the servlets. It either streams a transcode
 * into an OutputStream (runFFMPEG) or captures a program's text output (getFFmpegTextOuput),
 * draining stderr on a background task and logging it only when the exit code is not zero. For
 * remote sources, input arguments come from the request headers plus, for raw big-endian PCM named
 * by the Content-Type, explicit format, rate and channel flags. getCachedFFProbeInfo passes those
 * arguments to ffprobe, or uses the remote probe service, and remembers results in a shared LRU
 * map guarded by its own monitor. detectFFmpegCapabilities turns the installed binaries into the
 * capability bits that getCachedFFProbeInfo later reads back from Options, including whether
 * ffprobe runs.
 */
package com.evvera.upnp.servlets;

import com.evvera.bubbleupnpserver.server.Main;
import com.evvera.bubbleupnpserver.server.Options;
import com.evvera.bubbleupnpserver.server.servlets.DlnaProbeHelper;
import com.evvera.bubbleupnpserver.shared.FFMPEGCapabilities;
import com.evvera.common.utils.BitUtils;
import com.evvera.common.utils.HttpUtils;
import com.evvera.common.utils.ProcessErrorStreamReader;
import com.evvera.upnp.ffprobe.AudioStreamInfo;
import com.evvera.upnp.ffprobe.FFProbeInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;
import org.jupnp.util.MimeType;

/**
 * Builds and runs ffmpeg and ffprobe (from the -ffmpegDir directory when one is set, else from the
 * PATH), and keeps the last probe results.
 */
public class FFMpegUtils {
    private static final Logger logger = Logger.getLogger(FFMpegUtils.class.getName());

    /**
     * Upper bound on cached probe results; the 51st distinct key pushes out the least recently
     * used entry.
     */
    private static final int PROBE_CACHE_SIZE = 50;

    /**
     * Access order (the third constructor argument, true) makes get() move an entry to the tail,
     * so removeEldestEntry drops the least recently read or written entry; the map is not
     * synchronized itself, so every access locks on it.
     */
    private static final Map<String, FFProbeInfo> probeCache = new LinkedHashMap<String, FFProbeInfo>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, FFProbeInfo> eldest) {
            return size() > PROBE_CACHE_SIZE;
        }
    };

    /**
     * Subclass of IOException, so callers that handle I/O failure also handle a non-zero ffmpeg
     * exit; the message carries the code.
     */
    public static class FfmpegExecRetCodeException extends IOException {
        public FfmpegExecRetCodeException(int retCode) {
            super("ffmpeg exit code: " + retCode);
        }
    }

    // "-headers" and the headers, one "Name: value" line each; none for no headers
    public static List<String> getHeadersParam(Map<String, String> headers) {
        // Null and empty maps both give a fresh mutable list, because getInputArgs appends to
        // whatever it gets back.
        if (headers == null || headers.isEmpty())
            return new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        // Example: {User-Agent: X, Cookie: a=1} becomes the single value "User-Agent: X\r\nCookie:
        // a=1\r\n" in the map's iteration order, passed as one argument after "-headers".
        for (Map.Entry<String, String> header : headers.entrySet())
            sb.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
        return new ArrayList<>(Arrays.asList("-headers", sb.toString()));
    }

    /**
     * The arguments that go before "-i url": the HTTP headers, and for raw PCM served as
     * audio/L16 or audio/L24 (which ffmpeg can't recognise) its sample format, rate and channels,
     * read from the Content-Type.
     */
    public static Collection<String> getFFmpegL16InputArgs(String url, Map<String, String> headers) {
        return getInputArgs(getPcmType(url, headers), headers);
    }

    /**
     * The result must go before "-i", because ffmpeg applies format and header options to the
     * input that follows them.
     */
    private static List<String> getInputArgs(MimeType pcmType, Map<String, String> headers) {
        List<String> args = getHeadersParam(headers);
        if (pcmType != null) {
            // Example: audio/L16;rate=48000;channels=1 gives -f s16be -ar 48000 -ac 1; audio/L24
            // without parameters gives -f s24be -ar 44100 -ac 2.
            args.addAll(Arrays.asList("-f", pcmType.getSubtype().equalsIgnoreCase("L24") ? "s24be" : "s16be",
                    "-ar", pcmType.getParameters().getOrDefault("rate", "44100"),
                    "-ac", pcmType.getParameters().getOrDefault("channels", "2")));
        }
        return args;
    }

    // the Content-Type of an http URL when it is audio/L16 or audio/L24, else null
    private static MimeType getPcmType(String url, Map<String, String> headers) {
        // The prefix test also admits https; local paths and other schemes never trigger a
        // Content-Type lookup.
        if (!url.startsWith("http"))
            return null;
        try {
            String contentType = HttpUtils.getContentType(Main.getInstance().getHttpClient(), url, headers);
            if (contentType == null)
                return null;
            // MimeType.valueOf throws IllegalArgumentException on a malformed value; it is caught
            // below, so a bad header only costs a warning and the source counts as non-PCM.
            MimeType type = MimeType.valueOf(contentType);
            if ("audio".equalsIgnoreCase(type.getType()) && (type.getSubtype().equalsIgnoreCase("L16") || type.getSubtype().equalsIgnoreCase("L24")))
                return type;
        } catch (IOException | IllegalArgumentException e) {
            logger.warning(String.format("cannot get Content-Type of %s: %s", url, e));
        }
        return null;
    }

    /**
     * The ffprobe result of a URL, kept for the last URLs probed (by URL and cacheKey). A failed
     * probe gives a result without streams and is not kept. allowCloud: the remote probe service
     * (DlnaProbeHelper.probeMediaUrl) stands in for a missing local ffprobe (no FFPROBE_FOUND).
     */
    public static FFProbeInfo getCachedFFProbeInfo(String url, String cacheKey, Map<String, String> headers, boolean allowCloud) {
        // Composite key, so one URL probed under different cacheKey values is cached separately; a
        // null cacheKey becomes the text "null" by string concatenation.
        String key = url + "|" + cacheKey;
        // The lock covers only the lookup and the insert, and the probe runs without it, so two
        // concurrent misses on one key may both probe and the later put wins.
        synchronized (probeCache) {
            FFProbeInfo info = probeCache.get(key);
            if (info != null)
                return info;
        }

        // Null means seekability unknown: not an http URL, or the range check failed. The timeout
        // is the ffprobe setting in milliseconds, e.g. 10 s gives 10000.
        Boolean seekable = null;
        if (url.startsWith("http")) {
            try {
                seekable = HttpUtils.supportsRanges(Main.getInstance().getHttpClient(), url, headers, 1000 * Main.getInstance().getOptions().getFFProbeTimeoutSec());
            } catch (IOException e) {
                logger.warning(String.format("cannot tell if %s is seekable: %s", url, e));
            }
        }

        // Order is show options, then headers and PCM format, then -i url, so the format flags
        // bind to that input.
        List<String> args = new ArrayList<>(Arrays.asList("-show_format", "-show_streams"));
        MimeType pcmType = getPcmType(url, headers);
        args.addAll(getInputArgs(pcmType, headers));
        args.addAll(Arrays.asList("-i", url));
        FFProbeInfo info;
        try {
            // The remote probe runs only when allowCloud is true and the capability bits lack
            // FFPROBE_FOUND; it gets the URL and headers but none of these args.
            if (allowCloud && !BitUtils.isFlagSet(Main.getInstance().getOptions().getFFMPEGCapabilities(), FFMPEGCapabilities.FFPROBE_FOUND))
                info = DlnaProbeHelper.probeMediaUrl(url, null, headers, 1000 * Main.getInstance().getOptions().getFFProbeTimeoutSec());
            else
                info = new FFProbeInfo(url, getFFmpegTextOuput("ffprobe", args), false, seekable, false);
        } catch (IOException e) {
            logger.warning(String.format("ffprobe failed on %s: %s", url, e));
            // A failure returns an FFProbeInfo with null output and caches nothing, so the next
            // call probes again.
            return new FFProbeInfo(url, null, false, seekable, false);
        }

        AudioStreamInfo audioStream = info.getAudioStream();
        // With forced raw input ffprobe reports a generic PCM codec, so the codec is replaced by
        // the Content-Type subtype in upper case, e.g. "L16", whichever probe path ran.
        if (audioStream != null && pcmType != null)
            audioStream.codec = pcmType.getSubtype().toUpperCase(Locale.ROOT);
        synchronized (probeCache) {
            probeCache.put(key, info);
        }
        return info;
    }

    // program ("ffmpeg", "ffprobe") is the first argument
    public static ProcessBuilder createFFMpegProcessBuilder(List<String> cmd) {
        // Copied so the caller's list stays unchanged; only element 0 is rewritten, e.g. "ffprobe"
        // with -ffmpegDir /opt/ff becomes /opt/ff/ffprobe.
        List<String> command = new ArrayList<>(cmd);
        File ffmpegDir = Main.getInstance().getOptions().getFFMpegDirFile();
        if (ffmpegDir != null)
            command.set(0, new File(ffmpegDir, command.get(0)).getPath());
        return new ProcessBuilder(command);
    }

    // what the process wrote on its error output (ProcessErrorStreamReader's future)
    @SuppressWarnings("unchecked")
    public static void logFfmpegOutput(Future<?> errorTaskFuture) throws InterruptedException {
        // Unchecked cast: callers must pass the future obtained by submitting a
        // ProcessErrorStreamReader.
        String stderr = ProcessErrorStreamReader.getStdErr((Future<String>) errorTaskFuture);
        if (stderr != null)
            logger.warning("ffmpeg output:\n" + stderr);
    }

    public static long runFFMPEG(List<String> cmd, OutputStream out) throws IOException {
        // No skip, no padding and the default 64 KB buffer.
        return runFFMPEG(cmd, out, 0, 0, 0);
    }

    /**
     * Runs ffmpeg and copies its output to out: prependSize zero bytes first, then the output less
     * its first skipSize bytes, through a buffer of bufferSize bytes (0: 64 KB). Returns the bytes
     * written; FfmpegExecRetCodeException when ffmpeg fails. The process is ended when out fails
     * (the client went away).
     */
    public static long runFFMPEG(List<String> cmd, OutputStream out, int skipSize, long prependSize, int bufferSize) throws IOException {
        Process proc = createFFMpegProcessBuilder(cmd).start();
        logger.info("ffmpeg started: " + String.join(" ", cmd));
        // stderr is read on its own task from the start, so the process cannot block on a full
        // error pipe while stdout is being copied.
        Future<?> errorTaskFuture = Config.INSTANCE.getTaskExecutor().submit("FFMpegUtils-ProcessErrorStreamReader.nolog", new ProcessErrorStreamReader(proc));
        try {
            // Closing stdin gives the process end of input at once; nothing is ever written to it.
            proc.getOutputStream().close();
            long written = 0;
            // Padding counts toward the return value, e.g. prependSize 8 and 1000 copied bytes
            // return 1008.
            for (; written < prependSize; written++)
                out.write(0);
            InputStream in = proc.getInputStream();
            // Skipped bytes are not counted; if the output ends before skipSize bytes, commons-io
            // throws and finally destroys the process.
            IOUtils.skipFully(in, skipSize);
            // Copying runs until ffmpeg closes stdout or a write to out throws; in the latter case
            // the exception propagates without waiting for the exit code.
            written += IOUtils.copyLarge(in, out, new byte[bufferSize > 0 ? bufferSize : 65536]);
            // The exit status is checked only after all output is copied, so a failing transcode
            // may already have written data to out.
            int retCode = proc.waitFor();
            if (retCode != 0) {
                logFfmpegOutput(errorTaskFuture);
                throw new FfmpegExecRetCodeException(retCode);
            }
            return written;
        } catch (InterruptedException e) {
            throw new IOException("interrupted", e);
        } finally {
            // Runs on every path, a client disconnect included: it cancels the stderr task and
            // kills ffmpeg if it is still running.
            errorTaskFuture.cancel(true);
            proc.destroy();
        }
    }

    /**
     * Runs program with args (ffprobe's timeout option applies) and returns what it writes on its
     * standard output; IOException when it fails or runs out of time.
     */
    public static String getFFmpegTextOuput(String program, List<String> args) throws IOException {
        List<String> cmd = new ArrayList<>();
        cmd.add(program);
        cmd.addAll(args);
        Process proc = createFFMpegProcessBuilder(cmd).start();
        Future<?> errorTaskFuture = Config.INSTANCE.getTaskExecutor().submit(program + "-ProcessErrorStreamReader.nolog", new ProcessErrorStreamReader(proc));
        // stdout is also drained on a task, so the process never stalls on a full pipe while
        // waitFor is pending.
        Future<String> output = Config.INSTANCE.getTaskExecutor().submit(program + "-output.nolog",
                () -> IOUtils.toString(proc.getInputStream(), "UTF-8"));
        try {
            proc.getOutputStream().close();
            Options options = Main.getInstance().getOptions();
            // This timeout applies to every program run through here, including the ffmpeg
            // listings in detectFFmpegCapabilities.
            if (!proc.waitFor(options.getFFProbeTimeoutSec(), TimeUnit.SECONDS))
                throw new IOException(String.format("%s timed out after %d s", program, options.getFFProbeTimeoutSec()));
            if (proc.exitValue() != 0) {
                logFfmpegOutput(errorTaskFuture);
                throw new IOException(String.format("%s exit code: %d", program, proc.exitValue()));
            }
            // The reader task ends at end of stream, which follows process exit, so get() returns
            // the complete text.
            return output.get();
        } catch (InterruptedException | java.util.concurrent.ExecutionException e) {
            // ExecutionException here wraps a failure of the stdout reader task.
            throw new IOException(e);
        } finally {
            errorTaskFuture.cancel(true);
            // After a timeout this kills the process that is still running.
            proc.destroy();
        }
    }

    /**
     * What the ffmpeg in use can do, as FFMPEGCapabilities flags: read from its lists of encoders,
     * muxers and filters, its build configuration and its full help, with FFPROBE_FOUND when ffprobe
     * runs too. Sets the MP3 encoder (libmp3lame) and the AAC encoder (libfdk_aac, else ffmpeg's
     * aac) on options. 0 when ffmpeg can't be run.
     */
    public static int detectFFmpegCapabilities(Options options) {
        Set<String> encoders, muxers, filters;
        String buildconf, help;
        try {
            encoders = getListedNames("-encoders");
            muxers = getListedNames("-muxers");
            filters = getListedNames("-filters");
            buildconf = getFFmpegTextOuput("ffmpeg", Arrays.asList("-hide_banner", "-buildconf"));
            help = getFFmpegTextOuput("ffmpeg", Arrays.asList("-hide_banner", "-h", "full"));
        } catch (IOException e) {
            // A failure of any one of the five ffmpeg calls yields zero capabilities, even when
            // the others succeeded.
            logger.warning("cannot run ffmpeg, no transcoding: " + e);
            return 0;
        }
        int caps = 0;
        if (encoders.contains("libmp3lame")) {
            caps |= FFMPEGCapabilities.MP3_ENCODER;
            // Without libmp3lame no MP3 encoder is set here, and the option keeps whatever value
            // it had.
            options.setMP3Encoder("libmp3lame");
        }
        // Always set and without a capability bit: libfdk_aac when listed, otherwise the name aac,
        // which is not checked against the list.
        options.setAACEncoder(encoders.contains("libfdk_aac") ? "libfdk_aac" : "aac");
        if (encoders.contains("libvorbis"))
            caps |= FFMPEGCapabilities.VORBIS_ENCODER;
        if (muxers.contains("matroska"))
            caps |= FFMPEGCapabilities.MATROSKA_ENCODER;
        if (encoders.contains("libx264"))
            caps |= FFMPEGCapabilities.H264_ENCODER_LIBX264;
        if (filters.contains("scale"))
            caps |= FFMPEGCapabilities.SCALE_FILTER;
        if (encoders.contains("flac"))
            caps |= FFMPEGCapabilities.FLAC_ENCODER;
        if (buildconf.contains("--enable-libsoxr"))
            caps |= FFMPEGCapabilities.SUPPORTS_SOX;
        // The trailing space matches the whole option name in the help text, so a longer option
        // that shares the prefix does not count.
        if (help.contains("-id3v2_version "))
            caps |= FFMPEGCapabilities.MP3_ID3V2_OPTION;
        if (help.contains("-ignore_unknown "))
            caps |= FFMPEGCapabilities.SUPPORTS_IGNORE_UNKNOWN_OPTION;
        if (help.contains("-seekable "))
            caps |= FFMPEGCapabilities.FFMPEG_SEEKABLE_OPTION;
        // ffprobe is checked last and on its own: failure only leaves FFPROBE_FOUND unset and
        // keeps the ffmpeg bits.
        try {
            getFFmpegTextOuput("ffprobe", Arrays.asList("-version"));
            caps |= FFMPEGCapabilities.FFPROBE_FOUND;
        } catch (IOException e) {
            logger.warning("cannot run ffprobe: " + e);
        }
        return caps;
    }

    // the names in "ffmpeg -encoders" (-muxers, -filters): the second word of each line
    private static Set<String> getListedNames(String listOption) throws IOException {
        Set<String> names = new HashSet<>();
        for (String line : getFFmpegTextOuput("ffmpeg", Arrays.asList("-hide_banner", listOption)).split("\n")) {
            // Example: the encoder line " A..... libmp3lame  libmp3lame MP3 ..." yields
            // "libmp3lame". Header and legend lines add unrelated second words, which match
            // nothing because only exact names are looked up; blank and one-word lines are
            // skipped.
            String[] words = line.trim().split("\\s+");
            if (words.length > 1)
                names.add(words[1]);
        }
        return names;
    }
}
