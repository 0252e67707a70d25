/*
 * Turns a URL into a stream proxy URL on the given host and port. The URL itself becomes a key
 * from the shared URL cache, and options go into the query string.
 */
package com.evvera.bubbleupnpserver.server;

import com.evvera.common.utils.UpnpContext;
import com.evvera.upnp.probe.ProbeUtils;
import com.google.gson.Gson;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Builds the URL under which this server's stream proxy (/stream/proxy/&lt;key&gt;) serves a URL:
 * the URL gets its key in the URL cache, which the proxy resolves back. The query parameters are
 * those the proxy reads: httpHeaders (the headers to send when fetching the URL) and noredirect
 * (fetch the URL as it is, without following its redirects first).
 */
public class ProxyUrlBuilder {

	private static final Logger log = Logger.getLogger(ProxyUrlBuilder.class.getName());

	private final UpnpContext urlCache;

	public ProxyUrlBuilder(UpnpContext urlCache) {
		this.urlCache = urlCache;
	}

	// httpHeaders may be null (none); with -useNumericIpInStreamURL the host's resolved address stands for it
	public String makeProxyUrl(String host, int port, String proxyContextPath, String url, Map<String, String> httpHeaders, boolean noRedirect) {
		// When the name cannot be resolved, only a warning is logged and the host name stays as
		// given.
		if (Main.getInstance().getOptions().getUseNumericIpInStreamURL()) {
			try {
				host = InetAddress.getByName(host).getHostAddress();
			} catch (UnknownHostException e) {
				log.warning("cannot resolve " + host + ": " + e);
			}
		}
		StringBuilder proxyUrl = new StringBuilder(String.format(Locale.US, "http://%s:%d%s/%s", host, port, proxyContextPath, urlCache.encode(url)));
		if (httpHeaders != null)
			proxyUrl.append("?httpHeaders=").append(ProbeUtils.encodeParam(new Gson().toJson(httpHeaders)));
		if (noRedirect)
			proxyUrl.append(httpHeaders != null ? "&" : "?").append("noredirect=1");
		return proxyUrl.toString();
	}
}
