/*
 * Covers the list of reserved bookings open to take: accepting, the one-time highlight of unseen
 * rows, and the reminder set ahead of pickup. It then covers the managers that call the server off
 * the main thread and report through MyReceiver.Receiver. Each accept changes the server's booking
 * and reloads the list. Reminders are reached by advancing Robolectric's system clock and idling
 * the main looper. Caller records the worker threads that read preferences, so the test can wait
 * for those threads to end before the receiver-based calls.
 */
package com.quadaren.driverone;

import static com.quadaren.driverone.AppTestSupport.pf;
import static com.quadaren.driverone.AppTestSupport.waitFor;
import static com.quadaren.driverone.StatementScreensTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;

import com.quadaren.driverone.managers.BookingManager;
import com.quadaren.driverone.managers.CitiesManager;
import com.quadaren.driverone.managers.DriverManager;
import com.quadaren.driverone.managers.RemoteManager;
import com.quadaren.driverone.managers.SessionManager;
import com.quadaren.driverone.model.Driver;
import com.quadaren.driverone.util.CityList;
import com.quadaren.driverone.util.MyReceiver;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import stubserver.DispatchServer;

/** J13 reserved bookings available, J19 the RemoteManager family, against the stand-in dispatch server. */
@RunWith(RobolectricTestRunner.class)
public class ReservedRemoteTest extends DriverTestBase {

	/**
	 * This toast is expected for every booking accepted, whatever its pickup time.
	 */
	static final String CONFIRMED = "Este servicio se ha confirmado exitosamente. Puedes reportar ir en camino solo cuando estas a 30minutos del servicio.";

	/**
	 * Stores the session token before the activity reads it, then waits until the adapter holds
	 * the given number of rows.
	 */
	private ReservedAvailableActivity open(String session, int rows) {
		pf().edit().putString("token", session).commit();
		ReservedAvailableActivity a = Robolectric.buildActivity(ReservedAvailableActivity.class).setup().get();
		waitFor("reserved list", () -> a.adapter != null && a.adapter.getCount() == rows);
		return a;
	}

