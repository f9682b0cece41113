package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

import static stubserver.DispatchServer.o;

/**
 * Stands in for the Cysato support-chat relay (relay.example: auth/2, pending/2 and the websocket
 * gateway live/2) and its crash-report service (crashreports.example/crashreport/1), which the
 * app's com.cysato.android classes talk to. State is in memory: devices, their auth blocks and
 * undelivered lines, the operator connected for each app id, the crash reports received.
 * Operators are websocket clients too (OperatorClient at ws://127.0.0.1:port/operator/appid).
 * Relayed lines carry rid, sender (the device id; the app id on an operator's line, which is how
 * the SDK's support list finds it), from (the device's com.cysato.name, or the operator's name)
 * and stamp.
 */
public class RelayServer {
	private final HttpServer http;
	private final Live live = new Live();
	private final CountDownLatch liveStarted = new CountDownLatch(1);
	private volatile Exception liveError;
	private final Map<String, Device> auths = new HashMap<>();
	private final Map<String, Device> devices = new HashMap<>();
	private final Map<String, WebSocket> operators = new HashMap<>();
	private final Map<String, List<String>> operatorBacklog = new HashMap<>();
	private final List<JSONObject> reports = new CopyOnWriteArrayList<>();
	private int lastRid;
	/** When set, crash reports are not stored and are answered with a non-ok result, counted in refusals. */
	public volatile boolean refuseReports;
	public final AtomicInteger refusals = new AtomicInteger();

	static class Device {
		String appid, deviceid;
		JSONObject userdata = new JSONObject();
		WebSocket conn;
		List<String> undelivered = new ArrayList<>();
	}

	record Operator(String appid, String name) {
	}

