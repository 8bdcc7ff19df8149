package com.github.rallazo.ws.factory;

import com.github.rallazo.ws.factory.initializer.SslChannelInitializer;
import com.github.rallazo.ws.handler.WebSocketHandler;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;

import java.net.URI;

import javax.net.ssl.SSLContext;

/**
 * Creates {@link ChannelInitializer} instances based on the web socket URI scheme.
 */
public class ChannelInitializerFactory {

	/**
	 * Creates a {@link ChannelInitializer} instance: a secure one for "wss", a plain one otherwise.
	 * 
	 * @param uri Web socket URI (ws or wss scheme).
	 * @param handler Object responsible for handling events.
	 * @param sslContext Security configuration, used only for "wss".
	 * 
	 * @return The resulting channel initializer instance.
	 */
	public ChannelInitializer<SocketChannel> create(URI uri, WebSocketHandler handler, SSLContext sslContext) {
		// Only the exact lowercase "wss" scheme gets TLS. Any other scheme, including "WSS" or
		// none at all, gets the plain initializer and the sslContext is ignored.
		if ("wss".equals(uri.getScheme()))
			return new SslChannelInitializer(handler, sslContext, uri);

		// This package's ChannelInitializer has the same simple name as the imported Netty type,
		// so it is written out in full.
		return new com.github.rallazo.ws.factory.initializer.ChannelInitializer(handler);
	}

}
