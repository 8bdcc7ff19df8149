package com.github.rallazo.ws.factory;

import com.github.rallazo.ws.Configuration;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;

/**
 * Creates {@link Channel} instances based on {@link Configuration} and {@link ChannelInitializer}.
 */
public class ChannelFactory {

	/**
	 * Creates a {@link Channel} instance based on {@link ChannelInitializer}, {@link Configuration} and {@link EventLoopGroup}.
	 * 
	 * @param initializer Channel initializer that contains information about handler.
	 * @param configuration Configuration to connect to web socket server.
	 * @param group Execution control.
	 * 
	 * @return The resulting channel instance.
	 * 
	 * @throws InterruptedException Exception occurred during channel creation.
	 */
	public Channel create(ChannelInitializer<SocketChannel> initializer, Configuration configuration, EventLoopGroup group) throws InterruptedException {
		Bootstrap bootstrap = new Bootstrap()
			.group(group)
			.channel(NioSocketChannel.class)
			.handler(initializer);

		// sync() blocks until the TCP connect completes and rethrows its failure. The web socket
		// handshake is awaited separately by the caller.
		return bootstrap.connect(
				configuration.getUri().getHost(),
				resolvePort(configuration)
		).sync().channel();
	}
	
	private int resolvePort(Configuration configuration) {
		int port = configuration.getUri().getPort();
		
		if (port == -1) 
			port = "wss".equals(configuration.getUri().getScheme()) ? 443 : 80;
		
		return port;
	}
	
}
