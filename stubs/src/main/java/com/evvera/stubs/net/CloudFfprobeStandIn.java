/*
 * Stands in for the cloud ffprobe service (POST /ffprobe, body: a media URL; optional query
 * parameter httpHeaders, a JSON object of the HTTP headers to send): runs Debian's ffprobe
 * ("-show_format -show_streams") on the URL and answers its output. The StreamSeekable header
 * says whether the URL's server serves byte ranges (a "Range: bytes=0-" request answered 206).
 */
package com.evvera.stubs.net;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class CloudFfprobeStandIn implements HttpHandler {

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String url = StandInServers.readBody(exchange).trim();
		Map<String, String> headers = new LinkedHashMap<String, String>();
		String query = exchange.getRequestURI().getRawQuery();
		if (query != null && query.startsWith("httpHeaders="))
			headers = new Gson().fromJson(URLDecoder.decode(query.substring("httpHeaders=".length()), "UTF-8"),
					new TypeToken<LinkedHashMap<String, String>>() {}.getType());

		List<String> cmd = new ArrayList<String>(Arrays.asList("ffprobe", "-v", "error", "-show_format", "-show_streams"));
		if (!headers.isEmpty()) {
			StringBuilder lines = new StringBuilder();
			for (Map.Entry<String, String> header : headers.entrySet())
				lines.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
			cmd.addAll(Arrays.asList("-headers", lines.toString()));
		}
		cmd.addAll(Arrays.asList("-i", url));
		Process ffprobe = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		String output = new String(ffprobe.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		try {
			if (!ffprobe.waitFor(60, TimeUnit.SECONDS) || ffprobe.exitValue() != 0) {
				ffprobe.destroy();
				StandInServers.answer(exchange, 500, "ffprobe failed on " + url);
				return;
			}
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
		exchange.getResponseHeaders().set("StreamSeekable", String.valueOf(servesRanges(url, headers)));
		StandInServers.answer(exchange, 200, output);
	}

	private static boolean servesRanges(String url, Map<String, String> headers) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			for (Map.Entry<String, String> header : headers.entrySet())
				connection.setRequestProperty(header.getKey(), header.getValue());
			connection.setRequestProperty("Range", "bytes=0-");
			boolean partial = connection.getResponseCode() == 206;
			connection.disconnect();
			return partial;
		} catch (IOException e) {
			return false;
		}
	}
}
