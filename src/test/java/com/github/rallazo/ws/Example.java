/*
 * Connects to the web socket URI given as the first argument and prints every event it reports. It
 * then forwards standard input line by line until end of input and closes the connection.
 */
package com.github.rallazo.ws;

import com.github.rallazo.ws.handler.MessageHandler;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;

import javax.net.ssl.SSLContext;

/**
 * Example: sends each line of standard input to the web socket given as argument ("ping" sends a ping) and prints each event.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		URI uri = new URI(args[0]);
		MessageHandler handler = new MessageHandler() {
			public void onMessage(String message) { System.out.println("message: " + message); }
			public void onClose() { System.out.println("close"); }
			public void onOpen() { System.out.println("open"); }
			public void onError(Throwable t) { System.out.println("error: " + t); }
		};
		// Only a wss URI gets the default SSLContext; a plain ws URI passes null.
		WebSocket webSocket = new WebSocket(new Configuration(handler, uri, "wss".equals(uri.getScheme()) ? SSLContext.getDefault() : null));
		webSocket.run();
		// When run() has returned without an open connection, exit with status 1 instead of
		// reading input.
		if (!webSocket.isOpen())
			System.exit(1);

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			if ("ping".equals(line))
				webSocket.ping();
			else
				webSocket.sendMessage(line);
		}
		// Reached only at end of standard input.
		webSocket.close();
	}

}
