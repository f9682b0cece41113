/*
 * Exercises the ways a ride offer reaches the driver. These are a location fix near a requested
 * ride, the timer dialog from MyAH.showTimerDialog, the overlay from
 * LocationUtils.showTimerDialog, and push invitations handled by LocationUtils.handleInvitation.
 * The offers share static state in MyAH, LocationUtils.arrayLayouts, BookingListOnDemmand and
 * BookingListCurrent, so MyAH.stopTimer is called before a new timer dialog is wanted. Accepting
 * leaves the booking in BookingListCurrent and on the server. A second driver's request for the
 * same booking gets the refusal layout.
 */
package com.quadaren.driverone;

import static com.quadaren.driverone.AppTestSupport.app;
import static com.quadaren.driverone.AppTestSupport.idleMain;
import static com.quadaren.driverone.AppTestSupport.pf;
import static com.quadaren.driverone.AppTestSupport.runStartedServices;
import static com.quadaren.driverone.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.quadaren.driverone.model.Booking;
import com.quadaren.driverone.util.BookingListCurrent;
import com.quadaren.driverone.util.BookingListOnDemmand;
import com.quadaren.driverone.util.LocationUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubserver.DispatchServer;

/** J7 and the offer rules of LocationUtils and MyAH. */
@RunWith(RobolectricTestRunner.class)
public class OfferTest extends DriverTestBase {

