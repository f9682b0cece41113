/*
 * Checks how SmartService and ServerHelper build HTTP requests and report their outcomes.
 * Constants.SERVER is pointed at an HttpServer on a free loopback port that logs every request
 * into hits. Each test sets status, reply and drop before a call, then reads back the recorded
 * method, URI, content type, Authorization header and body. send starts SmartService with an
 * Intent carrying a MyReceiver and blocks until two result codes arrive, while ServerHelper calls
 * run synchronously on the test thread. The server thread and the receiver fill hits and results,
 * so both are copy-on-write lists and the shared settings are volatile.
 */
package com.quadaren.driverone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.quadaren.driverone.util.Constants;
import com.quadaren.driverone.util.MyReceiver;
import com.quadaren.driverone.util.ServerHelper;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** SmartService and ServerHelper against a local server that records each request. */
@RunWith(RobolectricTestRunner.class)
public class SmartServiceTest {

	/**
	 * Expected Authorization header of every request; tests compare it verbatim with what the
	 * server received.
	 */
	static final String AUTH = "Basic QVBJX1VTRVI6QVBJX1NFQ1JFVA=="; // API_USER:API_SECRET
	HttpServer server;
	/**
	 * One entry per request, five strings in the order of the trailing comment; a
	 * CopyOnWriteArrayList because the handler thread appends while the test thread reads.
	 */
	final List<String[]> hits = new CopyOnWriteArrayList<>(); // method, uri, content type, auth, body
	/**
	 * One string per receiver callback: the result code, followed by the json extra for code 2 or
	 * the error extra for code 3.
	 */
	final List<String> results = new CopyOnWriteArrayList<>();
	/**
	 * status, reply and drop are read by the handler on every request, so a test can change the
	 * next answer midway; volatile makes the change visible to the server thread.
	 */
	volatile int status = 200;
	volatile String reply = "{\"_id\":\"7\"}";
	/**
	 * When true, the handler records the request but sends no status line, so the client gets no
	 * response at all.
	 */
	volatile boolean drop;

