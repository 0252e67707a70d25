/*
 * Turns a remote audio source into uncompressed PCM for renderers, served either as WAV or as raw
 * big-endian L16/L24. A client POSTs JSON parameters: the probe result and those parameters are
 * reduced to an FFmpegPCMDecodeInfo, stored under a random id, and returned as JSON with a decode
 * URL. A later GET on that URL builds an ffmpeg command line from the stored info, handles
 * byte-range seeks, writes a WAV header when needed, and pipes ffmpeg's stdout into the response.
 * A second stream form encodes the source path in the URL itself and needs no prior POST. While a
 * POST-created stream runs, its info can be read back through the current-decode-info path.
 */
package com.evvera.upnp.servlets;

import com.evvera.common.utils.AudioUtils;
import com.evvera.bubbleupnpserver.server.servlets.DlnaProbeHelper;
import com.evvera.common.utils.MimeTypes;
import com.evvera.common.utils.NetUtils;
import com.evvera.common.utils.SimpleMap;
import com.evvera.upnp.ffprobe.AudioStreamInfo;
import com.evvera.upnp.ffprobe.FFProbeInfo;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.NullInputStream;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.eclipse.jetty.server.Response;

public class FfmpegPCMDecodeServlet extends HttpServlet {
	private static final Logger log = Logger.getLogger(FfmpegPCMDecodeServlet.class.getName());
	
	public static final String CONTEXT_PATH =  "/ffmpegpcmdecode";
	
	public static final String STREAM_PATH_SEGMENT = "stream"; // stream path segment of URL
	
	public static final String CUR_DECODE_INFO_PATH_SEGMENT = "curdecodeinfo"; // current decode info path segment of URL

	public static String EXT_WAV = "wav";
	public static String EXT_L16 = "L16";

	/**
	 * One Gson instance both parses POST bodies into FFmpegPCMDecodeParams and writes
	 * FFmpegPCMDecodeInfo as JSON, so the modifier mask given here governs both directions.
	 */
	final Gson _gson = new GsonBuilder().excludeFieldsWithModifiers(128).create();
	
	/**
	 * Holds an entry only while doStream is sending a POST-created stream, under two keys built by
	 * makeItemKey: renderer UDN with item id, and renderer UDN with source URL; puts and removes
	 * are synchronized on the map itself.
	 */
	final SimpleMap<String, FFmpegPCMDecodeInfo> _currentDecodeInfosByItemId = new SimpleMap<String, FFmpegPCMDecodeInfo>();
	
	// POSTs put and GETs read it on their own threads
	final Map<String, FFmpegPCMDecodeInfo> _decodeInfos = new ConcurrentHashMap<String, FFmpegPCMDecodeInfo>();
	
	public static String makeTranscodeUrlPath(String contentUrl, String ext) {
		return String.format("%s/%s/%s.%s",
				CONTEXT_PATH, STREAM_PATH_SEGMENT, StringUtils.replace(URI.create(contentUrl).getPath().substring(1), "/", "*"), ext);
	}
		
