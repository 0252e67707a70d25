/*
 * Sends jUPnP's outgoing stream requests with Apache HttpClient. AbstractStreamClient calls
 * createRequest to turn a StreamRequestMessage into an HttpRequestBase. It then runs the Callable
 * from createCallable, which executes the request on the one pooled client and converts the
 * response back into a StreamResponseMessage. abort cancels a request in flight, and stop closes
 * the client and its connections.
 */
package com.evvera.upnp.transport;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.logging.Logger;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.jupnp.model.message.StreamRequestMessage;
import org.jupnp.model.message.StreamResponseMessage;
import org.jupnp.model.message.UpnpHeaders;
import org.jupnp.model.message.UpnpMessage;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.message.header.UpnpHeader;
import org.jupnp.transport.spi.AbstractStreamClient;
import org.jupnp.transport.spi.StreamClientConfiguration;

/**
 * The UPnP stream client (descriptors, SOAP actions, GENA SUBSCRIBE/NOTIFY) on Apache HttpClient,
 * which sends any HTTP method name. jUPnP's own client needs Jetty 9.
 */
public class HttpClientStreamClient extends AbstractStreamClient<StreamClientConfiguration, HttpRequestBase> {

	private static final Logger log = Logger.getLogger(HttpClientStreamClient.class.getName());

	private final StreamClientConfiguration configuration;
	private final CloseableHttpClient httpClient;

	public HttpClientStreamClient(StreamClientConfiguration configuration) {
		this.configuration = configuration;
		// One timeout serves both for connecting and for each socket read; 10 seconds give 10000
		// ms.
		int timeoutMillis = configuration.getTimeoutSeconds() * 1000;
		// At most 20 connections in all and 5 per route, and no cookies are kept between devices.
		httpClient = HttpClients.custom()
				.setDefaultRequestConfig(RequestConfig.custom().setConnectTimeout(timeoutMillis).setSocketTimeout(timeoutMillis).build())
				.setMaxConnTotal(20).setMaxConnPerRoute(5).disableCookieManagement().build();
	}

	@Override
	public StreamClientConfiguration getConfiguration() {
		return configuration;
	}

	@Override
	protected HttpRequestBase createRequest(StreamRequestMessage requestMessage) {
		// Read once and captured by the anonymous request classes below, so any method name, such
		// as SUBSCRIBE or NOTIFY, is sent as given.
		final String method = requestMessage.getOperation().getHttpMethodName();
		HttpRequestBase request;
		// Only a message with a body gets an entity-enclosing request, and its body bytes are
		// wrapped as they are, with no charset conversion.
		if (requestMessage.hasBody()) {
			HttpEntityEnclosingRequestBase entityRequest = new HttpEntityEnclosingRequestBase() {
				@Override
				public String getMethod() {
					return method;
				}
			};
			entityRequest.setEntity(new ByteArrayEntity(requestMessage.getBodyBytes()));
			request = entityRequest;
		} else {
			request = new HttpRequestBase() {
				@Override
				public String getMethod() {
					return method;
				}
			};
		}
		request.setURI(requestMessage.getOperation().getURI());

		for (Map.Entry<String, List<String>> header : requestMessage.getHeaders().entrySet()) {
			// the entity gives the length, the URI the host (a request may carry the headers of the client it is made for)
			if ("Content-Length".equalsIgnoreCase(header.getKey()) || "Transfer-Encoding".equalsIgnoreCase(header.getKey())
					|| "Host".equalsIgnoreCase(header.getKey()))
				continue;
			// Each value of a repeated header is added on its own, so all of them are sent.
			for (String value : header.getValue())
				request.addHeader(header.getKey(), value);
		}
		// A User-Agent is added only when the message has none, and its value carries the
		// message's UDA major and minor version.
		if (!requestMessage.getHeaders().containsKey(UpnpHeader.Type.USER_AGENT))
			request.setHeader("User-Agent", configuration.getUserAgentValue(requestMessage.getUdaMajorVersion(), requestMessage.getUdaMinorVersion()));
		return request;
	}

	@Override
	protected Callable<StreamResponseMessage> createCallable(final StreamRequestMessage requestMessage, final HttpRequestBase request) {
		return new Callable<StreamResponseMessage>() {
			@Override
			public StreamResponseMessage call() throws Exception {
				log.fine("sending HTTP request: " + requestMessage);
				HttpResponse response = httpClient.execute(request);
				try {
					StreamResponseMessage responseMessage = new StreamResponseMessage(
							new UpnpResponse(response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase()));

					UpnpHeaders headers = new UpnpHeaders();
					// Every response header is copied, repeated names included.
					for (Header header : response.getAllHeaders())
						headers.add(header.getName(), header.getValue());
					responseMessage.setHeaders(headers);

					HttpEntity entity = response.getEntity();
					// The whole body is read into memory, which also consumes the entity. A
					// response without an entity gives an empty body.
					byte[] body = entity == null ? new byte[0] : EntityUtils.toByteArray(entity);
					// A text or untyped body is stored as characters and any other body as bytes;
					// an empty body is left unset.
					if (body.length > 0 && responseMessage.isContentTypeMissingOrText())
						responseMessage.setBodyCharacters(body);
					else if (body.length > 0)
						responseMessage.setBody(UpnpMessage.BodyType.BYTES, body);
					return responseMessage;
				} finally {
					// Released in finally so that the connection goes back to the pool even when
					// building the message fails.
					request.releaseConnection();
				}
			}
		};
	}

	@Override
	protected void abort(HttpRequestBase request) {
		// Aborting closes the request's connection, which makes a blocked execute in call fail.
		request.abort();
	}

	@Override
	protected boolean logExecutionException(Throwable t) {
		// Returning false claims no exception as handled here, so AbstractStreamClient's own
		// handling of the failure applies.
		return false;
	}

	@Override
	public void stop() {
		// A failure to close is only logged, so stopping the UPnP service goes on.
		try {
			httpClient.close();
		} catch (Exception e) {
			log.warning("cannot close UPnP HTTP client: " + e);
		}
	}
}
