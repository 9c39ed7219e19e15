// Replacement of the autobahn-android WebSocket client, not served by any registry; it hands on to Java-WebSocket.
package de.tavendo.autobahn;

/** Thrown by {@link WebSocketConnection#connect} for a URI it cannot use or a connection already open. */
public class WebSocketException extends Exception {
	private static final long serialVersionUID = 1L;

	public WebSocketException(String message) {
		super(message);
	}
}
