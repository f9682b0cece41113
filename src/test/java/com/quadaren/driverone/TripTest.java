/*
 * Follows a driver through a trip and a problem report, using the DriverTestBase server. trip
 * takes a reserved booking, starts it from the home list, and opens RunnerActivity with the intent
 * that start launched. The tests then end the trip through a passenger cancellation or a reported
 * problem, and assertEnded checks that every trace of the booking is gone. Preferences carry
 * booking_id, status and result between the screens.
 */
package com.quadaren.driverone;

import static com.quadaren.driverone.AppTestSupport.app;
import static com.quadaren.driverone.AppTestSupport.idleMain;
import static com.quadaren.driverone.AppTestSupport.pf;
import static com.quadaren.driverone.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.quadaren.driverone.util.BookingListCurrent;
import com.quadaren.driverone.util.Constants;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J8 (the trip) and J12 (the problem report). */
@RunWith(RobolectricTestRunner.class)
public class TripTest extends DriverTestBase {

	/**
	 * Booking id set by trip and read by the tests after it returns.
	 */
	String id;

	/** The driver sets off from home to a reserved booking picked up in 2 minutes. */
	private ActivityController<RunnerActivity> trip() {
		id = takeReserved(2);
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = (ListView) home.findViewById(R.id.listReserved);
		waitFor("reserved bookings", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		list.getAdapter().getView(0, null, list).findViewById(R.id.btnMap).performClick();
		// The stored booking id shows the start request has finished; status 3 is expected from
		// then on.
		waitFor("on the way", () -> id.equals(pf().getString("booking_id", "")));
		assertEquals(3, pf().getInt("status", 1));
		// Builds the runner from the RunnerActivity intent the map button launched; setup takes it
		// through create, start and resume.
		return Robolectric.buildActivity(RunnerActivity.class, started(RunnerActivity.class)).setup();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * A trip has ended when the runner is finishing, current bookings are empty, booking_id is
	 * removed, GCMIntentService status is back to 1, a chatClose broadcast was sent and home was
	 * started again.
	 */
	private static void assertEnded(RunnerActivity runner) {
		assertTrue(runner.isFinishing());
		assertTrue(BookingListCurrent.getInstance().isEmpty());
		assertFalse(pf().contains("booking_id"));
		assertEquals(1, GCMIntentService.getStatus());
		assertTrue(shadowOf(app()).getBroadcastIntents().stream().anyMatch(i -> "chatClose".equals(i.getAction())));
		started(MainActivity.class);
	}

	/** Confirms the problem of the given row of DifficultiesActivity. */
	private static void report(DifficultiesActivity problem, int row) {
		// Clicking a row opens a confirmation alert, and its positive button sends the report.
		shadowOf(problem.getListView()).performItemClick(row);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void tripShowsTheBookingAndEndsWhenThePassengerCancels() {
		RunnerActivity runner = trip().get();
		assertEquals("Carrera 7 # 72-41", text(runner, R.id.textAddress));
		assertEquals("Pasajero: Laura Gómez", text(runner, R.id.textPassenger));
		assertEquals("Código de seguridad: " + server.booking(id).securityCode, text(runner, R.id.textCode));
		assertEquals("Pago: Efectivo", text(runner, R.id.textPayment));
		runner.findViewById(R.id.btnChat).performClick();
		started(ChatActivity.class);
		runner.findViewById(R.id.btnProblem).performClick();
		assertEquals(id, started(DifficultiesActivity.class).getStringExtra("booking"));

		// After the server cancels the booking, a location fix is fed in, and the runner then ends
		// the trip.
		server.cancelBooking(id);
		fix(4.65, -74.08);
		waitFor("trip ended", runner::isFinishing);
		assertEquals("El servicio fue cancelado", ShadowToast.getTextOfLatestToast());
		assertEnded(runner);
	}

	@Test
	public void cancellationReportedOnTheProblemScreenEndsTheTrip() {
		ActivityController<RunnerActivity> runner = trip();
		runner.get().findViewById(R.id.btnProblem).performClick();
		Intent in = started(DifficultiesActivity.class);
		// The runner is paused while the problem screen is open; it sees that the trip ended only
		// when resumed.
		runner.pause();
		DifficultiesActivity problem = Robolectric.buildActivity(DifficultiesActivity.class, in).setup().get();
		report(problem, 2);
		waitFor("reported", problem::isFinishing);
		// Row 2 reports code 201, while row 0 reports 101 in the next test.
		assertEquals(List.of("201"), server.booking(id).problems);
		runner.resume();
		assertEnded(runner.get());
	}

	@Test
	public void problemIsReportedOrAConnectionFailureToasted() {
		String id = takeReserved(60);
		Intent in = new Intent(app(), DifficultiesActivity.class).putExtra("booking", id);
		DifficultiesActivity problem = Robolectric.buildActivity(DifficultiesActivity.class, in).setup().get();
		report(problem, 0);
		waitFor("reported", problem::isFinishing);
		assertEquals(List.of("101"), server.booking(id).problems);
		// A report finished in the foreground saves result 0, not the default RESULT_OK.
		assertEquals(0, pf().getInt("result", Activity.RESULT_OK));
		// the report ends while the driver is in another app
		ActivityController<DifficultiesActivity> away = Robolectric.buildActivity(DifficultiesActivity.class, in).setup();
		report(away.get(), 2);
		// Idling lets the click start SmartService before the pause.
		idleMain();
		away.pause();
		Intent service = shadowOf(app()).getNextStartedService();
		// The service is run by hand while the screen is paused, so the reply arrives while it is
		// away; the outcome is kept in preferences as RESULT_OK and acted on at resume.
		Robolectric.buildService(SmartService.class, service).get().onHandleIntent(service);
		idleMain();
		away.resume();
		assertTrue(away.get().isFinishing());
		assertEquals(Activity.RESULT_OK, pf().getInt("result", 0));

		// Port 1 on loopback refuses connections, so the report fails, a connection-error toast
		// shows and the screen stays open.
		Constants.SERVER = "http://127.0.0.1:1/api/v2/";
		DifficultiesActivity again = Robolectric.buildActivity(DifficultiesActivity.class, in).setup().get();
		report(again, 1);
		String error = app().getString(R.string.connection_error);
		waitFor("error toast", () -> error.equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(again.isFinishing());
	}
}
