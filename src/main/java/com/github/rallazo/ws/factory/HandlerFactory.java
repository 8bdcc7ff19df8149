package com.github.rallazo.ws.factory;

import com.github.rallazo.ws.Configuration;
import com.github.rallazo.ws.handler.WebSocketHandler;

/**
 * Creates {@link WebSocketHandler} using {@link HandshakerFactory} and {@link Configuration} information. 
 */
public class HandlerFactory {

	/**
	 * Creates a {@link WebSocketHandler} using {@link Configuration} as base. 
	 * 
	 * @param configuration Configuration instance that contains the desired information.
	 * 
	 * @return The resulting handler instance.
	 */
	public WebSocketHandler create(Configuration configuration) {
		// A new handshaker is built on every call, so each handler carries its own handshake
		// state, bound to the configured URI and message handler.
		return new WebSocketHandler(new HandshakerFactory().create(configuration.getUri()), configuration.getHandler());
	}

}