	/**
	 * Resets toasts, builds a fresh view for the row and taps its accept button. It then waits for
	 * exactly the given toast.
	 */
	private void accept(ReservedAvailableActivity a, int row, String toast) {
		ShadowToast.reset();
		a.adapter.getView(row, null, a.listView).findViewById(R.id.btnNewService).performClick();
		waitFor("accept answer", () -> toast.equals(ShadowToast.getTextOfLatestToast()));
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) AppTestSupport.app().getSystemService(Activity.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void reservedListHighlightsNewOnceAcceptsAndRemindsAheadOfPickup() {
		DispatchServer.Ride near = new DispatchServer.Ride(), far = new DispatchServer.Ride();
		near.address = "Avenida 68 # 1-10";
		far.address = "Calle 80 # 10-20";
		far.destination("Calle 26 # 68-35", "Portería", 4.66, -74.10);
		// The 8 and 60 passed here set the pickup times that the clock advances below are measured
		// against. near is listed first.
		String nearId = server.createReservedBooking(4.65, -74.08, 8, near);
		String farId = server.createReservedBooking(4.65, -74.08, 60, far);
		ReservedAvailableActivity a = open(token, 2);

		// The first view drawn for far must carry the highlight background, and its id is recorded
		// in containerIdServices with a leading space. A second getView for the same row must not
		// be highlighted.
		View shown = a.listView.getChildAt(1);
		assertEquals(far.address, text(shown, R.id.textViewAddress1));
		assertEquals("Destino 1:", ((android.widget.TextView) ((android.widget.LinearLayout) ((android.widget.LinearLayout) shown
				.findViewById(R.id.layout_destination)).getChildAt(0)).getChildAt(0)).getText().toString());
		assertEquals(R.drawable.rounded_linear_greystrong, shadowOf(shown.findViewById(R.id.list_service_item_content).getBackground()).getCreatedFromResId());
		Drawable again = a.adapter.getView(1, null, a.listView).findViewById(R.id.list_service_item_content).getBackground();
		assertTrue(again == null || shadowOf(again).getCreatedFromResId() != R.drawable.rounded_linear_greystrong);
		assertTrue(pf().getString("containerIdServices", "").contains(" " + farId));
		// A second driver opens the same list with its own token. The first token is restored so
		// that accepts on a go to the first driver.
		ReservedAvailableActivity b = open(server.createApprovedDriver(), 2);
		pf().edit().putString("token", token).commit();

		// pickup in 8 minutes: confirmed, no reminder
		accept(a, 0, CONFIRMED);
		assertEquals(server.driver(token).id, server.booking(nearId).driverId);
		waitFor("reload", () -> a.adapter.getCount() == 1);
		// Nine minutes passes the 8-minute pickup. No notification appears, so no reminder was set
		// for that booking.
		ShadowSystemClock.advanceBy(Duration.ofMinutes(9));
		AppTestSupport.idleMain();
		assertTrue(notifications().isEmpty());

		// pickup in an hour: a reminder 5 minutes before, with speech
		accept(a, 0, CONFIRMED);
		waitFor("reload", () -> a.adapter.getCount() == 0);
		// Together with the earlier 9, 65 minutes have passed, beyond the reminder due at 55
		// minutes (60 − 5).
		ShadowSystemClock.advanceBy(Duration.ofMinutes(56));
		AppTestSupport.idleMain();
		assertEquals(1, notifications().size());
		String reminder = notifications().get(0).tickerText.toString();
		assertTrue(reminder, reminder.matches("Le recordamos que a las \\d\\d:\\d\\d horas, tiene un servicio agendado a nombre de "
				+ far.passenger + ", en " + far.address));
		// The same reminder text is spoken through MainActivity.tts.
		assertEquals(reminder, shadowOf(MainActivity.tts).getLastSpokenText());

		// the other driver's later accept of the same booking is refused
		accept(b, 1, "La carrera fue asignada a otro conductor");
		assertEquals(server.driver(token).id, server.booking(farId).driverId);
	}

	@Test
	public void eachReminderNamesItsOwnBooking() {
		DispatchServer.Ride first = new DispatchServer.Ride(), second = new DispatchServer.Ride();
		second.passenger = "Pedro Ruiz";
		second.address = "Calle 80 # 10-20";
		server.createReservedBooking(4.65, -74.08, 30, first);
		server.createReservedBooking(4.65, -74.08, 60, second);
		ReservedAvailableActivity a = open(token, 2);
		// both accepted from the list as shown, before it reloads
		for (View row : new View[] {a.adapter.getView(0, null, a.listView), a.adapter.getView(1, null, a.listView)})
			row.findViewById(R.id.btnNewService).performClick();
		// 26 minutes passes the first reminder, due at 25 (30 − 5), but not the second, due at 55
		// (60 − 5). The only notification must therefore name the first booking.
		waitFor("both accepted", () -> a.adapter.getCount() == 0);
		ShadowSystemClock.advanceBy(Duration.ofMinutes(26));
		AppTestSupport.idleMain();
		String reminder = notifications().get(0).tickerText.toString();
		assertTrue(reminder, reminder.endsWith(first.passenger + ", en " + first.address));
	}

	/** Notes the threads other than the main one that read its preferences. */
	public static class Caller extends Activity {
		final List<Thread> workers = new CopyOnWriteArrayList<>();

		@Override
		public SharedPreferences getSharedPreferences(String name, int mode) {
			// Reads from any thread other than the main one are recorded. The list is
			// copy-on-write because workers add to it while the test polls it.
			if (Looper.myLooper() != Looper.getMainLooper())
				workers.add(Thread.currentThread());
			return super.getSharedPreferences(name, mode);
		}
	}

	@Test
	public void remoteManagersReachTheServerAndReportToTheReceiver() {
		Caller act = Robolectric.buildActivity(Caller.class).setup().get();
		DispatchServer.Ride ride = new DispatchServer.Ride();
		String id = server.createReservedBooking(4.65, -74.08, 90, ride);
		// serializeObject returns the booking for a known id and null for an unknown one.
		// DriverManager below behaves the same way.
		assertEquals(ride.address, new BookingManager().serializeObject(act, id).getAddress());
		assertNull(new BookingManager().serializeObject(act, "bk-none"));
		Driver driver = new DriverManager().serializeObject(act, server.driver(token).id);
		assertEquals(server.driver(token).name + " " + server.driver(token).plates, driver.getName() + " " + driver.getPlates());
		assertNull(new DriverManager().serializeObject(act, "dr-none"));
		// Constructing CitiesManager fills CityList, and the first city is checked right after.
		new CitiesManager(act);
		assertEquals("Colombia - Bogota", CityList.getInstance().get(0).getName());
		// Five background reads must be seen and all their threads ended before the receiver-based
		// calls begin.
		waitFor("show and index threads end", () -> act.workers.size() == 5 && act.workers.stream().noneMatch(Thread::isAlive));

		List<String> results = new CopyOnWriteArrayList<>();
		// The receiver records each code, plus the json for code 2 or the error for code 3. Each
		// call below reports twice, and for the accept the second report must be a code 2 carrying
		// a JSON object.
		MyReceiver.Receiver r = (code, data) -> results.add(code + (code == 2 ? data.getString("json") : code == 3 ? data.getString("error") : ""));
		new BookingManager().customPatch(act, "/" + id + "/accept", new ArrayList<>(Arrays.asList("session_token:" + token)), r, true);
		waitFor("accepted", () -> results.size() == 2);
		assertTrue(results.get(1).startsWith("2{"));
		assertEquals(server.driver(token).id, server.booking(id).driverId);

		// Posting a message also reports twice, and the server stores it as the booking's first
		// chat line.
		new RemoteManager("bookings/" + id + "/messages").create(act,
				new ArrayList<>(Arrays.asList("message[message]:Voy en camino", "session_token:" + token)), r);
		waitFor("chat line", () -> results.size() == 4);
		assertEquals("Voy en camino", server.booking(id).chat.get(0).optString("message"));

		// destroy reports twice and removes the session from the server.
		SessionManager.getInstance().destroy(act, token, r);
		waitFor("session closed", () -> results.size() == 6);
		assertTrue(!server.hasSession(token));
	}
}
