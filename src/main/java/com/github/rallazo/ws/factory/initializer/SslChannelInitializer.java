package com.github.rallazo.ws.factory.initializer;

import com.github.rallazo.ws.handler.WebSocketHandler;

import io.netty.channel.socket.SocketChannel;
import io.netty.handler.ssl.SslHandler;

import java.net.URI;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;

public class SslChannelInitializer extends ChannelInitializer {

	private final SSLContext sslContext;

	private final URI uri;

	/**
	 * Creates a {@link SslChannelInitializer} instance.
	 * 
	 * @param handler Object responsible for handling events.
	 * @param sslContext Security configuration used to create the SSL engine.
	 * @param uri Web socket URI, whose host the server certificate must match.
	 */
	public SslChannelInitializer(WebSocketHandler handler, SSLContext sslContext, URI uri) {
		super(handler);

		if (sslContext == null)
			throw new IllegalArgumentException("ssl context is mandatory");

		this.sslContext = sslContext;
		this.uri = uri;
	}

	@Override
	protected void initChannel(SocketChannel ch) throws Exception {
		// The host and port only give the engine peer hints. getPort() is -1 when the URI has no
		// explicit port.
		SSLEngine sslEngine = sslContext.createSSLEngine(uri.getHost(), uri.getPort());
		
		sslEngine.setUseClientMode(true);
		SSLParameters sslParameters = sslEngine.getSSLParameters();
		// HTTPS endpoint identification makes the TLS handshake check the server certificate
		// against the URI host.
		sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
		sslEngine.setSSLParameters(sslParameters);

		// addFirst puts TLS at the head of the pipeline, so every other handler, including those
		// added by super.initChannel below, sees decrypted data.
		ch.pipeline().addFirst("ssl", new SslHandler(sslEngine));

		super.initChannel(ch);
	}

}
