package com.cysato.android.websocket;

/**
 * Callbacks of a WebSocket; they run on the socket's reading thread.
 */
public interface WebSocketEventHandler {
	void onOpen();

	void onMessage(WebSocketMessage message);

	void onClose();

	void onPing(WebSocketMessage message);

	void onPong(WebSocketMessage message);
}
