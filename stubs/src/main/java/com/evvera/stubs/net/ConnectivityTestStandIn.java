/*
 * Stands in for the outside connectivity-test service (POST /connectiontest2): the body holds three
 * lines, the login, the password and the test URL, each Base64 of its UTF-8 bytes. It fetches the
 * test URL from outside (HTTP authentication, Basic or Digest as the server asks, with the login
 * and password; any TLS certificate accepted, as a tester of someone else's server must) and
 * answers the HTTP status code it got, or, when it got none, a text that says why.
 */
package com.evvera.stubs.net;

import java.io.IOException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class ConnectivityTestStandIn implements HttpHandler {

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String[] lines = StandInServers.readBody(exchange).split("\n");
		if (!"POST".equals(exchange.getRequestMethod()) || lines.length != 3) {
			StandInServers.answer(exchange, 400, "bad connection test request");
			return;
		}
		String login = decode(lines[0]), password = decode(lines[1]), testUrl = decode(lines[2]);
		String result;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(testUrl).openConnection();
			if (connection instanceof HttpsURLConnection) {
				((HttpsURLConnection) connection).setSSLSocketFactory(trustAll());
				((HttpsURLConnection) connection).setHostnameVerifier((host, session) -> true);
			}
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			connection.setAuthenticator(new Authenticator() {
				@Override
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(login, password.toCharArray());
				}
			});
			result = String.valueOf(connection.getResponseCode());
			connection.disconnect();
		} catch (Exception e) {
			result = "cannot reach " + testUrl + " from the Internet: " + e;
		}
		StandInServers.answer(exchange, 200, result);
	}

	private static String decode(String line) {
		return new String(Base64.getDecoder().decode(line.trim()), StandardCharsets.UTF_8);
	}

	private static javax.net.ssl.SSLSocketFactory trustAll() throws Exception {
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(null, new TrustManager[] { new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		} }, null);
		return tls.getSocketFactory();
	}
}
