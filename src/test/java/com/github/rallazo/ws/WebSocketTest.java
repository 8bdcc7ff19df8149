/*
 * Starts two websocketd servers running cat, one plain and one with TLS, once for all tests, so
 * every text sent comes back as a message. Each test opens a WebSocket whose handler turns events
 * into strings on a queue, then asserts on those strings in order. The open socket is closed after
 * each test and the server processes are destroyed after all tests.
 */
package com.github.rallazo.ws;

import static org.junit.jupiter.api.Assertions.*;

import com.github.rallazo.ws.handler.MessageHandler;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Runs the library against websocketd echo servers (cat) on loopback.
 */
@Timeout(30)
class WebSocketTest {

	/**
	 * Filled by serve() so that stopServers() can destroy each process.
	 */
	private static final List<Process> servers = new ArrayList<>();

	/**
	 * Holds "open", "close", "error" or "message <text>"; onError drops the cause, so tests only
	 * see "error".
	 */
	private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

	private final MessageHandler handler = new MessageHandler() {
		public void onMessage(String message) { events.add("message " + message); }
		public void onClose() { events.add("close"); }
		public void onOpen() { events.add("open"); }
		public void onError(Throwable t) { events.add("error"); }
	};

	private static int wsPort;

	private static int wssPort;

	private WebSocket webSocket;

	/**
	 * Port 0 lets the system choose an unused port; the socket is closed and only the number is
	 * returned.
	 */
	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** Starts websocketd with the given options on a free port and returns the port once it listens. */
	private static int serve(String... options) throws Exception {
		int port = freePort();
		List<String> command = new ArrayList<>(List.of("websocketd", "--address=127.0.0.1", "--port=" + port));
		command.addAll(List.of(options));
		command.add("cat");
		// Merging stderr into stdout and discarding both keeps an unread pipe from filling and
		// stalling the server.
		servers.add(new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start());
		// Attempt i == 100 rethrows, giving 101 tries and 100 sleeps of 50 ms, about 5 seconds in
		// all.
		for (int i = 0; ; i++) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				return port;
			} catch (Exception e) {
				if (i == 100)
					throw e;
				Thread.sleep(50);
			}
		}
	}

	private static String resource(String name) throws Exception {
		// websocketd takes file paths, so the resource must exist as a file on the class path
		// rather than inside a jar.
		return new java.io.File(WebSocketTest.class.getResource("/" + name).toURI()).getPath();
	}

	/**
	 * The returned context trusts only the given certificate and has no key managers, so the
	 * client presents no certificate.
	 */
	private static SSLContext trusting(String certificate) throws Exception {
		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		// Loading with null creates an empty store, which must happen before any entry is set.
		keyStore.load(null, null);
		try (InputStream in = WebSocketTest.class.getResourceAsStream("/" + certificate)) {
			keyStore.setCertificateEntry("localhost", CertificateFactory.getInstance("X.509").generateCertificate(in));
		}
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(keyStore);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, trust.getTrustManagers(), null);
		return context;
	}

	private String next() throws InterruptedException {
		// Returns null after 5 seconds without an event, so the assertion fails rather than
		// hanging.
		return events.poll(5, TimeUnit.SECONDS);
	}

	private void open(String uri, SSLContext sslContext) throws Exception {
		webSocket = new WebSocket(new Configuration(handler, uri, sslContext));
		webSocket.run();
		assertEquals("open", next());
		assertTrue(webSocket.isOpen());
	}

	private void openWs() throws Exception {
		open("ws://127.0.0.1:" + wsPort + "/", null);
	}

	private void runFails(String uri, SSLContext sslContext) throws Exception {
		webSocket = new WebSocket(new Configuration(handler, uri, sslContext));
		webSocket.run();
		assertEquals("error", next());
		assertFalse(webSocket.isOpen());
	}

	@BeforeAll
	static void startServers() throws Exception {
		wsPort = serve();
		wssPort = serve("--ssl", "--sslcert=" + resource("localhost.crt"), "--sslkey=" + resource("localhost.key"));
	}

	@AfterEach
	void closeWebSocket() {
		// The isOpen() guard is needed because close() on a closed socket throws
		// IllegalArgumentException.
		if (webSocket != null && webSocket.isOpen())
			webSocket.close();
	}

	@AfterAll
	static void stopServers() {
		servers.forEach(Process::destroy);
	}

	@Test
	void runOpensOnce() throws Exception {
		openWs();
		// A second run() on an open socket throws, and the 200 ms poll checks that it added no
		// event.
		assertThrows(IllegalArgumentException.class, webSocket::run);
		assertNull(events.poll(200, TimeUnit.MILLISECONDS));

		// A server that accepts and never answers: not open until the handshake, and its close ends run().
		try (ServerSocket silent = new ServerSocket(0)) {
			// run() is on its own thread because it only ends when the silent server closes the
			// accepted socket at the end of the try block.
			WebSocket connecting = new WebSocket(new Configuration(handler, "ws://127.0.0.1:" + silent.getLocalPort() + "/"));
			Thread running = new Thread(connecting);
			running.start();
			try (Socket accepted = silent.accept()) {
				assertFalse(connecting.isOpen());
				assertThrows(IllegalArgumentException.class, () -> connecting.sendMessage("early"));
			}
			// After the join the handler must already have reported "error".
			running.join();
			assertEquals("error", next());
		}
	}

	@Test
	void messagesComeBackInOrder() throws Exception {
		openWs();
		webSocket.sendMessage("one");
		webSocket.sendMessage("two");
		assertEquals("message one", next());
		assertEquals("message two", next());
	}

	@Test
	void pingKeepsConnectionEchoing() throws Exception {
		openWs();
		// The connection must keep echoing after a ping.
		webSocket.ping();
		webSocket.sendMessage("after ping");
		assertEquals("message after ping", next());
	}

	@Test
	void closeEndsConnection() throws Exception {
		openWs();
		webSocket.close();
		assertEquals("close", next());
		assertFalse(webSocket.isOpen());
		assertThrows(IllegalArgumentException.class, () -> webSocket.sendMessage("late"));
		assertThrows(IllegalArgumentException.class, webSocket::ping);
		assertThrows(IllegalArgumentException.class, webSocket::close);
	}

	@Test
	void wssRoundTripWithTrustedCertificate() throws Exception {
		open("wss://localhost:" + wssPort + "/", trusting("localhost.crt"));
		webSocket.sendMessage("secure");
		assertEquals("message secure", next());
		webSocket.close();
		assertEquals("close", next());
	}

	@Test
	void wssRequiresTrustedSslContext() throws Exception {
		// A wss Configuration without an SSLContext is rejected when it is built.
		assertThrows(IllegalArgumentException.class, () -> new Configuration(handler, "wss://localhost/"));
		// The default JVM context does not trust the server certificate, so the handshake fails.
		runFails("wss://localhost:" + wssPort + "/", SSLContext.getDefault());
		runFails("wss://127.0.0.1:" + wssPort + "/", trusting("localhost.crt"));
	}

	@Test
	void unreachableServerEndsInError() throws Exception {
		// Threads that exist before the failed run; any new nioEventLoopGroup thread must stop
		// within 10 seconds afterwards.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		runFails("ws://127.0.0.1:" + freePort() + "/", null);
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (!before.contains(thread) && thread.getName().startsWith("nioEventLoopGroup")) {
				thread.join(10000);
				assertFalse(thread.isAlive());
			}
	}

}
