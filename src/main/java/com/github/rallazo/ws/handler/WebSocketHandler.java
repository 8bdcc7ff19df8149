package com.github.rallazo.ws.handler;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshaker;

import java.nio.channels.ClosedChannelException;

/**
 * Performs the web socket handshake and passes the received events to a {@link MessageHandler}.
 */
public class WebSocketHandler extends SimpleChannelInboundHandler<Object> {

	private final WebSocketClientHandshaker handshaker;

	private final MessageHandler handler;

	private ChannelPromise handshakeFuture;

	/**
	 * Creates a {@link WebSocketHandler} instance.
	 * 
	 * @param handshaker Object responsible for the web socket handshake.
	 * @param handler Instance responsible to handle web socket events.
	 */
	public WebSocketHandler(WebSocketClientHandshaker handshaker, MessageHandler handler) {
		if (handshaker == null)
			throw new IllegalArgumentException("handshaker is mandatory");
		if (handler == null)
			throw new IllegalArgumentException("handler is mandatory");

		this.handshaker = handshaker;
		this.handler = handler;
	}

	/**
	 * Indicates when the handshake is done.
	 * 
	 * @return Future that succeeds once the handshake is done, or fails with its cause.
	 */
	public ChannelFuture handshakeFuture() {
		return handshakeFuture;
	}

	@Override
	public void handlerAdded(ChannelHandlerContext ctx) {
		// The promise exists only once this handler is in a pipeline. Until then handshakeFuture()
		// returns null.
		handshakeFuture = ctx.newPromise();
	}

	@Override
	public void channelActive(ChannelHandlerContext ctx) {
		// The handshake request goes out as soon as the connection is up. Its response is handled
		// in channelRead0.
		handshaker.handshake(ctx.channel());
	}

	@Override
	public void channelInactive(ChannelHandlerContext ctx) {
		// tryFailure does nothing to a completed future, so only a close before the handshake ends
		// fails it.
		handshakeFuture.tryFailure(new ClosedChannelException());
	}

	@Override
	protected void channelRead0(ChannelHandlerContext ctx, Object msg) {
		// The first message read is taken as the handshake response. If finishHandshake or the
		// cast throws, the future is not marked successful and onOpen is not called.
		if (!handshaker.isHandshakeComplete()) {
			handshaker.finishHandshake(ctx.channel(), (FullHttpResponse) msg);
			handshakeFuture.setSuccess();
			handler.onOpen();
		} else if (msg instanceof TextWebSocketFrame) {
			// Only text frames reach the MessageHandler. Other frame types are ignored here.
			handler.onMessage(((TextWebSocketFrame) msg).text());
		} else if (msg instanceof CloseWebSocketFrame) {
			ctx.channel().close();
		}
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
		// A failure before the handshake completes goes only to the future. onError gets only the
		// failures that come after the future is done.
		if (!handshakeFuture.tryFailure(cause))
			handler.onError(cause);

		ctx.close();
	}

}
