package com.cysato.android.websocket;

/**
 * A failure to connect to or send on a WebSocket.
 */
public class WebSocketException extends Exception {
	private static final long serialVersionUID = 1L;

	public WebSocketException(String message, Throwable cause) {
		super(message, cause);
	}
}
