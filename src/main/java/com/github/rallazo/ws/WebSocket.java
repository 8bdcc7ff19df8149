package com.github.rallazo.ws;

import com.github.rallazo.ws.factory.ChannelFactory;
import com.github.rallazo.ws.factory.ChannelInitializerFactory;
import com.github.rallazo.ws.factory.HandlerFactory;
import com.github.rallazo.ws.handler.WebSocketHandler;

import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import java.io.Closeable;

/**
 * Encapsulates a web socket communication. 
 */
public class WebSocket implements Runnable, Closeable {

	private final Configuration configuration;
	private final EventLoopGroup group;
	private volatile boolean running = false;
	
	private volatile WebSocketHandler webSocketHandler;
	
	private volatile Channel channel;

	/**
	 * Create a {@link WebSocket} instance.
	 * 
	 * @param configuration Information required to make the connection.
	 */
	public WebSocket(Configuration configuration) {
		if (configuration == null)
			throw new IllegalArgumentException("configuration is mandatory");
		
		this.configuration = configuration;
		this.group = new NioEventLoopGroup();
	}
	
	/**
	 * Indicates if this connection is running.
	 * 
	 * @return {@code true} if it going well (handshake done), {@code false} otherwise.
	 */
	public boolean isOpen() {
		// The order of these checks matters. run() assigns channel after webSocketHandler, so a
		// non-null channel means the handler exists. Open means the handshake succeeded, not
		// merely that the connection is up.
		return running && channel != null && webSocketHandler.handshakeFuture().isSuccess();
	}

	/**
	 * Sends ping message to web socket.
	 */
	public void ping() {
		if (isOpen()) {
			// The ping payload is a fixed four-byte sequence, copied into a new buffer on every
			// call.
			PingWebSocketFrame msg = new PingWebSocketFrame(Unpooled.copiedBuffer(new byte[] { 8, 1, 8, 1 }));
			channel.writeAndFlush(msg);
		} else {
			throw new IllegalArgumentException("web socket is not open");	
		}
	}
	
	/**
	 * Sends a message to web socket (regular text).
	 * 
	 * @param message Message to be sent to web socket.
	 */
	public void sendMessage(String message) {
		if (isOpen()) {
			TextWebSocketFrame msg = new TextWebSocketFrame(message);
			channel.writeAndFlush(msg);
		} else {
			throw new IllegalArgumentException("web socket is not open");
		}
	}

	@Override
	public void close() {
		// Closing a socket that never opened, failed, or is already closed throws instead of doing
		// nothing.
		if (isOpen()) {
			// shutdownGracefully returns without waiting, so onClose runs before the shutdown has
			// finished.
			group.shutdownGracefully();
			
			configuration.getHandler().onClose();
			
			running = false;
		} else {
			throw new IllegalArgumentException("web socket is not open");
		}
	}
	
	@Override
	public void run() {
		if (!running) {
			// This is set before connecting, so a later run() call made while connecting or while
			// open is rejected.
			running = true;
			
			try {
				// Creates handler.
				webSocketHandler = new HandlerFactory().create(configuration);
				
				// Creates channel initializer.
				ChannelInitializer<SocketChannel> initializer = new ChannelInitializerFactory().create(configuration.getUri(), webSocketHandler, configuration.getSslContext());
					
				// Creates channel instance.
				this.channel = new ChannelFactory().create(initializer, configuration, group);
				
				// Waits until handshake is done.
				webSocketHandler.handshakeFuture().sync();
			} catch (Exception e) {
				// Any failure here, whether connecting, initializing or the handshake, releases
				// the event loop, is reported through onError and clears running. run() never
				// throws it to the caller.
				group.shutdownGracefully();
				
				configuration.getHandler().onError(e);
				running = false;
			}
		} else {
			throw new IllegalArgumentException("web socket is already open");
		}
	}

}
