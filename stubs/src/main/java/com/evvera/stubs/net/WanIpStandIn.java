/*
 * Stands in for the two WAN IP services the program asks for its public address (the plain-text
 * IP service and the /whatsmyip service): answers the caller's address as plain text. Inside the
 * private network namespace the caller's address is its LAN address, which then plays the WAN
 * address.
 */
package com.evvera.stubs.net;

import java.io.IOException;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class WanIpStandIn implements HttpHandler {

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		StandInServers.answer(exchange, 200, exchange.getRemoteAddress().getAddress().getHostAddress() + "\n");
	}
}
