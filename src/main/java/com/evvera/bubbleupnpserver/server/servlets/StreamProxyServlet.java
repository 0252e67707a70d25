/*
 * Serves media URLs that are encoded in the request path, either by proxying the source through
 * the inherited proxy machinery or by running it through an ffmpeg process. service splits the
 * path into a stream type and an encoded stream and decodes the stream with the UpnpContext. Audio
 * requests with bitrate or format go to transcodeAudio, video requests with any parameter go to
 * transcodeVideo, and image requests with w or h are forwarded to the image path; everything else
 * falls back to super.service, which calls proxyHttpURI and createHttpExchange. Transcodes run
 * between acquire and release of the inherited system sleep manager. The UriSigner is created in
 * init, so proxying relies on init having run first.
 */
package com.evvera.bubbleupnpserver.server.servlets;

import com.evvera.bubbleupnpserver.server.Constants;
import com.evvera.bubbleupnpserver.server.Main;
import com.evvera.bubbleupnpserver.server.Options;
import com.evvera.bubbleupnpserver.shared.FFMPEGCapabilities;
import com.evvera.common.SystemSleepManager;
import com.evvera.common.utils.AudioUtils;
import com.evvera.common.utils.BitUtils;
import com.evvera.common.utils.MimeTypeUtils;
import com.evvera.common.utils.HttpUtils;
import com.evvera.common.utils.ProcessErrorStreamReader;
import com.evvera.common.utils.StrUtils;
import com.evvera.common.utils.UpnpContext;
import com.evvera.common.utils.UriSigner;
import com.evvera.common.utils.codec.StringDecoder;
import com.evvera.upnp.ffprobe.AudioStreamInfo;
import com.evvera.upnp.servlets.Config;
import com.evvera.upnp.servlets.FFMpegUtils;
import com.evvera.upnp.servlets.JettyUtils;
import com.evvera.upnp.servlets.ProxyServlet;
import com.evvera.upnp.utils.didl.DIDLObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jetty.continuation.Continuation;
import org.eclipse.jetty.client.HttpExchange;
import org.eclipse.jetty.http.HttpHeaders;
import org.eclipse.jetty.http.HttpURI;
import org.eclipse.jetty.io.Buffer;
import org.eclipse.jetty.io.EofException;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.B64Code;

public class StreamProxyServlet extends ProxyServlet {
    private final static Logger logger = Logger.getLogger(StreamProxyServlet.class.getName());

    /**
     * Decodes the encoded path segment into a ResolvedStream; service and proxyHttpURI both reject
     * the request when it yields null or a null URL.
     */
    private UpnpContext urlResolver;

    /**
     * Allowed values of the bitrate parameter, in kilobits per second; transcodeAudio multiplies
     * the chosen one by 1000 for -ab, so 192 becomes 192000.
     */
    public static final List<Integer> validBitrates = Arrays.asList(
            64,
            128,
            192,
            256,
            320
    );

    public static final List<Integer> extraBitrates = Arrays.asList(
            245
    );

    // the options a video transcode's args may hold, each followed by one plain value (stream
    // selection, subtitle codec, audio bitrate), so no file or filter of the client's reaches ffmpeg
    public static final List<String> validTranscodingArgs = Arrays.asList(
            "-map",
            "-c:s",
            "-ab"
    );

    /**
     * Created in init rather than in the constructor, so proxyHttpURI must not run before init; it
     * resolves source redirects before proxying.
     */
    private UriSigner uriSigner;

    @Override
    protected String getServletName() {
        return "StreamProxyServlet";
    }

    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        // Adds content-length to the inherited set of header names that the base proxy leaves out
        // when it copies headers.
        _DontProxyHeaders.add("content-length");