	/**
	 * Builds a Booking from lenient JSON, with unquoted keys and single quotes, which org.json
	 * accepts. The second constructor argument is true for every offer here.
	 */
	static Booking invitation(String json) throws JSONException {
		return new Booking(new JSONObject(json), true);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void rideNearTheDriverIsOfferedAcceptedAndRefusedToASecondDriver() {
		Robolectric.buildActivity(MainActivity.class).setup();
		runStartedServices();
		idleMain();
		// The offer is awaited only after a second fix, taken once the ride exists. The first fix
		// is there to get the driver's position stored on the server.
		fix(4.65, -74.08);
		waitFor("fix stored", () -> server.driver(token).lat != null);
		String id = server.requestRide(4.651, -74.081, new DispatchServer.Ride());
		fix(4.6501, -74.0801);
		waitFor("offer", MyAH::isBusy);
		Booking offered = BookingListOnDemmand.getInstance().getBookingById(id);
		Dialog offer = ShadowDialog.getLatestDialog();
		assertEquals("Carrera 7 # 72-41", text(offer.findViewById(R.id.carrerar), R.id.text1));
		// The offer's address is both shown and spoken.
		assertEquals("Carrera 7 # 72-41", spoken());
		// btnm5 opens a confirming alert, and its positive button sends the accept. The trip
		// counts as taken once booking_id in preferences equals the ride id.
		offer.findViewById(R.id.btnm5).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("trip", () -> id.equals(pf().getString("booking_id", "")));
		assertEquals(id, BookingListCurrent.getInstance().get(0).getId());
		started(RunnerActivity.class);
		// status in preferences must be 3 after the accept. The default of 1 would fail this
		// check.
		assertEquals(3, pf().getInt("status", 1));

		// A second approved driver's token replaces the first. That driver's request for the
		// already accepted booking must come back with the title3 refusal text.
		pf().edit().putString("token", server.createApprovedDriver()).commit();
		MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
		second.sendBookingRequest(offered);
		waitFor("answer", () -> ShadowDialog.getLatestDialog().findViewById(R.id.title3) != null);
		assertEquals("Carrera No Asignada", text(ShadowDialog.getLatestDialog().findViewById(R.id.endlinen), R.id.title3));
	}

	/**
	 * Stops any running timer so that each call builds a new dialog, then returns the carrerar
	 * view of the latest one.
	 */
	private View offer(MainActivity home, String json) throws JSONException {
		MyAH.stopTimer();
		MyAH.showTimerDialog(home, invitation(json), true);
		return ShadowDialog.getLatestDialog().findViewById(R.id.carrerar);
	}

	@Test
	public void offerRowsFollowPaymentServiceTypeAndTip() throws JSONException {
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The first two invitations differ in p, s, b and t and must change the text, payment,
		// service-type and tip rows. The third, with p:1 and no s or t, hides all three rows.
		View v = offer(home, "{i:'v1',a:'Calle 80',b:' ',p:2,s:2,t:5000}");
		// With b blank and p:2 the address line gets "con vale" instead of the "en" suffix built
		// from b.
		assertEquals("Calle 80 con vale", text(v, R.id.text1));
		assertEquals("Vale", text(v, R.id.textViewPaymenttype));
		assertEquals("Pasajero", text(v, R.id.textViewServicetype));
		assertEquals("Propina: $5000 en el vale", text(v, R.id.tip));
		v = offer(home, "{i:'v2',a:'Calle 80',b:'Chapinero',p:3,s:1,t:2000}");
		assertEquals("Calle 80 en Chapinero", text(v, R.id.text1));
		assertEquals("Tarjeta de crédito", text(v, R.id.textViewPaymenttype));
		assertEquals("Mensajeria", text(v, R.id.textViewServicetype));
		assertEquals("Propina: $2000", text(v, R.id.tip));
		v = offer(home, "{i:'v3',a:'Calle 80',b:' ',p:1}");
		assertEquals(View.GONE, v.findViewById(R.id.layout_paymenttype).getVisibility());
		assertEquals(View.GONE, v.findViewById(R.id.layout_servicetype).getVisibility());
		assertEquals(View.GONE, v.findViewById(R.id.tip).getVisibility());
	}

	@Test
	public void smartPlusOffersTakeOnlyAPermittedDriver() throws JSONException {
		ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
		// With '+' true and '+p' false the overlay shows the update title. On btnm5 it speaks the
		// refusal and stays, so arrayLayouts still holds one entry.
		LocationUtils.showTimerDialog(app(), invitation("{i:'p1',a:'Calle 93',b:' ','+':true,'+p':false}"), true);
		View refused = LocationUtils.arrayLayouts.get(0);
		assertEquals("Actualízate ya", text(refused, R.id.titleText));
		refused.findViewById(R.id.btnm5).performClick();
		assertEquals("Debe ser Smart Taxista Plus para poder reservar esta carrera", spoken());
		assertEquals(1, LocationUtils.arrayLayouts.size());

		// The permitted offer needs a real booking on the server and in BookingListOnDemmand for
		// its accept to reach the server.
		String id = server.requestRide(4.65, -74.08, new DispatchServer.Ride());
		Booking plus = invitation("{i:'" + id + "',a:'Calle 93',b:' ','+':true,'+p':true}");
		BookingListOnDemmand.getInstance().add(plus);
		LocationUtils.showTimerDialog(app(), plus, true);
		assertEquals("Calle 93", spoken());
		// This is index 1 because the refused overlay is still at index 0.
		View permitted = LocationUtils.arrayLayouts.get(1);
		assertEquals("", text(permitted, R.id.titleText));
		permitted.findViewById(R.id.btnm5).performClick();
		assertTrue(LocationUtils.arrayLayouts.isEmpty());
		// btnm5 cleared the overlays and started MainActivity through the application. Handing
		// that intent to the running home with newIntent is what carries the accept through to the
		// server.
		home.newIntent(started(MainActivity.class));
		waitFor("trip", () -> !BookingListCurrent.getInstance().isEmpty());
		assertEquals(id, server.driver(token).currentBookingId);
	}

	/**
	 * Runs handleInvitation off the main thread and turns a JSON error into a test failure. It
	 * waits for that thread to end, then drains the main looper so anything the thread posted also
	 * runs.
	 */
	private void invite(GCMIntentService gcm, String json) {
		Thread t = new Thread(() -> {
			try {
				LocationUtils.handleInvitation(app(), new JSONObject(json), null, gcm);
			} catch (JSONException e) {
				throw new AssertionError(e);
			}
		});
		t.start();
		waitFor("invitation handled", () -> !t.isAlive());
		idleMain();
	}

	@Test
	public void invitationsFollowTheStatusAndComeOnce() {
		Robolectric.buildActivity(MainActivity.class).setup();
		GCMIntentService gcm = Robolectric.buildService(GCMIntentService.class).create().get();
		// Status is at its start value here: g1 opens the timer dialog, and sending g1 again must
		// not add a second booking.
		invite(gcm, "{t:1,i:{i:'g1',a:'Calle 1',b:' ',s:2}}");
		waitFor("the timer dialog", MyAH::isBusy);
		invite(gcm, "{t:1,i:{i:'g1',a:'Calle 1',b:' ',s:2}}");
		assertEquals(1, BookingListOnDemmand.getInstance().size());
		MyAH.stopTimer();
		// At status 3 a new invitation is dropped, so the size stays 1.
		GCMIntentService.setStatus(3);
		invite(gcm, "{t:1,i:{i:'g2',a:'Calle 2',b:' ',s:2}}");
		assertEquals(1, BookingListOnDemmand.getInstance().size());
		// At status 2, g3 is stored, but no timer dialog or overlay is shown.
		GCMIntentService.setStatus(2);
		invite(gcm, "{t:1,i:{i:'g3',a:'Calle 3',b:' ',s:2}}");
		waitFor("the booking kept", () -> BookingListOnDemmand.getInstance().size() == 2);
		assertFalse(MyAH.isBusy());
		assertTrue(LocationUtils.arrayLayouts.isEmpty());
		// At status 1 an invitation without s shows the overlay rather than the timer dialog.
		GCMIntentService.setStatus(1);
		invite(gcm, "{t:1,i:{i:'g4',a:'Calle 4',b:' '}}");
		waitFor("the overlay", () -> LocationUtils.arrayLayouts.size() == 1);
		assertFalse(MyAH.isBusy());
	}
}