	@Before
	public void start() throws Exception {
		// Port 0 lets the OS pick a free port, and backlog 0 takes the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A single context at the root catches every path, including the /api/v2/ prefix set
		// below.
		server.createContext("/", ex -> {
			// The body is read before any reply is sent, while the exchange is still open.
			hits.add(new String[] {ex.getRequestMethod(), ex.getRequestURI().toString(),
					ex.getRequestHeaders().getFirst("Content-Type"), ex.getRequestHeaders().getFirst("Authorization"),
					new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)});
			if (!drop) {
				byte[] out = reply.getBytes(StandardCharsets.UTF_8);
				// The length is the exact byte count, so the client reads the whole reply; an
				// error status such as 422 still carries the body.
				ex.sendResponseHeaders(status, out.length);
				ex.getResponseBody().write(out);
			}
			ex.close(); // without a reply: the connection just closes
		});
		server.start();
		// The trailing slash matters because callers append relative paths such as
		// "stx/sessions/abc".
		Constants.SERVER = "http://127.0.0.1:" + server.getAddress().getPort() + "/api/v2/";
	}

	@After
	public void stop() {
		// Delay 0 stops the server at once and frees its port before the next test's server
		// starts.
		server.stop(0);
	}

	/**
	 * Runs one SmartService call. args are the URL followed by "name:value" fields, files are
	 * "name:path" pairs, and retry is passed through as an extra; both lists are cleared first, so
	 * hits index 0 is always this call's first request.
	 */
	private void send(boolean retry, List<String> files, String... args) {
		results.clear();
		hits.clear();
		MyReceiver receiver = new MyReceiver(new Handler(Looper.getMainLooper()));
		// Code 2 records the json reply and code 3 the error text; any other code is recorded
		// bare, such as "1" for the start notice.
		receiver.setReceiver((code, data) -> results.add(code + (code == 2 ? data.getString("json") : code == 3 ? data.getString("error") : "")));
		Intent in = new Intent(AppTestSupport.app(), SmartService.class);
		in.putStringArrayListExtra("args", new ArrayList<>(Arrays.asList(args)));
		if (files != null)
			in.putStringArrayListExtra("files", new ArrayList<>(files));
		in.putExtra("receiver", receiver);
		in.putExtra("retry", retry);
		AppTestSupport.app().startService(in);
		// Each call yields two results, a start code and then success or failure; waiting for
		// exactly two keeps assertions off a run that is still going.
		AppTestSupport.waitFor("SmartService's result", () -> results.size() == 2);
	}

	@Test
	public void smartServicePostsFormFieldsAndMethod() {
		// "session_token:t:1" shows that only the first colon splits name from value; the value's
		// own colon is sent percent-encoded as %3A.
		send(false, null, Constants.SERVER + "stx/sessions/abc", "_method:DELETE", "session_token:t:1");
		assertEquals(Arrays.asList("1", "2{\"_id\":\"7\"}"), results);
		String[] hit = hits.get(0);
		// The request is a POST even though _method says DELETE; the override travels as a form
		// field.
		assertEquals("POST /api/v2/stx/sessions/abc", hit[0] + " " + hit[1]);
		assertTrue(hit[2].startsWith("application/x-www-form-urlencoded"));
		assertEquals(AUTH, hit[3]);
		assertEquals("_method=DELETE&session_token=t%3A1", hit[4]);
	}

	@Test
	public void smartServiceSendsFilesAsMultipart() throws Exception {
		File photo = new File(AppTestSupport.app().getCacheDir(), "IMG_licencia.jpg");
		Files.write(photo.toPath(), "JPEG-BYTES".getBytes());
		// The entry's name part becomes the multipart field name, and the file's own name becomes
		// the filename.
		send(false, Collections.singletonList("documentation_file[attachment]:" + photo.getPath()),
				Constants.SERVER + "stx/drivers/register_document", "documentation_file[param]:licencia");
		assertEquals("2{\"_id\":\"7\"}", results.get(1));
		String[] hit = hits.get(0);
		assertTrue(hit[2].startsWith("multipart/form-data; boundary="));
		// (?s) lets . match line breaks, so the pattern spans the whole multipart body; each part
		// has a blank CRLF line between its headers and its content.
		assertTrue(hit[4].matches("(?s).*name=\"documentation_file\\[param\\]\"\r\n\r\nlicencia\r\n.*"));
		assertTrue(hit[4].matches("(?s).*name=\"documentation_file\\[attachment\\]\"; filename=\"IMG_licencia.jpg\".*\r\n\r\nJPEG-BYTES\r\n.*"));
	}

	@Test
	public void smartServiceReportsStatusAndRetriedFailure() {
		status = 422;
		send(false, null, Constants.SERVER + "drivers", "a:b");
		// A 422 reply gives code 3 with the status in parentheses, not the body.
		assertEquals(Arrays.asList("1", "3(422)"), results);
		drop = true;
		send(true, null, Constants.SERVER + "drivers", "a:b");
		// With drop set and retry true, the service resends when it gets no response: four hits
		// means one attempt plus three retries.
		assertEquals(4, hits.size()); // the first try and 3 retries
		assertTrue(results.get(1), results.get(1).startsWith("3org.apache.http.NoHttpResponseException"));
	}

	@Test
	public void serverHelperPostsGetsAndRegisters() throws Exception {
		ArrayList<BasicNameValuePair> form = new ArrayList<>(List.of(new BasicNameValuePair("t", "ñ")));
		assertEquals("7", ServerHelper.poster(Constants.SERVER + "stx/checkin", form, AppTestSupport.app(), false).getString("_id"));
		assertEquals("t=%F1", hits.get(0)[4]); // HttpClient's default form charset, ISO-8859-1, that ChatActivity encodes for
		ArrayList<String> args = new ArrayList<>(List.of(Constants.SERVER + "stx/bookings/5/problem", "problem:101"));
		// With the last flag true, poster takes the same string list SmartService uses, URL first;
		// the next assertion shows the URL entry itself is not sent as a field, only problem=101.
		assertEquals("7", ServerHelper.poster(args.get(0), args, AppTestSupport.app(), true).getString("_id"));
		assertEquals("/api/v2/stx/bookings/5/problem problem=101", hits.get(1)[1] + " " + hits.get(1)[4]);
		reply = "[{\"t\":3},{\"t\":4}]";
		// posterArr and get parse a JSON array reply, so the two-element reply gives length 2.
		assertEquals(2, ServerHelper.posterArr(Constants.SERVER + "stx/location", form, AppTestSupport.app(), false).length());
		assertEquals(2, ServerHelper.get("bookings/reserved?session_token=k").length());
		// get takes a path relative to "stx/" under the base URL, as the recorded URI shows, and
		// sends the same Authorization header as the posts.
		assertEquals("GET /api/v2/stx/bookings/reserved?session_token=k " + AUTH, hits.get(3)[0] + " " + hits.get(3)[1] + " " + hits.get(3)[3]);

		// register: the registration PhotoActivity saved, the push token and the photo
		File photo = new File(AppTestSupport.app().getCacheDir(), "IMG_photo.jpg");
		Files.write(photo.toPath(), "PHOTO".getBytes());
		// register reads the saved registration JSON and photo_path from preferences; commit
		// writes them synchronously, before register runs.
		AppTestSupport.pf().edit().putString("registration", new JSONObject().put("email", "a@b.c").put("type", 2).toString())
				.putString("photo_path", photo.getPath()).commit();
		reply = "{\"session_token\":\"s1\"}";
		assertEquals("s1", ServerHelper.register(AppTestSupport.app(), "reg-1").getString("session_token"));
		String body = hits.get(4)[4];
		assertEquals("/api/v2/drivers", hits.get(4)[1]);
		// The registration's "email" is sent as driver[email] and its "type" as driver[taxi_type].
		assertTrue(body.matches("(?s).*name=\"driver\\[email\\]\"\r\n\r\na@b.c\r\n.*name=\"driver\\[taxi_type\\]\"\r\n\r\n2\r\n.*"));
		assertTrue(body.matches("(?s).*name=\"driver_device\\[push_token\\]\"\r\n\r\nreg-1\r\n.*filename=\"IMG_photo.jpg\".*PHOTO.*"));

		status = 422;
		// On a 422 reply, register, poster and get all return null rather than throwing.
		assertNull(ServerHelper.register(AppTestSupport.app(), "reg-1"));
		assertNull(ServerHelper.poster(args.get(0), args, AppTestSupport.app(), true));
		assertNull(ServerHelper.get("cities"));
	}
}