        uriSigner = new UriSigner(Main.getInstance().getHttpClient());
    }

    public StreamProxyServlet(String name, UpnpContext urlResolver, SystemSleepManager systemSleepManager,
                              org.apache.commons.lang3.concurrent.AtomicSafeInitializer<org.eclipse.jetty.client.HttpClient> httpClientFactory) {
        super(name, systemSleepManager, httpClientFactory);

        this.urlResolver = urlResolver;
    }

    @Override
    protected void customizeExchange(HttpExchange exchange, HttpServletRequest request) {
        super.customizeExchange(exchange, request);

        // Only exchanges to one fixed web-services host on port 58052 get a Basic Authorization
        // header, built from the decoded login and password joined by a colon and Base64-encoded;
        // other exchanges keep what the superclass set.
        if (exchange.getAddress().getHost().contains("appservices.example") && exchange.getAddress().getPort() == 58052) {
            exchange.getRequestFields().add("Authorization", "Basic " + B64Code.encode(String.format("%s:%s",
                            StringDecoder.decode(Constants.WEB_SERVICES_LOGIN),
                            StringDecoder.decode(Constants.WEB_SERVICES_PASSWORD))
            ));
        }
    }

    /**
     * Maps the request path to the upstream URI for the inherited proxy. The path must split on
     * '/' into exactly four parts with the encoded stream last, so /x/audio/ENC gives "", x,
     * audio, ENC; anything after a '?' in that last part is cut off before decoding. A wrong shape
     * or a failed decode becomes a MalformedURLException.
     */
    @Override
    protected HttpURI proxyHttpURI(HttpServletRequest request, String scheme, String host, int port, String path) throws MalformedURLException {
        HttpURI res;

        String[] pathParts = path.split("/");

        if (pathParts.length != 4) {
            String errMsg = "bad proxy stream path request: " + path;
            logger.warning(errMsg);
            throw new MalformedURLException(errMsg);
        }
        String url64 = pathParts[3];
        int tsPos = url64.indexOf('?');
        if (tsPos != -1) {
            url64 = url64.substring(0, tsPos);
        }

        UpnpContext.ResolvedStream resolvedStream = urlResolver.decode(url64, false);
        if (resolvedStream != null && resolvedStream.getUrl() != null) {
            URI uri;
            uri = URI.create(resolvedStream.getUrl());

            // Redirects are resolved with the client's forwarded HTTP headers unless a noredirect
            // parameter is present in any form, even empty, so the proxy then contacts the final
            // location directly.
            if (request.getParameter("noredirect") == null) {
                uri = uriSigner.resolveRedirects(uri, JettyUtils.getHttpHeadersParam(request));
            }

            logger.info(String.format("proxy stream request %s => %s", path, uri));

            res = new HttpURI(Main.getInstance().getBridge().fixNatLoopbackUrl(uri.toString()));

        } else {
            String errMsg = "error decoding proxy stream path request: " + path;
            logger.warning(errMsg);
            throw new MalformedURLException(errMsg);
        }

        return res;
    }

    /**
     * Derives the seekable-transcode cache file from the request URI and query, so each distinct
     * URI and parameter set gets its own file. For /s/audio/E with query bitrate=128 the key text
     * is /s/audio/E_bitrate=128_ before StrUtils.toFileName, and .mp3 is always appended. Returns
     * null when no web file cache directory is configured, which turns seekable mode off in
     * transcodeAudio.
     */
    private File getCacheFile(HttpServletRequest request) {
        File cacheDir = Main.getInstance().getWebFileCacheDir();

        if (cacheDir == null) {
            return null;
        }

        final StringBuilder sb = new StringBuilder(request.getRequestURI());

        sb.append("_");
        if (request.getQueryString() != null) {
            sb.append(request.getQueryString());
            sb.append("_");
        }

        String cacheKey = StrUtils.toFileName(sb.toString());
        return new File(cacheDir, cacheKey + ".mp3");
    }

    /**
     * Hands the finished file to whatever is mapped at /cache/ with a forward that keeps the
     * original request and response. A missing dispatcher yields an internal error; a
     * ServletException from the forward is only logged and an IOException is dropped, so the
     * caller never sees either.
     */
    private void serveCachedFile(HttpServletRequest request, HttpServletResponse response, File cacheFile) {
        logger.info("serving transcoded cached file: " + cacheFile);
        RequestDispatcher rd = request.getRequestDispatcher(String.format("/cache/%s", cacheFile.getName()));
        if (rd == null) {
            JettyUtils.sendInternalError(response, "Cannot get cache request dispatcher");
            return;
        }
        try {
            rd.forward(request, response);
        } catch (ServletException e1) {
            logger.warning("ServletException: " + e1);
        } catch (IOException e1) {
        }
    }

    /**
     * Runs ffmpeg on url and streams the output to the client, or into a cache file that is then
     * forwarded. A null _format means mp3, wav is produced as raw s16le with a WAV header written
     * here, and s16be is sent raw. The command follows ffmpeg order: input args, an optional -ss,
     * -i, then output options and -f with - or the cache file path. Every validation failure sends
     * an error and returns before any process starts.
     */
    private void transcodeAudio(final HttpServletRequest request, final HttpServletResponse response, String url,
                                String _format, String bitrateString) throws IOException {

        boolean isWAV = "wav".equals(_format);
        boolean isS16BE = "s16be".equals(_format);
        boolean isPCM = isWAV || isS16BE;

        if (_format == null) {
            _format = "mp3";
        } else if (isWAV) {
            _format = "s16le";
        }

        // format may still change to ogg once the bitrate is known, while isWAV, isS16BE and isPCM
        // keep the client's original choice.
        String format = _format;

        Map<String, String> httpHeaders = JettyUtils.getHttpHeadersParam(request);
        List<String> cmd = new ArrayList<>();
        // Non-null only while seekable caching is active for this request; ffmpeg then writes to
        // it instead of stdout.
        File seekableTranscodedFile = null;
        // Byte offset taken from a Range header; stays 0 when there is none and is only ever set
        // for PCM output.
        long rangeStartPos = 0;
        // Bytes promised in the Content-Length, the stream length minus rangeStartPos; stays 0
        // unless the response is a Jetty Response.
        long fileSize = 0;
        // Expected PCM payload size without any WAV header; 0 means unknown and turns off end
        // padding.
        long pcmDataLength = 0;

        cmd.add("ffmpeg");
        cmd.addAll(FFMpegUtils.getFFmpegL16InputArgs(url, httpHeaders));

        // Key for the cached ffprobe result, taken from the path info and shared by the PCM and
        // seekable branches.
        String cacheKey = StrUtils.toCacheKey(request.getPathInfo());

        // PCM output has a fixed byte rate, so its length can be computed from the probed
        // duration, which lets this branch set a Content-Length and answer open-ended byte ranges.
        if (isPCM) {
            AudioStreamInfo audioStreamInfo = null;

            audioStreamInfo = FFMpegUtils.getCachedFFProbeInfo(url, cacheKey,
                    JettyUtils.getHttpHeadersParam(request), !Main.getInstance().getOptions().getDisableCloudFfprobe()).getAudioStream();

            // Without a probed audio stream the length can't be computed, so PCM output is refused
            // with 412.
            if (audioStreamInfo == null) {
                String errMsg = "cannot get stream duration";
                logger.warning(errMsg);
                response.sendError(HttpServletResponse.SC_PRECONDITION_FAILED, errMsg);
                return;
            }

            logger.info("codec: " + audioStreamInfo.codec);
            logger.info("duration: " + audioStreamInfo.duration);

            // These values must stay in line with the -ar 44100 -ac 2 output options added for PCM
            // below, since every computed length and seek offset assumes ffmpeg emits exactly this
            // byte rate.
            int bytesPerSecond = AudioUtils.getBytesPerSecond(
                    44100,
                    2,
                    2);

            if (audioStreamInfo.duration > 0) {

                int headerLength = isWAV ? 44 : 0; // size of WAV header

                // The length is rounded up; for example, at 176400 bytes per second a 10.5 s
                // duration gives 1852200 bytes, and WAV adds 44 more for streamLength.
                pcmDataLength = (long) Math.ceil(bytesPerSecond * audioStreamInfo.duration);
                long streamLength = headerLength + pcmDataLength;

                String rangeSpecifier = request.getHeader("Range");

                if (rangeSpecifier != null) {
                    logger.info("range request: " + rangeSpecifier);
                    // Only the open-ended start is read, so bytes=1000- and bytes=1000-2000 both
                    // reply from 1000 to the end of the stream. A header not starting with bytes=
                    // and digits, or digits too large for a long, gets 416.
                    Matcher matcher = Pattern.compile("^bytes=(\\d+)-").matcher(rangeSpecifier);

                    if (matcher.find() && matcher.groupCount() == 1) {
                        try {
                            rangeStartPos = Long.parseLong(matcher.group(1));
                        } catch (NumberFormatException ignored) {
                            response.setStatus(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
                            return;
                        }
                    } else {
                        logger.warning("cannot handle range request: " + rangeSpecifier);
                        response.setStatus(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
                        return;
                    }
                }

                // A start of 0 is handled as if there were no range and answered with a full 200
                // reply.
                if (rangeStartPos > 0) {

                    // Offsets inside the 44-byte WAV header can't be produced, because the header
                    // is only written for a start of 0, so they are refused.
                    if (rangeStartPos < headerLength) {
                        logger.warning("cannot handle range request: " + rangeSpecifier);
                        response.setStatus(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
                        return;
                    }

                    // For a stream of length L requested from 1044, Content-Range reads bytes
                    // 1044-(L-1)/L.
                    response.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
                    String contentRangeHeaderValue = String.format(Locale.US, "bytes %d-%d/%d",
                            rangeStartPos, streamLength - 1, streamLength);
                    response.setHeader("Content-Range", contentRangeHeaderValue);

                    // The seek time counts PCM bytes only: with a WAV header a start of 1044 means
                    // 1000 data bytes, which are converted to seconds at bytesPerSecond and passed
                    // as -ss.
                    double seekArgOffset = AudioUtils.bytesToSeconds(rangeStartPos - headerLength, bytesPerSecond);

                    // -ss is added before -i
                    cmd.addAll(Arrays.asList("-ss", String.format(Locale.ROOT, "%f", seekArgOffset)));
                }

                // Only Jetty's Response accepts a long content length; other responses fall back
                // to an unknown length with the connection closed after the body.
                if (response instanceof Response) {
                    fileSize = streamLength - rangeStartPos;
                    ((Response) response).setLongContentLength(fileSize);
                } else {
                    response.setContentLength(-1);
                    response.setHeader("Connection", "close");
                }

                // Ranges are advertised only when the duration, and so the total length, is known.
                response.setHeader("Accept-Ranges", "bytes");

            } else {
                // A WAV header needs the data size, so an unknown duration is refused for WAV
                // while raw s16be is still streamed without a length.
                if (isWAV) {
                    String errMsg = "cannot transcode to WAV stream with unknown duration";
                    logger.warning(errMsg);
                    response.sendError(HttpServletResponse.SC_PRECONDITION_FAILED, errMsg);
                    return;
                }

                response.setContentLength(-1);
                response.setHeader("Connection", "close");
            }
        } else if (Main.getInstance().getOptions().getTranscodedAudioSeekable() || request.getParameter("seekable") != null) {
            seekableTranscodedFile = getCacheFile(request);
            if (seekableTranscodedFile != null) { // if seekable caching enabled

                // A cache file only survives a run that ended with exit code 0, because the
                // finally block deletes it otherwise, so an existing one is served directly
                // without starting ffmpeg.
                if (seekableTranscodedFile.exists()) {
                    serveCachedFile(request, response, seekableTranscodedFile);
                    return;
                }

                Long contentLength = HttpUtils.getContentLength(Main.getInstance().getHttpClient(), url, httpHeaders);

                if (contentLength != null && contentLength >= 0) {
                    try {
                        AudioStreamInfo audioStreamInfo = FFMpegUtils.getCachedFFProbeInfo(url, cacheKey,
                                JettyUtils.getHttpHeadersParam(request), !Main.getInstance().getOptions().getDisableCloudFfprobe()).getAudioStream();
                        if (audioStreamInfo == null) {
                            String warnMsg = "not generating seekable transcode: no audio stream";
                            logger.warning(warnMsg);
                            seekableTranscodedFile = null;
                        } else if (audioStreamInfo.duration < 0 ||
                                audioStreamInfo.duration > Main.getInstance().getOptions().getTranscodeAudioSeekableMaxTrackDurationSec()) {
                            String warnMsg = "not generating seekable transcode: unknown or too long duration: " + audioStreamInfo.duration;
                            logger.warning(warnMsg);
                            seekableTranscodedFile = null;
                        }
                    } catch (IOException e) {
                        String warnMsg = "not generating seekable transcode: failed to get probe info: " + e;
                        logger.warning(warnMsg);
                        seekableTranscodedFile = null;
                    }

                } else {
                    String warnMsg = "not generating seekable transcode: no Content-Length in source";
                    logger.warning(warnMsg);
                    seekableTranscodedFile = null;
                }
            }
        }

        // -i must follow the input options and any -ss above, and precede every output option
        // added below.
        cmd.addAll(Arrays.asList("-i", url));


        // Without a bitrate ffmpeg's default for the format applies; a given bitrate must parse as
        // an int and be one of validBitrates, otherwise the request gets 412.
        if (bitrateString == null) {
            logger.info(String.format("begin transcoding %s ...(%s)", format, url));
        } else {
            int bitrate = -1;
            try {
                bitrate = Integer.parseInt(bitrateString);
            } catch (NumberFormatException ignored) {
                String errMsg = "invalid bitrate parameter: " + bitrateString;
                logger.warning(errMsg);
                response.sendError(HttpServletResponse.SC_PRECONDITION_FAILED, errMsg);
                return;
            }

            if (!validBitrates.contains(bitrate)) {
                String errMsg = "invalid bitrate: " + bitrate;
                logger.warning(errMsg);
                response.sendError(HttpServletResponse.SC_PRECONDITION_FAILED, errMsg);
                return;
            }

            cmd.addAll(Arrays.asList("-ab", String.valueOf(bitrate * 1000)));

            // low bitrates are transcoded to OGG when it is available
            if (bitrate <= 64 && Main.getInstance().getOptions().isOggTranscodingAvailable()) {
                // Of validBitrates only 64 meets this test.
                format = "ogg";
            }

            logger.info(String.format("begin transcoding %s @ %dK...(%s)",
                    format, bitrate, url));
        }
        // Output options per format: mp3 gets an ID3v2.3 tag option only if the detected ffmpeg
        // supports it, ogg and PCM are fixed at 44100 Hz with PCM also at two channels, and flac
        // needs an integer samplerate parameter or the request fails with 412.
        if (format.equals("mp3")) {
            if (BitUtils.isFlagSet(Main.getInstance().getOptions().getFFMPEGCapabilities(), FFMPEGCapabilities.MP3_ID3V2_OPTION)) {
                cmd.addAll(Arrays.asList("-id3v2_version", "3"));
            }
        } else if (format.equals("ogg")) {
            cmd.addAll(Arrays.asList("-ar", "44100", "-acodec", "libvorbis"));
        } else if (isPCM) {
            cmd.addAll(Arrays.asList("-ar", "44100", "-ac", "2"));
        } else if (format.equals("flac")) {
            String samplerate = request.getParameter("samplerate");
            if (samplerate == null || StrUtils.parseInteger(samplerate) == null) {
                String errMsg = "invalid samplerate parameter: " + samplerate;
                logger.warning(errMsg);
                response.sendError(HttpServletResponse.SC_PRECONDITION_FAILED, errMsg);
                return;
            }

            cmd.addAll(Arrays.asList("-ar", samplerate, "-ac", "2"));

            // convert16bit adds -sample_fmt s16 to the flac output and defaults to false.
            boolean convert16bit = JettyUtils.getBooleanRequestParameter(request, "convert16bit", false);
            if (convert16bit)
                cmd.addAll(Arrays.asList("-sample_fmt", "s16"));
        }

        // When the option is on, the soxr resampler filter is added for every output format.
        if (Main.getInstance().getOptions().getUseSoxResampler()) {
            cmd.addAll(Arrays.asList("-af", "aresample=resampler=soxr:precision=28"));
        }

        cmd.add("-vn");

        // - sends ffmpeg's output to stdout, which is copied to the client below; a file path
        // makes ffmpeg write the cache file instead.
        cmd.addAll(Arrays.asList("-f", format, (seekableTranscodedFile == null ? "-" : seekableTranscodedFile.getPath())));

        // A format with no content type here, for example a client format other than mp3, ogg,
        // wav, s16be or flac, is rejected with 404 before ffmpeg starts.
        String contentType = null;

        if (format.equals("mp3"))
            contentType = "audio/mpeg";
        else if (format.equals("ogg"))
            contentType = "audio/x-ogg";
        else if (isS16BE)
            contentType = "audio/L16;rate=44100;channels=2";
        else if (isWAV)
            contentType = "audio/wav";
        else if (format.equals("flac"))
            contentType = "audio/x-flac";

        if (contentType == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, String.format("unrecognized transcoding format: %s", format));
            return;
        }

        response.setContentType(contentType);
        DlnaProbeHelper.addContentFeaturesHeader(request, response);

        // HEAD replies carry the computed headers, content type, features, length and ranges, but
        // never start a process.
        if ("HEAD".equals(request.getMethod())) {
            logger.info("not starting transcoding (HEAD request)");
            response.flushBuffer();
            return;
        }
        ProcessBuilder pb = FFMpegUtils.createFFMpegProcessBuilder(cmd);

        Process proc;
        try {
            proc = pb.start();
        } catch (Throwable e) {
            logger.warning("cannot start transcoding process: " + e);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "cannot start transcoding process");
            return;
        }

        logger.info("transcode process started: " + StringUtils.join(cmd, " "));

        // stderr is drained on a separate task so ffmpeg can't stall on a full pipe; its output is
        // logged only after a failure.
        Future<?> errorTaskFuture = Config.INSTANCE.getTaskExecutor().submit("StreamProxyServlet-ProcessErrorStreamReader.nolog"
                ,new ProcessErrorStreamReader(proc));

        OutputStream output;
        InputStream input;
        long totalread = 0;
        // Set only after exit code 0; the finally block deletes the cache file unless it is true.
        boolean successfullySentToClient = false;

        try {
            // The header goes out only for a full reply, because a ranged reply starts at or past
            // byte 44. With rangeStartPos 0, fileSize is the whole stream length, so fileSize - 44
            // is the PCM data size.
            if (isWAV && rangeStartPos == 0) {
                long dataSize = fileSize - 44;

                org.jupnp.util.io.IO.writeBytes(response.getOutputStream(), AudioUtils.createWavHeader(44100, 2, 16, dataSize));
            }

            input = proc.getInputStream();

            if (seekableTranscodedFile == null) {
                output = response.getOutputStream();
                totalread = org.jupnp.util.io.IO.copyLarge(input, output);

                // ffmpeg may emit fewer bytes than the probed duration promised, so the shortfall
                // is written to make the body match the Content-Length already sent. With
                // pcmDataLength 1000000, a WAV start of 1044 and 990000 bytes copied, 1000000 -
                // 1000 - 990000 = 9000 bytes are added.
                if (isPCM && pcmDataLength > 0) {
                    long remaining = pcmDataLength - Math.max(0, rangeStartPos - (isWAV ? 44 : 0)) - totalread;

                    if (remaining > 0) {
                        logger.info(String.format("padding end of PCM stream with silence: %s bytes", remaining));
                        InputStream remainingInputStream = new org.apache.commons.io.input.NullInputStream(remaining);
                        org.jupnp.util.io.IO.copyLarge(remainingInputStream, output);
                    }
                }
            } else {
                logger.info("writing transcoded stream to file...: " + seekableTranscodedFile);
            }

            // In seekable mode this is where the request waits for ffmpeg to finish the file,
            // since nothing has been sent to the client yet.
            int retcode = proc.waitFor();
            if (retcode != 0) {
                logger.warning(String.format("ffmpeg error exit code=%d", retcode));
                FFMpegUtils.logFfmpegOutput(errorTaskFuture);
            } else {
                logger.info("finished transcoding");
                // The cache file is forwarded only at this point, after ffmpeg has exited
                // normally, so it is served complete.
                successfullySentToClient = true;
                if (seekableTranscodedFile != null) {
                    serveCachedFile(request, response, seekableTranscodedFile);
                }
            }
        } catch (EofException e) {
            // EofException is caught before IOException because it is a subtype; it is logged as
            // an aborted transcode.
            logger.info("finished transcoding (aborted)");
        } catch (IOException e) {
            logger.warning("error while transcoding: " + e);
            try {
                FFMpegUtils.logFfmpegOutput(errorTaskFuture);
            } catch (InterruptedException ignored) {
            }
        } catch (InterruptedException e) {
            logger.warning("ffmpeg interrupted");
        } finally {
            // Cleanup runs on every path: the stderr reader is cancelled, the process is destroyed
            // if still running, and its pipes are closed.
            errorTaskFuture.cancel(true);
            proc.destroy();
            try {
                proc.getInputStream().close();
                proc.getOutputStream().close();
                proc.getErrorStream().close();
            } catch (IOException e) {
                logger.warning("error closing stream: " + e);
            }
            // A failed or aborted run leaves a partial file that the exists check would otherwise
            // serve as complete on the next request.
            if (seekableTranscodedFile != null && !successfullySentToClient) {
                logger.warning("deleting incomplete cache file: " + seekableTranscodedFile);
                org.apache.commons.io.FileUtils.deleteQuietly(seekableTranscodedFile);
            }
        }
    }

    /**
     * Builds an ffmpeg command that re-encodes video to H.264 and audio to stereo MP3 and streams
     * it to the client as MPEG-TS by default, or as Matroska. Client input reaches the command
     * through the ss, args and format parameters. If ffmpeg exits with an error while subtitles
     * are being copied, the run is retried once with subtitle streams excluded.
     */
    private void transcodeVideo(HttpServletRequest request, HttpServletResponse response, String url) throws IOException {
        int capabilities = Main.getInstance().getOptions().getFFMPEGCapabilities();
        List<String> cmd = new ArrayList<>();

        cmd.add("ffmpeg");
        // Options that depend on the detected ffmpeg are added only when the matching capability
        // flag is set.
        if (BitUtils.isFlagSet(capabilities, FFMPEGCapabilities.SUPPORTS_IGNORE_UNKNOWN_OPTION))
            cmd.add("-ignore_unknown");

        String ss = request.getParameter("ss");
        if (ss != null) {
            cmd.addAll(Arrays.asList("-ss", ss));
        }

        cmd.addAll(Arrays.asList("-async", "1"));
        if (BitUtils.isFlagSet(capabilities, FFMPEGCapabilities.FFMPEG_SEEKABLE_OPTION)) {
            // Whether the source accepts HTTP ranges is probed with the client's headers and a
            // timeout of the ffprobe option in seconds times 1000, and the result is passed to
            // ffmpeg as -seekable 1 or 0.
            int timeout = 1000 * Main.getInstance().getOptions().getFFProbeTimeoutSec();
            boolean seekable = HttpUtils.supportsRanges(Main.getInstance().getHttpClient(), url,
                    JettyUtils.getHttpHeadersParam(request), timeout);

            cmd.addAll(Arrays.asList("-seekable", seekable ? "1" : "0"));
        }
        cmd.addAll(Arrays.asList("-i", url));

        String transcoding_ffmpeg_args = request.getParameter("args");
        if (transcoding_ffmpeg_args != null) {
            transcoding_ffmpeg_args = StrUtils.decode(transcoding_ffmpeg_args);
            List<String> args = Arrays.asList(transcoding_ffmpeg_args.split(" "));
            // Tokens are checked in pairs: each even token must be an allowed option, and the next
            // token must exist and be one word of letters, digits, underscores, colons, question
            // marks or dots, optionally after one leading minus. -map 0 -c:s copy passes; a lone
            // -map, an odd token count or any other option fails with 400.
            for (int i = 0; i < args.size(); i += 2) {
                if (!validTranscodingArgs.contains(args.get(i)) || i + 1 == args.size() || !args.get(i + 1).matches("-?[\\w:?.]+")) {
                    String errMsg = "invalid args parameter: " + transcoding_ffmpeg_args;
                    logger.warning(errMsg);
                    response.sendError(HttpServletResponse.SC_BAD_REQUEST, errMsg);
                    return;
                }
            }
            cmd.addAll(args);
        }

        cmd.addAll(Arrays.asList("-vcodec", "libx264", "-preset", Main.getInstance().getOptions().getX264Preset()));
        cmd.addAll(Arrays.asList("-acodec", "libmp3lame", "-ac", "2"));

        // A client -ab from args takes precedence; otherwise the audio bitrate is 128 kbps.
        if (!cmd.contains("-ab")) {
            cmd.addAll(Arrays.asList("-ab", "128000"));
        }

        String format = request.getParameter("format");

        if (format == null) {
            format = "mpegts";
        }

        // Any format other than matroska and mpegts gets no content type but is still passed to
        // ffmpeg as -f.
        if (format.equals("matroska")) {
            response.setContentType("video/x-matroska");

            if (cmd.indexOf("-c:s") == -1) { // no subtitles copy arg
                int mapIndex = cmd.indexOf("-map");
                // Only a -map whose value is exactly 0 triggers the insertion; with [-map, 0] the
                // command becomes [-map, 0, -c:s, copy], and other mappings are left alone.
                if (mapIndex != -1 && mapIndex != cmd.size() - 1 && "0".equals(cmd.get(mapIndex + 1))) {
                    // translate "-map 0" to "-map 0 -c:s copy" so that subtitles streams are included
                    logger.info("download: added missing args: -c:s copy");
                    cmd.addAll(mapIndex + 2, Arrays.asList("-c:s", "copy"));
                }
            }
        } else if (format.equals("mpegts")) {
            // MPEG-TS output drops subtitle streams with -sn.
            cmd.add("-sn");
            response.setContentType("video/mp2t");
        } else {
            logger.warning("unmanaged format: " + format);
        }

        cmd.addAll(Arrays.asList("-f", format, "-"));

        logger.info(String.format("begin transcoding video... (%s)", url));

        DlnaProbeHelper.addContentFeaturesHeader(request, response);

        if ("HEAD".equals(request.getMethod())) {
            logger.info("not starting transcoding (HEAD request)");
            response.flushBuffer();
            return;
        }

        // The outer catch turns any failure of the first run other than an exit-code error, or any
        // failure of the retry, into a 500 reply.
        try {
            try {
                FFMpegUtils.runFFMPEG(cmd, response.getOutputStream());
            } catch (FFMpegUtils.FfmpegExecRetCodeException e) {
                // retry only when dropping the "-c:s copy" args may help
                boolean doRetry = false;

                int csIndex = cmd.indexOf("-c:s");

                if (csIndex != -1 && csIndex != cmd.size() - 1 && "copy".equals(cmd.get(csIndex + 1))) {
                    // The value is removed before the option so that csIndex still points at the
                    // pair being dropped.
                    cmd.remove(csIndex + 1);
                    cmd.remove(csIndex);

                    // exclude subtitle streams instead
                    int iSubMapZeroIndex = cmd.indexOf("0:s");
                    // A mapping of 0:s is negated in place; otherwise a negative mapping is
                    // inserted where the pair was, so [-map, 0, -c:s, copy] becomes [-map, 0,
                    // -map, -0:s].
                    if (iSubMapZeroIndex != -1) {
                        cmd.set(iSubMapZeroIndex, "-0:s");
                    } else {
                        cmd.addAll(csIndex, Arrays.asList("-map", "-0:s"));
                    }

                    doRetry = true;
                }

                // With no subtitle copy to drop, an exit-code failure ends the request without an
                // error reply.
                if (!doRetry) {
                    return;
                }

                // There is only one retry; a failure here goes to the outer catch.
                FFMpegUtils.runFFMPEG(cmd, response.getOutputStream());
            }
        } catch (Throwable e) {
            logger.warning("cannot start transcoding process: " + e);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "cannot start transcoding process");
        }

    }

    /**
     * Sends 412 itself when transcoding is disabled, so callers only need to return on false.
     */
    public boolean isTranscodingAllowed(HttpServletResponse response) throws IOException {
        if (Main.getInstance().getOptions().getDisableAudioVideoTranscoding()) {
            String errMsg = "Transcoding disabled by server";
            logger.warning(errMsg);
            response.sendError(HttpServletResponse.SC_PRECONDITION_FAILED, errMsg);
            return false;
        }
        return true;
    }

    /**
     * Maps a DIDL class constant to the type name used as the first path segment, which service,
     * shouldHandleSystemSleep and createHttpExchange read back.
     */
    public static String getStreamTypeName(int type) {
        switch (type) {
            case 99:
                return "proxy";

            case DIDLObject.UPNP_CLASS_AUDIO_ITEM:
                return "audio";

            case DIDLObject.UPNP_CLASS_VIDEO_ITEM:
                return "video";

            case DIDLObject.UPNP_CLASS_IMAGE_ITEM:
                return "image";

            default:
                return "unknown";
        }
    }

    /**
     * These checks compare against the names returned by getStreamTypeName.
     */
    private static boolean isAudioType(String type) {
        return type.equals("audio");
    }

    private static boolean isVideoType(String type) {
        return type.equals("video");
    }

    private static boolean isImageType(String type) {
        return type.equals("image");
    }

    /**
     * Narrows the inherited decision: only GET requests that the base class accepts and whose type
     * segment is not image are handled for system sleep.
     */
    @Override
    protected boolean shouldHandleSystemSleep(ServletRequest servletRequest) {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        if (super.shouldHandleSystemSleep(servletRequest)) {
            if (!"GET".equals(request.getMethod()))
                return false;

            String path = request.getPathInfo();
            String[] split = path.split("/");

            if (isImageType(split[1]))
                return false;

            return true;
        }
        return false;
    }

    /**
     * Expects path info of the form /type/encoded, which splits into three parts; other shapes, or
     * streams that don't decode, get 404. Each transcoding branch sets handled, and any request
     * left unhandled, including one without transcoding parameters, is proxied by super.service.
     */
    @Override
    public void service(ServletRequest servletRequest, ServletResponse servletResponse) throws IOException, ServletException {
        boolean handled = false;

        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;

        String path = request.getPathInfo();
        String[] split = path.split("/");

        if (split.length != 3) {
            String errMsg = "bad proxy stream path request: " + request.getPathInfo();
            logger.warning(errMsg);
            response.sendError(HttpServletResponse.SC_NOT_FOUND, errMsg);
            return;
        }

        UpnpContext.ResolvedStream resolvedStream = urlResolver.decode(split[2], false);
        if (resolvedStream == null || resolvedStream.getUrl() == null) {
            String errMsg = "error decoding proxy stream path request: " + request.getPathInfo();
            logger.warning(errMsg);
            response.sendError(HttpServletResponse.SC_NOT_FOUND, errMsg);
            return;
        }

        String url = resolvedStream.getUrl();

        if (!url.endsWith(".m3u")) { // .m3u streams are never transcoded

            String streamType = split[1];
            Options options = Main.getInstance().getOptions();

            // Branches test server capability before stream type, so an audio request on a server
            // without audio transcoding falls through to plain proxying.
            if (options.isAudioTranscodingAvailable() && isAudioType(streamType)) {
                if (!isTranscodingAllowed(response))
                    return;

                String bitrateString = request.getParameter("bitrate");
                String format = request.getParameter("format");
                if (bitrateString != null || format != null) {
                    // For URLs matching isSubscriptionStream, transcoding is refused with 403 when
                    // either ffmpeg or ffprobe fails isProgramAvailable.
                    if (isSubscriptionStream(url) && (!isProgramAvailable("ffmpeg") || !isProgramAvailable("ffprobe"))) {
                        String errMsg = "using a wrapper ffmpeg script for this stream is forbidden";
                        logger.warning(errMsg);
                        response.sendError(HttpServletResponse.SC_FORBIDDEN, errMsg);
                        return;
                    }

                    try {
                        // The sleep manager is held for the whole transcode and released in
                        // finally, even when transcodeAudio throws.
                        _systemSleepManager.acquire();
                        transcodeAudio(request, response, url, format, bitrateString);
                    } finally {
                        _systemSleepManager.release();
                    }
                    handled = true;
                }
            } else if (options.isVideoTranscodingAvailable() && isVideoType(streamType)) {
                if (!isTranscodingAllowed(response))
                    return;

                // Any request parameter at all, not only known ones, sends a video stream to
                // transcodeVideo.
                Map parameterMap = request.getParameterMap();
                if (parameterMap != null && !parameterMap.isEmpty()) {
                    try {
                        _systemSleepManager.acquire();
                        transcodeVideo(request, response, url);
                    } finally {
                        _systemSleepManager.release();
                    }
                    handled = true;
                }
            } else if (ImageCacheServlet.isSupported() && Main.getInstance().getOptions().isWebFileCacheDirExisting() &&
                    !Main.getInstance().getOptions().getDisableImageTranscoding() && isImageType(streamType)) {
                // Only a w or h parameter forwards the request to /imagetrans/ with the same
                // encoded segment; without a dispatcher the original image is proxied instead.
                if (request.getParameter("w") != null || request.getParameter("h") != null) {
                    RequestDispatcher rd = servletRequest.getRequestDispatcher(String.format("/imagetrans/%s", split[2]));
                    if (rd != null) {
                        // transcoded images are served as JPEG
                        DlnaProbeHelper.addContentFeaturesHeader(request, response, "image/jpeg");
                        rd.forward(servletRequest, servletResponse);
                        handled = true;
                    } else {
                        logger.warning("cannot get image transcode request dispatcher, serving original image");
                    }
                }
            }
        }

        if (!handled) {
            super.service(servletRequest, servletResponse);
        }
    }

    /**
     * Matches by substring anywhere in the URL, so the host names also match when they appear in
     * the path or query.
     */
    private boolean isSubscriptionStream(String url) {
        if (url.contains("qobuz.com") || url.contains("tidal.com"))
            return true;

        return false;
    }

    /**
     * Creates the exchange the inherited proxy uses, reading the type segment the same way service
     * does.
     */
    @Override
    protected HttpExchange createHttpExchange(final HttpServletRequest request, final HttpServletResponse response, Continuation continuation) {
        String path = request.getPathInfo();
        String[] split = path.split("/");

        String streamType = split[1];

        return new ProxyHttpExchange(request, response, continuation, streamType);

    }

    /**
     * Records the upstream Content-Type as headers arrive. When the headers are complete it may
     * replace a DSD type with the configured override, then adds the content features header for
     * the final type through DlnaProbeHelper.
     */
    private class ProxyHttpExchange extends LogDefaultHttpExchange {
        protected String contentType;

        public ProxyHttpExchange(HttpServletRequest request, HttpServletResponse response, Continuation continuation, String streamType) {
            super(request, response, continuation);
        }

        @Override
        protected void onResponseHeader(final Buffer name, Buffer value) throws IOException {
            super.onResponseHeader(name, value);
            if (HttpHeaders.CONTENT_TYPE_BUFFER.equals(name)) {
                contentType = value.toString();
            }
        }

        @Override
        protected void onResponseHeaderComplete() throws IOException {
            // The override applies only when the upstream type is DSD and the option is set;
            // otherwise the upstream type is kept.
            if (contentType != null && MimeTypeUtils.isDsd(contentType)) {
                String dsdMimeTypeOverride = Main.getInstance().getOptions().getDsdMimeTypeOverride();
                if (dsdMimeTypeOverride != null) {
                    logger.info(String.format("onResponseHeaderComplete: overriding Content-Type: %s => %s", contentType, dsdMimeTypeOverride));
                    contentType = dsdMimeTypeOverride;
                    response.setContentType(contentType);
                }
            }

            // Runs before super.onResponseHeaderComplete so the header is already on the response
            // when the base class completes the headers.
            DlnaProbeHelper.addContentFeaturesHeader(request, response, contentType);
            super.onResponseHeaderComplete();
        }
    }

    /**
     * Returns false only when the first existing file named program, searched in the configured
     * ffmpeg directory and then in each PATH entry, is 50000 bytes or smaller. On Windows, for an
     * ffprobe the capability flags mark as not found, and for a program found nowhere, it returns
     * true.
     */
    public static boolean isProgramAvailable(String program) {
        if (org.jupnp.util.OS.checkForWindows())
            return true;

        if ("ffprobe".equals(program)) {
            if (!BitUtils.isFlagSet(Main.getInstance().getOptions().getFFMPEGCapabilities(), FFMPEGCapabilities.FFPROBE_FOUND)) {
                return true;
            }
        }

        List<String> paths = new ArrayList<String>();

        File ffMpegDirFile = Main.getInstance().getOptions().getFFMpegDirFile();

        if (ffMpegDirFile != null)
            paths.add(ffMpegDirFile.getPath());

        // PATH is split on ':', the Unix separator, which fits since Windows returned earlier.
        String systemPath = System.getenv("PATH");
        if (systemPath != null) {
            paths.addAll(Arrays.asList(systemPath.split(":")));
        }

        // Only the first match counts, so a file in the ffmpeg directory hides any copy on PATH.
        for (String path : paths) {
            File exeFile = new File(path, program);
            if (exeFile.exists()) {
                // a small file is taken for a wrapper script rather than the real program
                return exeFile.length() > 50000;
            }
        }
        return true;
    }
}
