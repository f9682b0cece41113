package com.cysato.android.websocket;

import java.nio.charset.Charset;

/**
 * The payload of a received frame: a text message, or the data of a ping or pong.
 */
public class WebSocketMessage {
	private byte[] message;

	public WebSocketMessage(byte[] message) {
		this.message = message;
	}

	public byte[] getMessage() {
		return message;
	}

	public String getText() {
		return new String(message, Charset.forName("UTF-8"));
	}
}
