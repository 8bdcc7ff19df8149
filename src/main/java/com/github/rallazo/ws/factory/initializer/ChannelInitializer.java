package com.github.rallazo.ws.factory.initializer;

import com.github.rallazo.ws.handler.WebSocketHandler;

import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpObjectAggregator;

/**
 * Prepares the pipeline of a web socket channel: HTTP codec, aggregator and {@link WebSocketHandler}.
 */
public class ChannelInitializer extends io.netty.channel.ChannelInitializer<SocketChannel> {

	private final WebSocketHandler handler;

	/**
	 * Creates a {@link ChannelInitializer} instance.
	 * 
	 * @param handler Object responsible for handling events.
	 */
	public ChannelInitializer(WebSocketHandler handler) {
		// A missing handler fails here once, rather than on every channel this initializer sets
		// up.
		if (handler == null)
			throw new IllegalArgumentException("handler is mandatory");

		this.handler = handler;
	}

	@Override
	protected void initChannel(SocketChannel ch) throws Exception {
		// Order matters: the codec decodes bytes into HTTP objects, and the aggregator joins them
		// into one FullHttpResponse of at most 8192 bytes. The handler casts to that type during
		// the handshake.
		ch.pipeline().addLast(new HttpClientCodec(), new HttpObjectAggregator(8192), handler);
	}

}
