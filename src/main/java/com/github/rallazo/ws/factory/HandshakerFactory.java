package com.github.rallazo.ws.factory;

import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshakerFactory;
import io.netty.handler.codec.http.websocketx.WebSocketVersion;

import java.net.URI;

/**
 * Creates {@link WebSocketClientHandshaker} instances based on URI. 
 */
public class HandshakerFactory {

	/**
	 * Creates {@link WebSocketClientHandshaker} instance based on URI.
	 * 
	 * @param uri Web socket URI.
	 * 
	 * @return The resulting handshaker instance.
	 */
	public WebSocketClientHandshaker create(URI uri) {
		// This uses protocol version 13 with no subprotocol and extensions disallowed. It adds no
		// headers beyond the ones the handshaker adds itself.
		return WebSocketClientHandshakerFactory.newHandshaker(uri, WebSocketVersion.V13, null, false, new DefaultHttpHeaders());
	}

}
