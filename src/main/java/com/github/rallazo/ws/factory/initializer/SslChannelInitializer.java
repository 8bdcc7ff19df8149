package com.github.rallazo.ws.factory.initializer;

import com.github.rallazo.ws.handler.WebSocketHandler;

import io.netty.channel.socket.SocketChannel;
import io.netty.handler.ssl.SslHandler;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

public class SslChannelInitializer extends ChannelInitializer {

	private final SSLContext sslContext;

	/**
	 * Creates a {@link SslChannelInitializer} instance.
	 * 
	 * @param handler Object responsible for handling events.
	 * @param sslContext Security configuration used to create the SSL engine.
	 */
	public SslChannelInitializer(WebSocketHandler handler, SSLContext sslContext) {
		super(handler);

		if (sslContext == null)
			throw new IllegalArgumentException("ssl context is mandatory");

		this.sslContext = sslContext;
	}

	@Override
	protected void initChannel(SocketChannel ch) throws Exception {
		SSLEngine sslEngine = sslContext.createSSLEngine();
		
		sslEngine.setUseClientMode(true);

		ch.pipeline().addFirst("ssl", new SslHandler(sslEngine));

		super.initChannel(ch);
	}

}
