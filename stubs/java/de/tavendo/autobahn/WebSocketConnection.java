// Replacement of the autobahn-android WebSocket client, not served by any registry; it hands on to Java-WebSocket.
package de.tavendo.autobahn;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;

import android.os.Handler;
import android.os.Looper;

/**
 * A WebSocket connection: connect() opens it in the background through a Java-WebSocket client, and the
 * handler's callbacks arrive on the main looper. Each connect() uses a new client; callbacks of a client
 * superseded by a later connect() are dropped.
 */
public class WebSocketConnection {
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private volatile WebSocketClient client;

	public void connect(String wsUri, WebSocketHandler handler) throws WebSocketException {
		if (isConnected()) {
			throw new WebSocketException("already connected");
		}
		URI uri;
		try {
			uri = new URI(wsUri);
		} catch (URISyntaxException | NullPointerException e) {
			throw new WebSocketException("invalid WebSockets URI: " + wsUri);
		}
		if (!"ws".equalsIgnoreCase(uri.getScheme()) && !"wss".equalsIgnoreCase(uri.getScheme())) {
			throw new WebSocketException("unsupported scheme for WebSockets URI: " + wsUri);
		}
		if (uri.getHost() == null) {
			throw new WebSocketException("no host in WebSockets URI: " + wsUri);
		}
		WebSocketClient old = client;
		Client next = new Client(uri, handler);
		client = next;
		if (old != null) {
			old.close();
		}
		next.connect();
	}

	public boolean isConnected() {
		WebSocketClient c = client;
		return c != null && c.isOpen();
	}

	/** Sends when open; otherwise the message is dropped. */
	public void sendTextMessage(String payload) {
		WebSocketClient c = client;
		if (c != null && c.isOpen()) {
			try {
				c.send(payload);
			} catch (WebsocketNotConnectedException e) {
				// closed meanwhile: dropped, as when not connected
			}
		}
	}

	/** Closes the connection; the handler's onClose follows. */
	public void disconnect() {
		WebSocketClient c = client;
		if (c != null) {
			c.close();
		}
	}

	private final class Client extends WebSocketClient {
		private final WebSocketHandler handler;

		Client(URI uri, WebSocketHandler handler) {
			super(uri);
			this.handler = handler;
			setDaemon(true);
		}

		private void deliver(Runnable callback) {
			mainHandler.post(() -> {
				if (client == this && handler != null) {
					callback.run();
				}
			});
		}

		@Override
		public void onOpen(ServerHandshake handshake) {
			if (client != this) {
				close(); // superseded while still connecting
				return;
			}
			deliver(handler::onOpen);
		}

		@Override
		public void onMessage(String message) {
			deliver(() -> handler.onTextMessage(message));
		}

		@Override
		public void onMessage(ByteBuffer bytes) {
			byte[] payload = new byte[bytes.remaining()];
			bytes.get(payload);
			deliver(() -> handler.onBinaryMessage(payload));
		}

		@Override
		public void onClose(int code, String reason, boolean remote) {
			int autobahnCode = code == CloseFrame.NORMAL ? 1 : code == CloseFrame.NEVER_CONNECTED ? 2 : 3;
			deliver(() -> handler.onClose(autobahnCode, reason));
		}

		@Override
		public void onError(Exception ex) {
			// Java-WebSocket follows an error with onClose, which reports it
		}
	}
}
