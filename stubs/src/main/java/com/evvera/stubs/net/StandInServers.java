/*
 * Not a stand-in itself: starts the HTTP and HTTPS servers that the outside-service stand-ins of
 * this package answer on (JDK HTTP server), with a TLS certificate for the host names they answer
 * for, made by the JDK's keytool. The key store file doubles as the trust store a client JVM is
 * given (javax.net.ssl.trustStore) to trust these servers.
 */
package com.evvera.stubs.net;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class StandInServers {

	public static final String STORE_PASSWORD = "standin";

	// a PKCS12 key store with one self-signed certificate naming the hosts
	public static File makeKeyStore(File file, String... hosts) throws IOException, InterruptedException {
		StringBuilder san = new StringBuilder("SAN=");
		for (String host : hosts)
			san.append(san.length() > 4 ? "," : "").append("dns:").append(host);
		file.delete();
		Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
				"-keystore", file.getPath(), "-storetype", "PKCS12", "-storepass", STORE_PASSWORD, "-alias", "standin",
				"-keyalg", "RSA", "-keysize", "2048", "-validity", "30", "-dname", "CN=" + hosts[0], "-ext", san.toString())
				.redirectErrorStream(true).start();
		String out = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (keytool.waitFor() != 0)
			throw new IOException("keytool failed: " + out);
		return file;
	}

	// the JVM trusts the servers whose key store this is, from now on
	public static void trust(File keyStore) {
		System.setProperty("javax.net.ssl.trustStore", keyStore.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASSWORD);
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
	}

	public static HttpServer http(int port, Map<String, HttpHandler> handlers) throws IOException {
		return start(HttpServer.create(new InetSocketAddress(port), 50), handlers);
	}

	public static HttpsServer https(int port, File keyStore, Map<String, HttpHandler> handlers) throws Exception {
		HttpsServer server = HttpsServer.create(new InetSocketAddress(port), 50);
		server.setHttpsConfigurator(new HttpsConfigurator(tls(keyStore)));
		return start(server, handlers);
	}

	// the TLS server side with the key store's certificate
	public static SSLContext tls(File keyStore) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStore)) {
			store.load(in, STORE_PASSWORD.toCharArray());
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(store, STORE_PASSWORD.toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), null, null);
		return tls;
	}

	private static <T extends HttpServer> T start(T server, Map<String, HttpHandler> handlers) {
		for (Map.Entry<String, HttpHandler> handler : handlers.entrySet())
			server.createContext(handler.getKey(), handler.getValue());
		server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		server.start();
		return server;
	}

	static String readBody(HttpExchange exchange) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		exchange.getRequestBody().transferTo(body);
		return body.toString(StandardCharsets.UTF_8);
	}

	static void answer(HttpExchange exchange, int status, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
