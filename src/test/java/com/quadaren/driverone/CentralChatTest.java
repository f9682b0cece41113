package com.quadaren.driverone;

import static com.quadaren.driverone.AppTestSupport.app;
import static com.quadaren.driverone.AppTestSupport.pf;
import static com.quadaren.driverone.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cysato.android.ChatMessage;
import com.cysato.android.CrashReportHandler;
import com.cysato.android.CysatoPendingMessageListener;
import com.cysato.android.CysatoRemoteConnection;
import com.cysato.android.DbAdapter;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubserver.RelayServer;

/** J20: the central chat screen and the chat SDK's pending count and crash reports against the relay stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CentralChatTest {
	/**
	 * Started on port 0, so each test gets a free port, and relayBase() gives the URL to use.
	 */
	private RelayServer relay;
	/**
	 * Saved in setUp because the screen installs a process-wide handler that would otherwise
	 * outlive the test.
	 */
	private Thread.UncaughtExceptionHandler previousHandler;

	@Before
	public void setUp() throws Exception {
		relay = new RelayServer(0);
		relay.start();
		System.setProperty("cysato.relay", relay.relayBase());
		System.setProperty("cysato.crashreport", relay.relayBase() + "crashreport/");
		previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		pf().edit().putString("cysato_appid", "app-7").putString("plates", "ABC123")
				.putString("registration", "{\"name\":\"Juan Perez\"}").commit();
	}

	@After
	public void tearDown() throws Exception {
		Thread.setDefaultUncaughtExceptionHandler(previousHandler);
		System.clearProperty("cysato.relay");
		System.clearProperty("cysato.crashreport");
		relay.stop();
	}

	private static String text(TextView v) {
		return v.getText().toString();
	}

	@Test
	public void screenChatsWithTheOperator() throws Exception {
		// The operator is registered for app-7 before the screen opens, and the first wait relies
		// on the screen then reporting it online.
		RelayServer.OperatorClient operator = relay.operator("app-7", "Central");
		ActivityController<CysatoTestActivity> screen = Robolectric.buildActivity(CysatoTestActivity.class).setup();
		CysatoTestActivity a = screen.get();
		TextView status = a.findViewById(R.id.cysatoStatus);
		waitFor("operator online", () -> text(status).equals(a.getString(R.string.cysato_operator_online)));

		((EditText) a.findViewById(R.id.cysatoMessage)).setText("Necesito ayuda");
		a.findViewById(R.id.cysatoSend).performClick();
		// The send is asynchronous, so the test waits until the relay has recorded the line at the
		// operator.
		waitFor("the line at the operator", () -> operator.lines().size() == 1);
		JSONObject line = operator.lines().get(0);
		assertEquals("Necesito ayuda", line.getString("body"));
		// from carries the name from the registration seeded in setUp, while sender is the device
		// id the operator replies to.
		assertEquals("Juan Perez", line.getString("from"));

		// say returns the relay's remote id for the reply, which is then matched against the
		// cursor's KEY_REMOTE_ID column.
		String rid = operator.say(line.getString("sender"), "Enseguida te atendemos");
		ListView list = a.findViewById(R.id.cysatoList);
		waitFor("the operator line listed", () -> list.getAdapter().getCount() == 2);
		// stamped by the relay to the second, the reply may sort before the driver's line
		Cursor row = (Cursor) list.getItemAtPosition(0);
		int ridColumn = row.getColumnIndex(DbAdapter.KEY_REMOTE_ID);
		// Row 0 is checked first; if its remote id isn't the reply's, the reply must be at row 1.
		int at = rid.equals(row.getString(ridColumn)) ? 0 : 1;
		row.moveToPosition(at);
		assertEquals(rid, row.getString(ridColumn));
		assertEquals("Enseguida te atendemos", row.getString(row.getColumnIndex(DbAdapter.KEY_BODY)));
		// The row's view shows the operator name given to relay.operator in its text1.
		assertEquals("Central", text(list.getAdapter().getView(at, null, list).findViewById(android.R.id.text1)));

		// closed, the screen's connection ends: the relay holds the central's line for the next opening
		screen.destroy();
		String device = line.getString("sender");
		// Waiting until the relay sees the device gone makes the next line a held one rather than
		// a live delivery.
		waitFor("the device offline", () -> !relay.online("app-7", device));
		operator.say(device, "¿Ya llegó la grúa?");
		List<String> heard = new CopyOnWriteArrayList<>();
		// The listener is called from another thread, hence the copy-on-write list; exactly one
		// held line gives count 1.
		CysatoRemoteConnection.checkPendingMessages(app(), "app-7", device, listener(heard));
		waitFor("the count", () -> heard.size() == 1);
		assertEquals("count 1", heard.get(0));
		// A second opening must load the held line: the two earlier rows plus the held one make
		// three.
		ActivityController<CysatoTestActivity> again = Robolectric.buildActivity(CysatoTestActivity.class).setup();
		CysatoTestActivity b = again.get();
		ListView list2 = b.findViewById(R.id.cysatoList);
		waitFor("the held line listed", () -> list2.getAdapter().getCount() == 3);
		List<String> bodies = new ArrayList<>();
		for (int i = 0; i < 3; i++) {
			Cursor c = (Cursor) list2.getItemAtPosition(i);
			bodies.add(c.getString(c.getColumnIndex(DbAdapter.KEY_BODY)));
		}
		// Order isn't asserted because relay stamps are whole seconds; the test checks only that
		// the held line is among the three.
		assertTrue(bodies.toString(), bodies.contains("¿Ya llegó la grúa?"));

		TextView status2 = b.findViewById(R.id.cysatoStatus);
		// closeBlocking makes the operator leave, and the open screen must then show it offline.
		operator.closeBlocking();
		waitFor("operator offline", () -> text(status2).equals(b.getString(R.string.cysato_operator_offline)));

		// two openings, one handler: an uncaught exception is reported once
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("se cayó"));
		waitFor("the report", () -> !relay.reports().isEmpty());
		// A separate handler sends a marker report. Once the marker has arrived, the earlier
		// report has had time to arrive too, so counting exactly one of it checks that no
		// duplicate was sent.
		new CrashReportHandler(app(), "app-7", null, null).submit(new IllegalStateException("marca"));
		waitFor("the marker", () -> reported("marca") == 1);
		assertEquals(1, reported("se cayó"));
		again.destroy();
	}

	private long reported(String message) {
		// Counts the reports whose crashdata exceptionmessage equals the given message.
		return relay.reports().stream().filter(r -> message.equals(r.optJSONObject("crashdata").optString("exceptionmessage"))).count();
	}

	/**
	 * Records each callback as a string in arrival order, so a test can assert the exact sequence,
	 * e.g. count 2 then failed.
	 */
	private static CysatoPendingMessageListener listener(List<String> heard) {
		return new CysatoPendingMessageListener() {
			public void pendingMessageCount(int count) {
				heard.add("count " + count);
			}

			public void pendingMessageLookupFailed() {
				heard.add("failed");
			}
		};
	}

	@Test
	public void pendingCountAndLookupFailure() throws Exception {
		RelayServer.OperatorClient operator = relay.operator("app-7", "Central");
		// Two lines for a device that never connected are held, so the first lookup must report
		// count 2.
		operator.say("dev-9", "Tienes un mensaje");
		operator.say("dev-9", "Y otro");
		List<String> heard = new CopyOnWriteArrayList<>();
		CysatoPendingMessageListener listener = listener(heard);
		CysatoRemoteConnection.checkPendingMessages(app(), "app-7", "dev-9", listener);
		waitFor("the count", () -> heard.size() == 1);
		// Nothing listens on loopback port 1, so the next lookup, which uses the changed relay
		// base, must call pendingMessageLookupFailed instead of giving a count.
		System.setProperty("cysato.relay", "http://127.0.0.1:1/");
		CysatoRemoteConnection.checkPendingMessages(app(), "app-7", "dev-9", listener);
		waitFor("the failure", () -> heard.size() == 2);
		assertEquals(List.of("count 2", "failed"), heard);
	}

	@Test
	public void crashReportKeptUntilTheRelayTakesIt() throws Exception {
		// The handler keeps an unsent report in an app file under this name; the test watches the
		// file to see when a report is kept or dropped.
		File saved = app().getFileStreamPath("com.cysato.android.CrashReportHandler");
		CrashReportHandler handler = new CrashReportHandler(app(), "app-7", null, null);
		handler.submit(new IllegalStateException("sin frenos"));
		// Both parts must hold: the relay has the report, and the handler deleted the file after
		// the send succeeded.
		waitFor("report taken, file deleted", () -> relay.reports().size() == 1 && !saved.exists());
		JSONObject report = relay.reports().get(0);
		assertEquals("app-7", report.getString("appid"));
		assertEquals("sin frenos", report.getJSONObject("crashdata").getString("exceptionmessage"));

		// With refuseReports set, the relay rejects uploads and counts them in refusals, and the
		// rejected report must stay on disk.
		relay.refuseReports = true;
		handler.submit(new IllegalArgumentException("otra falla"));
		waitFor("report refused", () -> relay.refusals.get() == 1);
		assertTrue(saved.exists());

		// the screen resends it and handles later crashes
		relay.refuseReports = false;
		// Opening the screen once the relay accepts again resends the kept file.
		ActivityController<CysatoTestActivity> screen = Robolectric.buildActivity(CysatoTestActivity.class).setup();
		waitFor("report resent, file deleted", () -> relay.reports().size() == 2 && !saved.exists());
		assertEquals("otra falla", relay.reports().get(1).getJSONObject("crashdata").getString("exceptionmessage"));
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashReportHandler);
		screen.destroy(); // its connection's threads would otherwise outlive the test
	}

	@Test
	public void transitionKeepsTheConnectAndTheUploads() throws Exception {
		RelayServer.OperatorClient operator = relay.operator("app-7", "Central");
		List<String> calls = new CopyOnWriteArrayList<>();
		// A one-element array lets the proxy's lambda reach the connection that is created after
		// the proxy.
		CysatoRemoteConnection[] c = new CysatoRemoteConnection[1];
		// A dynamic proxy stands in for Host. It logs every method name, answers the calls listed
		// here and returns null for every other call, including onConnect.
		CysatoRemoteConnection.Host host = (CysatoRemoteConnection.Host) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { CysatoRemoteConnection.Host.class }, (p, m, args) -> {
					calls.add(m.getName());
					switch (m.getName()) {
					case "getContext": return app();
					case "getAppId": return "app-7";
					case "getUserData": return new JSONObject();
					case "getPlatform": case "getVersion": return "android";
					case "getPeer": // the host moves on while the connection authenticates
						// Only the first getPeer starts the transition, so the run after
						// endTransition isn't interrupted again.
						if (Collections.frequency(calls, "getPeer") == 1) c[0].startTransition();
					}
					return null;
				});
		c[0] = new CysatoRemoteConnection(host);
		// The connection runs on its own thread, and waitFor polls isOperatorOnline.
		new Thread(c[0]).start();
		waitFor("connected in the transition", c[0]::isOperatorOnline);
		ChatMessage uploaded = new ChatMessage();
		uploaded.remoteId = "img-1";
		// A picture whose upload is already done is delivered by its URL, which the operator
		// receives as the body.
		c[0].deliverPictureMessage(uploaded, "http://127.0.0.1/img-1.jpg", null);
		waitFor("the image at the operator", () -> operator.lines().size() == 1);
		assertEquals("http://127.0.0.1/img-1.jpg", operator.lines().get(0).getString("body"));
		// The host is handed back and the connection run again, and the test then expects
		// onConnect to reach the host.
		c[0].endTransition(host);
		new Thread(c[0]).start();
		waitFor("the connect told after the transition", () -> calls.contains("onConnect"));

		// a signed upload URL keeps its query
		try (ServerSocket up = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			up.setSoTimeout(10000);
			File img = File.createTempFile("img", ".jpg");
			Files.write(img.toPath(), new byte[] { 1, 2, 3 });
			ChatMessage queued = new ChatMessage();
			queued.context = "pending";
			queued.subtype = "image";
			queued.setAttribute("file", img.getPath());
			// The queued image points at the three-byte temp file, and the upload URL's query must
			// reach the target unchanged.
			c[0].processQueuedMessage(queued, "http://127.0.0.1:" + up.getLocalPort() + "/up/img-2?sig=abc", "a", "d");
			try (Socket s = up.accept()) {
				BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream()));
				assertEquals("PUT /up/img-2?sig=abc HTTP/1.1", r.readLine());
				while (!r.readLine().isEmpty()) ;
				r.skip(3);
				s.getOutputStream().write("HTTP/1.1 200 OK\r\n\r\n".getBytes());
			}
		}
		// After a successful upload the connection delivers the image line as the operator's
		// second line.
		waitFor("the uploaded image at the operator", () -> operator.lines().size() == 2);
		// The connection's threads are stopped here, before tearDown stops the relay.
		c[0].shutdown();
	}

	@Test
	public void storeKeepsModifiedTimesAndPropertiesOnUpgrade() {
		DbAdapter db = new DbAdapter(app(), "app-7");
		db.open();
		ChatMessage m = new ChatMessage();
		m.type = "msg";
		m.updated = 5L;
		// Saving and then loading must keep the updated time, here 5.
		assertEquals(Long.valueOf(5), db.loadMessage(db.saveMessage(m)).updated);
		db.saveProperty("capturefile", "/sdcard/a.jpg");
		db.close();
		// as installed by the previous version
		SQLiteDatabase raw = SQLiteDatabase.openDatabase(app().getDatabasePath("cysato").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		// Lowering the stored version by one makes the next open run the upgrade path, which must
		// keep saved properties.
		raw.setVersion(raw.getVersion() - 1);
		raw.close();
		db.open();
		assertEquals("/sdcard/a.jpg", db.getProperty("capturefile"));
		db.close();
	}
}
