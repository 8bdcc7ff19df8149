package com.github.rallazo.ws;

import com.github.rallazo.ws.handler.MessageHandler;

import java.net.URI;
import java.net.URISyntaxException;

import javax.net.ssl.SSLContext;

public class Configuration {

	private final MessageHandler handler;

	private final URI uri;
	
	private final SSLContext sslContext;

	/**
	 * The text is parsed by java.net.URI, so malformed input throws URISyntaxException before any
	 * of the checks below run.
	 */
	public Configuration(MessageHandler handler, String uri) throws URISyntaxException {
		this(handler, new URI(uri));
	}

	public Configuration(MessageHandler handler, URI uri) {
		// No SSL context is passed, so a "wss" URI given here is rejected by the checks below.
		this(handler, uri, null);
	}
	
	public Configuration(MessageHandler handler, String uri, SSLContext sslContext) throws URISyntaxException {
		this(handler, new URI(uri), sslContext);
	}

	/**
	 * Creates a {@link Configuration} instance.
	 * 
	 * @param handler Instance responsible to handle web socket events.
	 * @param uri Web socket URI.
	 * @param sslContext Security configuration if using secure connection (wss).
	 */
	public Configuration(MessageHandler handler, URI uri, SSLContext sslContext) {
		if (handler == null)
			throw new IllegalArgumentException("handler is mandatory");
		if (uri == null)
			throw new IllegalArgumentException("uri is mandatory");
		// Only the exact lowercase scheme "wss" requires a context. "ws" and other schemes may
		// pass null, and that null is what getSslContext() then returns.
		if ("wss".equals(uri.getScheme()) && sslContext == null)
			throw new IllegalArgumentException("wss protocol requires ssl context");

		this.handler = handler;
		this.uri = uri;
		this.sslContext = sslContext;
	}

	public MessageHandler getHandler() {
		return handler;
	}
	
	public SSLContext getSslContext() {
		return sslContext;
	}
	
	public URI getUri() {
		return uri;
	}

}