	/**
	 * Chooses the output format, bit depth, sample rate and channel count from the probe and the
	 * client's capabilities; on failure it has already sent the error response and returns null,
	 * so callers must only return.
	 */
	private FFmpegPCMDecodeInfo makeDecodeInfo(HttpServletResponse response, FFmpegPCMDecodeParams params) {
		if (params == null || params.url == null) {
			JettyUtils.sendBadRequest(response, "missing url parameter or null params");
			return null;			
		}
		
		if (!params.supportsL16 && !params.supportsWAV) {
			JettyUtils.sendBadRequest(response, "neither WAV nor L16 supported");
			return null;
		}

		FFProbeInfo probeInfo = FFMpegUtils.getCachedFFProbeInfo(params.url, params.ext, params.httpHeaders, false);
		AudioStreamInfo audioStream = probeInfo.getAudioStream();
		
		if (audioStream == null) {
			JettyUtils.sendInternalError(response, "no audio stream found");
			return null;						
		}
					
		double duration = audioStream.getDuration();

		log.info(String.format(Locale.ROOT, "input url: %s, format: %s, ext: %s, codec: %s, samplerate:%s, bits: %s, channels: %d, duration: %fs, ReplayGain (tags): %s, ReplayGain (forced track gain): %f, track peak: %f",
				params.url,
				probeInfo.getFormat().name,
				params.ext,
				audioStream.codec,
				audioStream.samplerate,
				audioStream.getBitsPerSample(),
				audioStream.channels,
				duration,
				audioStream.hasReplayGain(),
				params.forcedTrackGain,
				params.trackPeak));

		// Output depth is only ever 16 or 24: a 24-bit source stays 24 unless conversion is asked
		// for, and every other source depth becomes 16.
		int bitsPerSample = 16;
		boolean convertTo16Bit = false;
		if (audioStream.getBitsPerSample() == 24) {
			if (params.convert24BitTo16Bit) {
				log.info("converting 24-bit to 16-bit (1)");
				bitsPerSample = 16;
				convertTo16Bit = true;
			} else {
				bitsPerSample = 24;
			}
		}

		boolean useWAV;

		// Since bitsPerSample is 16 or 24 here, WAV is chosen whenever it is supported and the
		// duration is known; otherwise, for example with unknown duration and both formats
		// supported, 16-bit goes to L16 while 24-bit stays WAV, and WAV-only clients always get
		// WAV.
		boolean canUseWAV = params.supportsWAV && (duration >= 0) && (bitsPerSample == 24 || bitsPerSample == 16);

		if (canUseWAV) {
			useWAV = true;
		} else {
			useWAV = !params.supportsL16 || (params.supportsWAV && (bitsPerSample == 24));
		}

		// unknown duration served as L16: 24-bit is converted to 16-bit
		if (duration < 0 && !useWAV) {
			if (bitsPerSample == 24) {
				bitsPerSample = 16;
				convertTo16Bit = true;
				log.info("converting 24-bit to 16-bit (2)");
			}
		}
		
		// A forced rate wins outright; otherwise a source above the cap drops to the default
		// rather than to the cap, e.g. 96000 Hz with max 48000 and default 44100 becomes 44100.
		int samplerate = audioStream.samplerate;
		if (params.forcedSamplerate > 0) {
			samplerate = params.forcedSamplerate;
			log.info(String.format(Locale.ROOT, "forced samplerate to specificied parameter: %d Hz", params.forcedSamplerate));
		}
		else if (params.maxSamplerate > 0 && audioStream.samplerate > params.maxSamplerate) {
			log.info(String.format(Locale.ROOT, "forced resampling to default samplerate (%d) due to source samplerate > max samplerate (%d > %d)",
					params.defaultSamplerate,
					audioStream.samplerate,
					params.maxSamplerate));
			samplerate = params.defaultSamplerate;
		}
		
		if (samplerate != audioStream.samplerate) {
			log.info(String.format(Locale.ROOT, "resampling %d Hz to %d Hz", audioStream.samplerate, samplerate));
		}
		
		int channels = audioStream.channels;
		
		// Downmixing applies only above two channels and mono widening only to exactly one
		// channel, so a stereo source is never changed here.
		if (channels > 2 && params.downmixMultichannelToStereo) {
			log.info("downmixing to stereo");
			channels = 2;
		}		
		else if (channels == 1 && params.convertMonoToStereo) {
			log.info("converting mono to stereo");
			channels = 2;
		}
		
		// Gain counts as applied only when there is gain data, from tags or forced, and the mode
		// is "track" or "album"; "drop" or any other mode leaves this false.
		boolean hasReplaygainApplied = (audioStream.hasReplayGain() || params.forcedTrackGain != null) && ("track".equals(params.replaygain) || "album".equals(params.replaygain));
				
		int bytesPerSecond = AudioUtils.getBytesPerSecond(samplerate, channels, bitsPerSample/8);
		
		if (useWAV) {
			// A WAV length field cannot describe this stream if bytesPerSecond times the duration
			// passes the limit, so the stream falls back to L16, or fails when L16 is unsupported.
			long computedSize = (long) Math.floor(bytesPerSecond*duration);
						
			// WAV data size limit: 4 GiB minus the 44-byte header
			if (computedSize > 4294967252L) {
				log.info(String.format(Locale.ROOT, "not using WAV due to max size reached (%d), forcing L16", computedSize));
				if (!params.supportsL16) {
					JettyUtils.sendBadRequest(response, "L16 not supported");
					return null;
				}					
				useWAV = false;
			
				// The L16 fallback also drops 24-bit to 16-bit, and bytesPerSecond is recomputed
				// so the value reported to the client matches the new depth.
				if (bitsPerSample == 24) {
					convertTo16Bit = true;
					bitsPerSample = 16;
					bytesPerSecond = AudioUtils.getBytesPerSecond(samplerate, channels, bitsPerSample/8);
					log.info("converting 24-bit to 16-bit (3)");
				}
			}
		}		
		
		// True whenever the output differs from the source: non-PCM input, any channel, depth or
		// rate change, applied gain, a custom filter, or an m4a whose format still needs decoding.
		boolean isAudioChanged = !probeInfo.isPcmStream() || 
				channels != audioStream.channels ||
				convertTo16Bit ||
				samplerate != audioStream.samplerate ||
				hasReplaygainApplied ||
				!StringUtils.isEmpty(params.audioFilter) ||
				("m4a".equals(params.ext) && probeInfo.getFormat().requiresDecode());
		
		FFmpegPCMDecodeInfo ret = new FFmpegPCMDecodeInfo();
		
		ret.audioStream = audioStream;
		ret.bitsPerSample = bitsPerSample;
		ret.bytesPerSecond = bytesPerSecond;
		ret.channels = channels;
		ret.contentType = useWAV ? "audio/wav" : AudioUtils.getPcmContentType(bitsPerSample, samplerate, channels);		
		ret.duration = duration;
		ret.hasReplaygainApplied = hasReplaygainApplied;
		ret.isAudioChanged = isAudioChanged;
		ret.isInputSeekable = probeInfo.isSeekable();
		ret.isShoutcast = probeInfo.isShoutcast();
		ret.itemId = params.itemId;
		ret.padEndOfTrack = params.padEndOfTrack;
		ret.replaygain = params.replaygain;
		ret.forcedTrackGain = params.forcedTrackGain;
		ret.trackPeak = params.trackPeak;
		ret.audioFilter = params.audioFilter;
		ret.rendererUdn = params.rendererUdn;
		ret.soxResamplePrecision =  params.soxResamplePrecision;
		ret.samplerate = samplerate;
		ret.url = params.url;
		ret.httpHeaders = params.httpHeaders;
		ret.trialDurationSec = params.trialDurationSec;
		
		return ret;
	}
	
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String params = null;
		try {
			params = IOUtils.toString(request.getReader());
			FFmpegPCMDecodeParams decodeParams = _gson.fromJson(params, FFmpegPCMDecodeParams.class);
			
			String url = decodeParams.url;
						
			// For URLs containing either marker, the logged JSON shows a placeholder; the real URL
			// is put back on the parsed object before decoding uses it.
			if (url != null && (url.contains("qobuz") || url.contains("tidal"))) {
				decodeParams.url = "suppressed URL";
				params = _gson.toJson(decodeParams);			
				decodeParams.url = url;
			}
			
			log.info("decode params: " + params);
			// Cleared once logged so the catch block logs the body only when failure came before
			// this point, such as unparsable JSON.
			params = null;
			
			FFmpegPCMDecodeInfo decodeInfo = makeDecodeInfo(response, decodeParams);

			if (decodeInfo == null) {
				return;
			}

			// A fresh random id names each decode, so repeated POSTs for one URL get separate
			// entries in _decodeInfos.
			String itemId = UUID.randomUUID().toString();
			
			
			// The decode URL host is, in order: the interface the client named, an address Config
			// finds routable to the renderer, then the local address this request arrived on.
			String serverIpAddress = decodeParams.networkInterfaceIpForDecodeUrl;
			
			if (serverIpAddress == null && decodeParams.rendererIpAddress != null) {
				serverIpAddress = Config.INSTANCE.getRoutableServerIpAddressFor(decodeParams.rendererIpAddress);
			}
			
			if (serverIpAddress == null) {
				serverIpAddress = request.getLocalAddr();
			}
			
			// The stream segment and file name are appended straight to this request's URI, and
			// the extension follows the chosen content type, so doGet later sees "stream" and
			// "<id>.<ext>" as its two path segments.
			decodeInfo.decodeUrl = String.format(Locale.ROOT, "http://%s:%d%s%s/%s.%s",
					serverIpAddress, request.getLocalPort(), request.getRequestURI(),  STREAM_PATH_SEGMENT, itemId, MimeTypes.getExtensionForMime(decodeInfo.contentType));

			_decodeInfos.put(itemId, decodeInfo);
						
			writeDecodeInfo(response, decodeInfo);
		} catch (Throwable e) {
			log.warning("doPost() exception: " + e);
			if (params != null) {
				log.info("decode params: " + params);
			}
				
			log.warning(ExceptionUtils.getStackTrace(e));
			throw e;
		}
	}

	private void writeDecodeInfo(HttpServletResponse response, FFmpegPCMDecodeInfo decodeInfo) throws IOException {
		
		String json = _gson.toJson(decodeInfo);
		
		log.info("decode info: " + json);
		
		response.setContentType("application/json; charset=utf-8");
		response.getWriter().print(json);		
	}
	
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		try {
			String path = request.getPathInfo();

			// StringUtils.split drops empty tokens and returns null for a null path, so
			// "//stream//x.wav" still gives two segments and a missing path gets the bad-request
			// reply.
			String[] pathSegments = StringUtils.split(path, '/');

			if (pathSegments == null || pathSegments.length == 0) {
				JettyUtils.sendBadRequest(response, String.format("bad request path: %s", path));
				return;
			}

			String pathSegment0 = pathSegments[0];

			if (STREAM_PATH_SEGMENT.equals(pathSegment0)) {

				if (pathSegments.length != 2) {
					JettyUtils.sendBadRequest(response, String.format("bad request path: %s", path));
					return;
				}
				
				String filename = pathSegments[1];
				
				doStream(request, response, filename);

			}
			else if (CUR_DECODE_INFO_PATH_SEGMENT.equals(pathSegment0)) {
				doCurDecodeInfo(request, response);
			}
			else {
				JettyUtils.sendBadRequest(response, "bad request path");
			}
		} catch (Throwable e) {
			log.warning("doGet() exception: " + e);
			log.warning(ExceptionUtils.getStackTrace(e));
			throw e;
		}

	}
	
	/**
	 * Used with either an item id or a source URL as the second part, which is why one stream can
	 * be found under two keys.
	 */
	private static String makeItemKey(String rendererUdn, String itemId) {
		return String.format("%s_%s", rendererUdn, itemId);
	}
	
	/**
	 * Answers 404 when no stream for this renderer and key is running; since doStream also stores
	 * the URL key, passing the source URL as itemId finds the same info.
	 */
	public void doCurDecodeInfo(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String itemId = request.getParameter("itemId");
		if (itemId == null) {
			JettyUtils.sendBadRequest(response, "bad request, missing itemId parameter");
			return;
		}

		String rendererUdn = request.getParameter("rendererUdn");
		if (rendererUdn == null) {
			JettyUtils.sendBadRequest(response, "bad request, missing rendererUdn parameter");
			return;
		}
		
		String itemKey = makeItemKey(rendererUdn, itemId);
		
		FFmpegPCMDecodeInfo decodeInfo = null;
		decodeInfo = _currentDecodeInfosByItemId.get(itemKey);
			
		if (decodeInfo == null) {
			JettyUtils.sendNotFoundError(response, String.format("no current decode info found for item key: %s", itemKey));
			return;
		}
		
		writeDecodeInfo(response, decodeInfo);
	}
	
	/**
	 * Cache for getConvolutionFile: the last spec scanned and the convolution files found for it
	 * by sample rate; only that synchronized method reads or writes them.
	 */
	String currentConvFileSpec;
	Map<Integer, String> convFilesBySamplerate;
	
	/**
	 * Resolves the decode info, sets headers, then grows an ffmpeg argument list in steps whose
	 * positions matter, since later options are inserted at the front so that input options
	 * precede "-i".
	 */
	public void doStream(HttpServletRequest request, HttpServletResponse response, String filename) throws IOException {
		FFmpegPCMDecodeInfo decodeInfo;
		boolean isItemIdPresent = false;
		
		// A '*' marks the stateless form from makeTranscodeUrlPath: the path is turned back into a
		// loopback URL on this server's port, and the outer extension picks WAV or L16, matched
		// case-sensitively.
		if (filename.contains("*")) {
			String extension = NetUtils.getFileExtension(filename);
			boolean supportsL16 = EXT_L16.equals(extension);
			boolean supportsWAV = EXT_WAV.equals(extension);

			String decodedFileUrl = String.format(Locale.ROOT, "http://127.0.0.1:%d/%s", request.getLocalPort(), StringUtils.replace(NetUtils.removeExtension(filename), "*", "/"));

			FFmpegPCMDecodeParams params = new FFmpegPCMDecodeParams();
			// Fixed settings for the stateless form: 44100 Hz, stereo, 24-bit reduced to 16-bit,
			// no gain or filters, and end padding on.
			params.convert24BitTo16Bit = true;
			params.convertMonoToStereo = true;
			params.downmixMultichannelToStereo = true;
			params.ext = NetUtils.getFileExtension(decodedFileUrl);
			params.forcedSamplerate = 44100;
			params.maxSamplerate = 44100;
			params.defaultSamplerate = 44100;
			params.itemId = null;
			params.padEndOfTrack = true;
			params.replaygain = null;
			params.audioFilter = null;
			params.soxResamplePrecision = 0;
			params.supportsL16 = supportsL16;
			params.supportsWAV = supportsWAV;
			params.url = decodedFileUrl;

			decodeInfo = makeDecodeInfo(response, params);

			if (decodeInfo == null) {
				return;
			}
		} else {
			// The file name minus its extension is the id doPost stored; unknown ids get 400, not
			// 404.
			String itemId = NetUtils.removeExtension(filename);

			decodeInfo = _decodeInfos.get(itemId);

			if (decodeInfo == null) {
				JettyUtils.sendBadRequest(response, "bad request: cannot find decode info");
				return;
			}

			// Only infos from a POST carrying an itemId are published in the current-decode map;
			// stateless streams never are.
			isItemIdPresent = decodeInfo.itemId != null;
		}
		
		// With getDecodeInfo=true this returns the JSON description instead of starting ffmpeg.
		if (JettyUtils.getBooleanRequestParameter(request, "getDecodeInfo", false)) {
			writeDecodeInfo(response, decodeInfo);
			return;
		}
		
		boolean isContentLengthKnown = decodeInfo.audioStream.getDuration() >= 0;
		boolean useWAV = decodeInfo.contentType.equals("audio/wav");
		
		response.setHeader("Cache-Control", "no-cache");
		response.setHeader("Connection", "close");
		// Range requests are advertised only when the duration, and so the byte length, is known.
		response.setHeader("Accept-Ranges", isContentLengthKnown ? "bytes" : "none");
		response.setContentType(decodeInfo.contentType);
		DlnaProbeHelper.addContentFeaturesHeader(request, response, decodeInfo.contentType);		
		
		boolean isHead = "HEAD".equals(request.getMethod());
		
		// HEAD gets the headers without a length and never starts ffmpeg.
		if (isHead) {
			response.setContentLength(-1);
			return;
		}
							
		String inputFormat = null;
		
		List<String> cmd = new ArrayList<String>();
		
		// Raw PCM input has no header to probe, so its format, rate and channels must be stated
		// before "-i"; e.g. 24-bit becomes "-f s24be".
		if ("L16".equals(decodeInfo.audioStream.codec) || "L24".equals(decodeInfo.audioStream.codec)) {
			inputFormat = String.format(Locale.ROOT, "s%dbe", decodeInfo.audioStream.getBitsPerSample());
			cmd.addAll(Arrays.asList(
					"-f", inputFormat,
					"-ar", String.valueOf(decodeInfo.audioStream.samplerate),
					"-ac", String.valueOf(decodeInfo.audioStream.channels)));
		}			
		
		// WAV data is little-endian and L16/L24 big-endian, e.g. "s24le" for 24-bit WAV and
		// "s16be" for 16-bit L16.
		String outputFormat = String.format(Locale.ROOT, "s%d%se", decodeInfo.bitsPerSample, useWAV ? "l" : "b");
		
		cmd.addAll(Arrays.asList("-i", decodeInfo.url, "-vn",
				"-f", outputFormat,
				"-ar", String.valueOf(decodeInfo.samplerate),
				"-ac", String.valueOf(decodeInfo.channels)));
		
		if (decodeInfo.trialDurationSec > 0) {
			cmd.addAll(Arrays.asList("-t", String.valueOf(decodeInfo.trialDurationSec)));
		}
		
		boolean useSoxResampler = Config.INSTANCE.getUseSoxResampler() && decodeInfo.soxResamplePrecision > 0;
		
		cmd.addAll(Arrays.asList("-map", String.format(Locale.ROOT, "0:%d", decodeInfo.audioStream.index) ));
		
		int headerLen;
		
		int bytesPerSecond = AudioUtils.getBytesPerSecond(decodeInfo.samplerate, decodeInfo.channels, decodeInfo.bitsPerSample/8);
		
		// Only WAV carries the 44-byte header; it is counted in lengths and ranges but is not part
		// of targetContentLength.
		headerLen = useWAV ? 44 : 0;

		long targetContentLength = -1;
		
		double duration = decodeInfo.audioStream.getDuration();
		
		if (decodeInfo.trialDurationSec > 0) {
			duration = Math.min(decodeInfo.trialDurationSec, duration);
		}
		// Lengths are rounded up to whole sample frames; with 2 channels at 24 bits the frame is 6
		// bytes, so 1000003 becomes 1000008.
		int sampleSize = decodeInfo.channels * decodeInfo.bitsPerSample/8;
		boolean shouldUseChunkedEncoding = false;
			
		if (duration >= 0) {
			targetContentLength = (long) Math.floor(bytesPerSecond*duration);
			
			while (targetContentLength % sampleSize != 0) { // adjust to sample size
				targetContentLength++;
			}
		}			
		else if (useWAV) {
			// With unknown duration, WAV declares the largest length its fields allow: data of
			// 2^32 minus the header, a 2^32-byte total.
			targetContentLength = 4294967296L - headerLen;
			
			// For clients matched by the jupnp RequestInfo check, no Content-Length is sent and
			// the header's size field is written as 0.
			if (org.jupnp.http.RequestInfo.isPS3Request(request)) {
				shouldUseChunkedEncoding = true;			
			}
		}
		
		long rangeStart = -1;

		String rangeHeader = request.getHeader("Range");
		if (rangeHeader != null) {
			log.info("Range request: " + rangeHeader);
			/*
			 * rangeHeader examples:
			 * 
			 * bytes=1566404-
			 * bytes=0-2141857
			 * bytes=-1025
			 */
			Pattern p = Pattern.compile("^bytes=(\\d+)-");
			Matcher m = p.matcher(rangeHeader);
			if (!m.find() || m.groupCount() != 1) {
				log.warning("cannot handle range request (1): " + rangeHeader);
				response.setStatus(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
				return;
			}

			try {
				rangeStart = Long.parseLong(m.group(1));
			} catch (NumberFormatException e) {
				response.setStatus(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
				return;
			}
		}

		if (rangeStart > 0) {
			// With unknown length the only accepted offset is just past the header: 44 for WAV,
			// which needs no seek; L16 has headerLen 0, so any positive offset gets 416.
			if (!isContentLengthKnown && rangeStart != headerLen) {
				log.warning("cannot handle range request (2): " + rangeHeader);
				response.setStatus(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
				return;
			}
			
			// The Content-Range total still includes the header; e.g. 1000008 data bytes give
			// total 1000052, and "bytes=500044-" yields "bytes 500044-1000051/1000052".
			long contentLength = targetContentLength + headerLen;
			
			long contentRangeEnd = contentLength - 1;				
			
			response.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
			response.setHeader("Content-Range", String.format(Locale.ROOT, "bytes %d-%d/%d", rangeStart, contentRangeEnd, contentLength) );
		
			// Continuing that example, 500000 data bytes precede the start, so 500008 remain to be
			// sent.
			targetContentLength -= rangeStart - headerLen; // fix content length by deducting data before rangeStart
			
			// insert seek command
			double sec = AudioUtils.bytesToSeconds(rangeStart - headerLen, bytesPerSecond); 
			// The byte offset past the header becomes a time seek placed at the front of the list,
			// so it applies to the input rather than the output.
			if (sec > 0) {
				cmd.addAll(0, Arrays.asList("-ss", String.format(Locale.ROOT, "%f", sec)));
				// E.g. a 30 s trial seeked to 10.5 s gets "-t 19.500000", never below 0.
				if (decodeInfo.trialDurationSec > 0) // -t counts from the seek: the trial still ends where it ends in the track
					cmd.set(cmd.indexOf("-t") + 1, String.format(Locale.ROOT, "%f", Math.max(0, decodeInfo.trialDurationSec - sec)));
			}		
			// The header lies before the requested range, so it is not resent and no longer counts
			// toward Content-Length.
			headerLen = 0;
		}		
		else if (rangeStart == 0 && isContentLengthKnown) {
			long contentLength = targetContentLength + headerLen;
			long contentRangeEnd = contentLength - 1;				
			
			response.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
			response.setHeader("Content-Range", String.format(Locale.US, "bytes 0-%d/%d", contentRangeEnd, contentLength) );
		}
		
		rangeStart = Math.max(rangeStart, 0);
		
		// The header is written only when the body starts at byte 0, before ffmpeg runs; its size
		// field is the data length alone.
		if (rangeStart == 0 && useWAV) {
			org.jupnp.util.io.IO.writeBytes(response.getOutputStream(), AudioUtils.createWavHeader(decodeInfo.samplerate, decodeInfo.channels, decodeInfo.bitsPerSample, shouldUseChunkedEncoding ? 0 : targetContentLength));
			log.info("written WAV header");
		}
		
		if (targetContentLength != -1 ) {
			if (!shouldUseChunkedEncoding) {
				// The Jetty Response method takes a long, since WAV totals can reach 2^32 and
				// exceed an int; this cast needs the container's response to be Jetty's.
				long contentLength = targetContentLength + headerLen;			
				log.info("Content-Length: " + contentLength);
				((Response)response).setLongContentLength(contentLength);
			}
			else {
			
				// chunk mode
				response.setContentLength(-1);
			}
		}		
		
		List<String> afFilters = new ArrayList<String>();
		// Switched to false when a convolution input is added, because a filter graph with two
		// inputs must go through "-filter_complex".
		boolean useAfOption = true;
				
		if (useSoxResampler) {
			afFilters.add(String.format(Locale.ROOT, "aresample=resampler=soxr:precision=%d", decodeInfo.soxResamplePrecision));
		}
				
		// Without a forced gain the mode is passed to ffmpeg's volume filter to read gain from
		// tags; a forced gain replaces tag lookup.
		if (!StringUtils.isEmpty(decodeInfo.replaygain) && !"drop".equals(decodeInfo.replaygain)) {
			if (decodeInfo.forcedTrackGain == null)
				afFilters.add(String.format("volume=replaygain=%s", decodeInfo.replaygain));
			else {
				if (decodeInfo.forcedTrackGain > 0) { // positive gain, limited by track peak
					if (decodeInfo.trackPeak == null)
						log.warning("missing track peak, not applying gain");
					else {
						// Positive gain is capped so the peak cannot exceed full scale: +6 dB is
						// about 1.995, but a 0.8 peak limits it to 1.25.
						double gain = Math.min(Math.pow(10, decodeInfo.forcedTrackGain / 20),  1 / decodeInfo.trackPeak);
						afFilters.add(String.format(Locale.ROOT, "volume=%f", gain));
					}
				}
				else {
					// Zero or negative gain cannot clip and is applied in dB as given, e.g.
					// "volume=-3.000000dB".
					afFilters.add(String.format(Locale.ROOT, "volume=%fdB", decodeInfo.forcedTrackGain));
				}
			}
		}
				
		String audioFilter = decodeInfo.audioFilter;
		if (!StringUtils.isEmpty(audioFilter)) {
			final String CONV_OUT = "convOut=";
			int convOutIdx = audioFilter.indexOf(CONV_OUT);
		
			if (convOutIdx == -1) {
				afFilters.add(audioFilter);
			} else {
				String before = audioFilter.substring(0, convOutIdx).trim();
								
				if (!StringUtils.isEmpty(before)) {
					afFilters.add(before);
				}

				String args = audioFilter.substring(convOutIdx + CONV_OUT.length());
				
				List<String> argsList = Arrays.asList(args.split("\\s+"));
				
				if (argsList.size() != 2) {
					log.warning("bad convOut= spec, ignoring: " + args);
				}
				else {
					// The file is chosen against the source rate, not the output rate, since the
					// graph sees the second input as probed.
					String convFile = getConvolutionFile(argsList.get(0), decodeInfo.audioStream.samplerate);
					
					if (convFile == null) {
						log.warning("could not find suitable convolution file matching input samplerate");
					}
					else {
						String complexFilter = argsList.get(1);
						// The convolution file becomes the second input, placed right after the
						// main "-i <url>" pair, which is the first "-i" at this point.
						cmd.addAll(cmd.indexOf("-i") + 2, Arrays.asList("-i", convFile));
						useAfOption = false;							
						afFilters.add(0, complexFilter);
						// The single-stream "-map" is removed so that stream selection is left to
						// the filter graph.
						int arg_idx = cmd.indexOf("-map");
						if (arg_idx != -1) {
							// remove -map argument and its value
							cmd.remove(arg_idx);
							cmd.remove(arg_idx);
						}
					}
				}
			}
		}				
		
		if (!afFilters.isEmpty()) {
			// All filters go in one comma-joined chain, with the convolution graph first when one
			// was added.
			cmd.addAll(Arrays.asList(useAfOption ? "-af" : "-filter_complex", StringUtils.join(afFilters, ",")));
		}

		// "-seekable" is passed only when the probe reported seekability; a pending "-ss" forces 1
		// whatever the probe said.
		if (decodeInfo.isInputSeekable != null) {
			boolean isSeekable = decodeInfo.isInputSeekable;
			if (cmd.contains("-ss")) {
				// a seek request needs a seekable input
				isSeekable = true;
				log.info("forcing -seekable 1 due to seek request");
			}

			cmd.addAll(0, Arrays.asList("-seekable", isSeekable ? "1" : "0"));
		}
		
		
		List<String> headersParam = FFMpegUtils.getHeadersParam(decodeInfo.httpHeaders);
		
		// Header options and then "ffmpeg" go in front last, so the final order is program,
		// headers, -seekable, -ss, input options, inputs, output options, "-".
		cmd.addAll(0, headersParam);

		cmd.add(0, "ffmpeg");
		
		cmd.add("-"); // output to stdout
		
		String itemKey = null;
		String urlKey = null;
		long prependSize = 0;
		
		try {
			// add both item id and URL key to "current" decode info map
			if (isItemIdPresent) {
				itemKey = makeItemKey(decodeInfo.rendererUdn, decodeInfo.itemId);
				urlKey = makeItemKey(decodeInfo.rendererUdn, decodeInfo.url);
				
				synchronized (_currentDecodeInfosByItemId) {
					_currentDecodeInfosByItemId.put(itemKey, decodeInfo);
					_currentDecodeInfosByItemId.put(urlKey, decodeInfo);
				}
			}
			
			// Only range requests past the start with 24-bit output, from a User-Agent with that
			// prefix, get a non-zero prependSize, equal to the channel count.
			if (rangeStart > 0 && decodeInfo.bitsPerSample == 24) {
				// special case for stagefright clients on 24-bit range requests
				String userAgent = request.getHeader("User-Agent");
				
				if (userAgent != null && userAgent.startsWith("stagefright")) {
					prependSize = decodeInfo.channels;
				}
			}
			
			long audioDataLen = FFMpegUtils.runFFMPEG(cmd, response.getOutputStream(), 0, prependSize, 0);
		
			if (audioDataLen >= 0 && isContentLengthKnown) {
				// Compared only when the length was derived from a known duration; a shortfall
				// would leave the client waiting for bytes the declared Content-Length promised.
				long missingBytes = targetContentLength - audioDataLen;
				
				if (missingBytes > 0) {
					log.info(String.format(Locale.ROOT, "written %d less audio bytes than computed size: computed: %d bytes, written: %d bytes", missingBytes, targetContentLength, audioDataLen));
					// A padEndOfTrack query parameter overrides the stored flag; NullInputStream
					// supplies exactly missingBytes zero bytes, which is silence in signed PCM.
					if (JettyUtils.getBooleanRequestParameter(request, "padEndOfTrack", decodeInfo.padEndOfTrack)) {
						// pad end of track with "missingBytes" bytes of silence
						org.jupnp.util.io.IO.copy(new NullInputStream(missingBytes), response.getOutputStream());
						log.info("padded end of track with silence");
					}
				}
				else if (missingBytes < 0) {
					log.warning(String.format(Locale.ROOT, "written %d more audio data bytes than computed size: computed: %d bytes, written: %d bytes", -missingBytes, targetContentLength, audioDataLen));
				}
			}						
		}
		finally {
			// Runs even when ffmpeg or the client connection fails, so a stream is listed as
			// current only while it is sending.
			if (isItemIdPresent) {
				synchronized (_currentDecodeInfosByItemId) {
					_currentDecodeInfosByItemId.remove(itemKey);
					_currentDecodeInfosByItemId.remove(urlKey);
				}
			}
		}
	}
	
	// synchronized: the spec and files found for it are kept in fields that requests share
	private synchronized String getConvolutionFile(String convFileSpec, int samplerate) {
		// Only the file-name part of the spec becomes the glob; the parent part is the directory
		// that is walked, subdirectories included.
		final String pattern = "glob:" + NetUtils.getFileName(convFileSpec, File.separatorChar);
		
		// The scan runs only when the spec changes; if the walk throws, the spec is already
		// recorded with an empty map, so later calls for it return null without rescanning.
		if (!convFileSpec.equals(this.currentConvFileSpec)) {
			this.currentConvFileSpec = convFileSpec;
			convFilesBySamplerate = new HashMap<Integer, String>();

			final PathMatcher pathMatcher = FileSystems.getDefault().getPathMatcher(pattern);

			try {
				Files.walkFileTree(Paths.get(NetUtils.getParentPath(convFileSpec, File.separatorChar)), new SimpleFileVisitor<Path>() {
					@Override
					public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
						if (pathMatcher.matches(file.getFileName())) {
							try {
								FFProbeInfo probeInfo = new FFProbeInfo(null, FFMpegUtils.getFFmpegTextOuput("ffprobe", Arrays.asList("-show_format", "-show_streams", "-i", file.toString())), false, false, false);
								AudioStreamInfo audioStreamInfo = probeInfo.getAudioStream();
								if (audioStreamInfo == null) {
									log.warning(String.format("getConvolutionFile: %s: cannot get samplerate", file));
								}
								else {
									log.info(String.format(Locale.ROOT, "getConvolutionFile: added '%s', samplerate=%d", file, audioStreamInfo.samplerate));
									// Files with equal sample rates overwrite each other, so the
									// last one visited wins.
									convFilesBySamplerate.put(audioStreamInfo.samplerate, file.toString());
								}
								
							}
							catch (IOException e) {
								log.warning(String.format("getConvolutionFile: %s: failed to probe", e));
							}
						}
						
						return FileVisitResult.CONTINUE;
					}
					
					@Override
					public FileVisitResult visitFileFailed(Path file, IOException exc) {
						return FileVisitResult.CONTINUE;
					}
				});
			} catch (IOException e) {
				log.warning("getConvolutionFile: " + e);
				return null;
			}
		}
		
		if (convFilesBySamplerate.isEmpty()) {
			return null;
		}
		
		// Picks the lowest rate not below the input, else the highest; with files at 44100 and
		// 96000, input 48000 gets 96000 and input 192000 also gets 96000.
		List<Integer> sampleRates = new ArrayList<Integer>(convFilesBySamplerate.keySet());
		
		Collections.sort(sampleRates);

		// default to the highest available samplerate
		int foundSamplerate = sampleRates.get(sampleRates.size() - 1);
		
		for (int foundSamplerateScan: sampleRates) {
			if (foundSamplerateScan >= samplerate) {
				foundSamplerate = foundSamplerateScan;
				break;
			}
		}
		
		log.info(String.format(Locale.ROOT, "getConvolutionFile: input samplerate: %d, found samplerate: %d", samplerate, foundSamplerate));
		
		return convFilesBySamplerate.get(foundSamplerate);
	}


	/**
	 * Parsed from the POST body by Gson; fields absent from the JSON keep the defaults set here.
	 */
	public static class FFmpegPCMDecodeParams {
		public boolean supportsL16 = false;
		public boolean supportsWAV = false;
		
		public String url;
		public String ext;
		
		/**
		 * Above 0, and only when Config enables the soxr resampler, this becomes the soxr
		 * precision in the filter chain.
		 */
		public int soxResamplePrecision;
		
		/**
		 * forced samplerate in Hz, set to -1 to disable forcing
		 */
		public int forcedSamplerate;
		
		/**
		 * maximum samplerate in Hz, set to -1 to disable
		 */
		public int maxSamplerate = -1;
		
		/**
		 * target samplerate in Hz when source samplerate
		 * exceeds max samplerate
		 */
		public int defaultSamplerate = 44100;

		public boolean convert24BitTo16Bit  = false;
		public boolean downmixMultichannelToStereo = false;
		public boolean convertMonoToStereo = false;
		public boolean padEndOfTrack = true;
		/**
		 * "track" or "album" mark gain as applied; any other non-empty value except "drop" is
		 * still passed to the volume filter.
		 */
		public String replaygain;
		/**
		 * When set, this gain in dB replaces tag gain; positive values also need trackPeak, or no
		 * gain is applied.
		 */
		public Double forcedTrackGain;
		public Double trackPeak;

		/**
		 * IP address of renderer requesting decode
		 */
		public String rendererIpAddress;
		public String rendererUdn;
		/**
		 * When set, this address is used in the decode URL ahead of any renderer-based choice.
		 */
		public String networkInterfaceIpForDecodeUrl;
		public String itemId;
		public String audioFilter;

		public Map<String, String> httpHeaders;

		/**
		 * Duration of decoded audio in seconds. Set to 0 to disable filter (unlimited).
		 */
		public int trialDurationSec;
	}

	/**
	 * Public non-transient fields describe the chosen output to the client; the transient ones
	 * carry what doStream needs to build the ffmpeg command.
	 */
	public static class FFmpegPCMDecodeInfo {
		public String contentType;
		public int samplerate;
		public int channels;
		public int bitsPerSample;
		/**
		 * Negative when the duration is unknown, which leads to L16 or open-ended WAV and disables
		 * range seeking.
		 */
		public Double duration;
		public int bytesPerSecond;
		public String decodeUrl;
		public boolean hasReplaygainApplied;
		public Double forcedTrackGain;
		public boolean isAudioChanged;
		public boolean isShoutcast;
		transient String url;
		public transient String itemId;
		transient AudioStreamInfo audioStream;
		transient int soxResamplePrecision;
		transient Boolean isInputSeekable;
		transient boolean padEndOfTrack;
		transient String replaygain;
		transient Double trackPeak;
		transient String audioFilter;
		public transient String rendererUdn;
		public transient Map<String, String> httpHeaders;
		transient int trialDurationSec;
	}

	static final List<String> unaccurateProbeDurationCodecs = Arrays.asList("mp3", "vorbis", "aac", "aac_fixed",
			"mpc7", "mpc8", "wmav1", "wmav2", "wmapro", "wmavoice");

}
