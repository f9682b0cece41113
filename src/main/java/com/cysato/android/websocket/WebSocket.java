package com.cysato.android.websocket;

import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.framing.Framedata;
import org.java_websocket.framing.PongFrame;
import org.java_websocket.handshake.ServerHandshake;

/**
 * A client WebSocket (ws:// or wss://) over Java-WebSocket's WebSocketClient. connect() returns
 * once the handshake is done; the event handler hears the open, text messages, pings, pongs and
 * the close (also of a connection that never opened). Pings are answered by the handler.
 */
public class WebSocket {
	private static final Charset UTF8 = Charset.forName("UTF-8");

	private final URI uri;
	private WebSocketEventHandler handler;
	private Client client;

	public WebSocket(URI uri) {
		this.uri = uri;
	}

	public void setEventHandler(WebSocketEventHandler handler) {
		this.handler = handler;
	}

	/**
	 * A Java-WebSocket client connects only once, so every connect starts a new one.
	 */
	public void connect() throws WebSocketException {
		Client c = new Client(uri);
		client = c;
		try {
			if (c.connectBlocking()) return;
		} catch (InterruptedException ie) {
			c.error = ie;
			c.close();
		}
		throw new WebSocketException("Could not connect to " + uri, c.error);
	}

	public void send(String data) throws WebSocketException {
		try {
			client.send(data);
		} catch (WebsocketNotConnectedException wnce) {
			throw new WebSocketException("Not connected to " + uri, wnce);
		}
	}

	public void sendPong(byte[] data) throws WebSocketException {
		PongFrame pong = new PongFrame();
		pong.setPayload(ByteBuffer.wrap(data));
		try {
			client.sendFrame(pong);
		} catch (WebsocketNotConnectedException wnce) {
			throw new WebSocketException("Not connected to " + uri, wnce);
		}
	}

	/**
	 * Starts the closing handshake; the handler's onClose follows when it ends.
	 */
	public void close() {
		client.close();
	}

	static byte[] bytes(Framedata frame) {
		ByteBuffer payload = frame.getPayloadData();
		byte[] data = new byte[payload.remaining()];
		payload.get(data);
		return data;
	}

	private class Client extends WebSocketClient {
		private Exception error;

		Client(URI uri) {
			super(uri);
		}

		@Override
		public void onOpen(ServerHandshake handshake) {
			handler.onOpen();
		}

		@Override
		public void onMessage(String message) {
			handler.onMessage(new WebSocketMessage(message.getBytes(UTF8)));
		}

		@Override
		public void onClose(int code, String reason, boolean remote) {
			handler.onClose();
		}

		@Override
		public void onError(Exception ex) {
			error = ex;
		}

		@Override
		public void onWebsocketPing(org.java_websocket.WebSocket conn, Framedata frame) {
			handler.onPing(new WebSocketMessage(bytes(frame)));
		}

		@Override
		public void onWebsocketPong(org.java_websocket.WebSocket conn, Framedata frame) {
			handler.onPong(new WebSocketMessage(bytes(frame)));
		}
	}
}
