// Replacement of the autobahn-android WebSocket client, not served by any registry; it hands on to Java-WebSocket.
package de.tavendo.autobahn;

/** Callbacks of a {@link WebSocketConnection}, all delivered on the main (UI) thread; each does nothing unless overridden. */
public class WebSocketHandler {
	public void onOpen() {
	}

	/** code: 1 normal close, 2 could not connect, 3 connection lost (autobahn's codes); reason as given. */
	public void onClose(int code, String reason) {
	}

	public void onTextMessage(String payload) {
	}

	/** Only for raw text delivery, which this replacement never turns on (as autobahn by default). */
	public void onRawTextMessage(byte[] payload) {
	}

	public void onBinaryMessage(byte[] payload) {
	}
}