	public RelayServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/auth/2", ex -> answer(ex, () -> auth(form(ex))));
		http.createContext("/pending/2", ex -> answer(ex, () -> pending(form(ex))));
		http.createContext("/crashreport/1", ex -> answer(ex, () -> crashReport(form(ex))));
	}

	public void start() throws IOException, InterruptedException {
		http.start();
		live.setReuseAddr(true);
		live.start();
		if (!liveStarted.await(10, TimeUnit.SECONDS) || liveError != null)
			throw new IOException("relay websocket not started", liveError);
	}

	public void stop() throws InterruptedException {
		http.stop(0);
		live.stop(1000);
	}

	public String relayBase() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
	}

	/** The crash reports stored: their form fields, userdata and crashdata as JSON objects. */
	public List<JSONObject> reports() {
		return reports;
	}

	/** Whether the device of the app has a live connection. */
	public synchronized boolean online(String appid, String deviceid) {
		Device d = devices.get(appid + "/" + deviceid);
		return d != null && d.conn != null;
	}

	/** Connects an operator of the app; device lines go to it, its lines to their device. */
	public OperatorClient operator(String appid, String name) throws InterruptedException {
		OperatorClient c = new OperatorClient(URI.create("ws://127.0.0.1:" + live.getPort() + "/operator/"
				+ appid + "?name=" + URLEncoder.encode(name, StandardCharsets.UTF_8)));
		if (!c.connectBlocking(10, TimeUnit.SECONDS)) throw new IllegalStateException("operator not connected");
		return c;
	}

	private synchronized String auth(Map<String, String> f) throws JSONException {
		String appid = f.getOrDefault("appid", "");
		if (appid.isBlank() || !f.containsKey("deviceid")) return o("err", "unavailable").toString();
		Device d = device(appid, f.get("deviceid"));
		if (f.containsKey("userdata")) d.userdata = new JSONObject(f.get("userdata"));
		String auth = UUID.randomUUID().toString();
		auths.put(auth, d);
		return o("auth", auth, "gateway", "ws://127.0.0.1:" + live.getPort() + "/live/2").toString();
	}

	private synchronized String pending(Map<String, String> f) {
		Device d = devices.get(f.get("appid") + "/" + f.get("deviceid"));
		return o("count", d == null ? 0 : d.undelivered.size()).toString();
	}

	private String crashReport(Map<String, String> f) throws JSONException {
		if (refuseReports) return o("result", "error", "reason", "refusal " + refusals.incrementAndGet()).toString();
		JSONObject r = new JSONObject();
		for (Map.Entry<String, String> e : f.entrySet())
			r.put(e.getKey(), e.getKey().endsWith("data") ? new JSONObject(e.getValue()) : e.getValue());
		reports.add(r);
		return o("result", "ok").toString();
	}

	private Device device(String appid, String deviceid) {
		return devices.computeIfAbsent(appid + "/" + deviceid, k -> {
			Device d = new Device();
			d.appid = appid;
			d.deviceid = deviceid;
			return d;
		});
	}

	private String line(String body, String sender, String from) {
		return o("type", "msg", "body", body, "rid", String.valueOf(++lastRid), "sender", sender, "from", from,
				"stamp", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()).toString();
	}

	private void toDevice(Device d, String msg) {
		if (d.conn != null && d.conn.isOpen()) d.conn.send(msg);
		else d.undelivered.add(msg);
	}

	private void operatorStatus(String appid) {
		String value = operators.containsKey(appid) ? "operatoronline" : "operatoroffline";
		for (Device d : devices.values())
			if (d.appid.equals(appid) && d.conn != null) d.conn.send(o("type", "stat", "value", value).toString());
	}

	private synchronized void deviceMessage(WebSocket conn, JSONObject m) throws JSONException {
		Device d = conn.getAttachment();
		String type = m.optString("type");
		if (d == null && "init".equals(type)) {
			d = auths.remove(m.optString("auth"));
			if (d == null) {
				conn.send(o("type", "stat", "value", "unavailable").toString());
				return;
			}
			d.conn = conn;
			conn.setAttachment(d);
			conn.send(o("type", "stat", "value", "connected").toString());
			operatorStatus(d.appid);
			for (String msg : d.undelivered) conn.send(msg);
			d.undelivered.clear();
		} else if (d != null && "msg".equals(type)) {
			String msg = line(m.getString("body"), d.deviceid, d.userdata.optString("com.cysato.name", d.deviceid));
			WebSocket op = operators.get(d.appid);
			if (op != null) op.send(msg);
			else operatorBacklog.computeIfAbsent(d.appid, k -> new ArrayList<>()).add(msg);
		} else if (d != null && "update".equals(type) && "userdata".equals(m.optString("category"))) {
			d.userdata.put(m.getString("key"), m.getString("value"));
		}
	}

	private synchronized void operatorMessage(WebSocket conn, Operator o, JSONObject m) throws JSONException {
		if (!"msg".equals(m.optString("type"))) return;
		String msg = line(m.getString("body"), o.appid(), o.name());
		toDevice(device(o.appid(), m.getString("to")), msg);
		conn.send(o("type", "ack", "rid", new JSONObject(msg).getString("rid")).toString());
	}

	private synchronized void operatorOpen(WebSocket conn, Operator o) {
		conn.setAttachment(o);
		operators.put(o.appid(), conn);
		operatorStatus(o.appid());
		List<String> backlog = operatorBacklog.remove(o.appid());
		if (backlog != null) for (String msg : backlog) conn.send(msg);
	}

	private synchronized void closed(WebSocket conn) {
		Object a = conn.getAttachment();
		if (a instanceof Operator o && operators.get(o.appid()) == conn) {
			operators.remove(o.appid());
			operatorStatus(o.appid());
		} else if (a instanceof Device d && d.conn == conn) {
			d.conn = null;
		}
	}

	class Live extends WebSocketServer {
		Live() {
			super(new InetSocketAddress("127.0.0.1", 0));
		}

		@Override
		public void onStart() {
			liveStarted.countDown();
		}

		@Override
		public void onOpen(WebSocket conn, ClientHandshake hs) {
			URI u = URI.create(hs.getResourceDescriptor());
			if (u.getPath().startsWith("/operator/")) {
				Map<String, String> q = FormRequest.urlEncoded(u.getRawQuery(), new HashMap<>());
				operatorOpen(conn, new Operator(u.getPath().substring(10), q.getOrDefault("name", "Central")));
			} else if (!u.getPath().equals("/live/2")) {
				conn.close(1008, "unknown path");
			}
		}

		@Override
		public void onMessage(WebSocket conn, String message) {
			try {
				JSONObject m = new JSONObject(message);
				if (conn.getAttachment() instanceof Operator o) operatorMessage(conn, o, m);
				else deviceMessage(conn, m);
			} catch (JSONException e) {
				// not a JSON object: ignored, as the relay ignores malformed messages
			}
		}

		@Override
		public void onClose(WebSocket conn, int code, String reason, boolean remote) {
			closed(conn);
		}

		@Override
		public void onError(WebSocket conn, Exception ex) {
			if (conn == null) {
				liveError = ex;
				liveStarted.countDown();
			}
		}
	}

	/** The operator's side of the chat, as a test plays it. */
	public static class OperatorClient extends WebSocketClient {
		private final List<JSONObject> lines = new CopyOnWriteArrayList<>();
		private final BlockingQueue<String> acks = new LinkedBlockingQueue<>();
		private volatile Exception error;

		OperatorClient(URI uri) {
			super(uri);
		}

		/** Lines that devices sent to this operator, each with rid, sender, from, body. */
		public List<JSONObject> lines() {
			return lines;
		}

		/** Sends a line to a device (delivered now or when it connects); returns the relay's rid. */
		public String say(String deviceid, String body) throws Exception {
			send(o("type", "msg", "to", deviceid, "body", body).toString());
			String rid = acks.poll(10, TimeUnit.SECONDS);
			if (rid == null) throw new IllegalStateException("the relay did not take the line", error);
			return rid;
		}

		@Override
		public void onOpen(ServerHandshake hs) {
			error = null;
		}

		@Override
		public void onMessage(String message) {
			try {
				JSONObject m = new JSONObject(message);
				if ("ack".equals(m.optString("type"))) acks.add(m.getString("rid"));
				else if ("msg".equals(m.optString("type"))) lines.add(m);
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public void onClose(int code, String reason, boolean remote) {
			acks.clear();
		}

		@Override
		public void onError(Exception ex) {
			error = ex;
		}
	}

	private static Map<String, String> form(HttpExchange ex) throws IOException {
		return FormRequest.urlEncoded(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), new HashMap<>());
	}

	interface Answer {
		String get() throws Exception;
	}

	private static void answer(HttpExchange ex, Answer a) throws IOException {
		String body;
		int code = 200;
		try {
			body = a.get();
		} catch (Exception e) {
			code = 500;
			body = String.valueOf(e);
		}
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(code, b.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(b);
		}
	}
}
