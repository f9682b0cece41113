/*
 * Base class for the driver tests. Before each test it clears the app's static state, prepares a
 * text-to-speech engine that reports itself ready, starts a DispatchServer on a free port, points
 * the app at it and signs in a newly approved driver by storing its token. After each test it
 * clears the static state again and stops the server. Subclasses use the package-private fields
 * for the server and token, and use started, fix and takeReserved to follow started screens, feed
 * GPS fixes and take reserved bookings.
 */
package com.quadaren.driverone;

import static com.quadaren.driverone.AppTestSupport.app;
import static com.quadaren.driverone.AppTestSupport.pf;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.speech.tts.TextToSpeech;

import com.quadaren.driverone.util.BookingListCurrent;
import com.quadaren.driverone.util.BookingListOnDemmand;
import com.quadaren.driverone.util.Constants;
import com.quadaren.driverone.util.LocationUtils;
import com.quadaren.driverone.util.MessageList;
import com.quadaren.driverone.util.ServerHelper;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;

import stubserver.DispatchServer;

/** The stand-in dispatch server with an approved driver signed in, and the app's static state reset. */
public abstract class DriverTestBase {

	DispatchServer server;
	String token;
	/**
	 * Number of fixes sent so far; each fix's elapsed time is this count times 13 s, e.g. the
	 * third fix is at 39 s.
	 */
	int fixes;

	/** The app's static state: dialogs, overlays, booking and message lists, status. */
	static void resetStatics() {
		// A dialog another test left open belongs to a window that is gone: dismissing it fails
		// once per dialog, and then it no longer counts as showing.
		for (int i = 0; i < 4; i++) {
			// At most four passes: after each failure the offer dialog reference is cleared, so
			// the next try deals only with the dialogs still left.
			try {
				MyAH.stopTimer();
				break;
			} catch (RuntimeException e) {
				MyAH.offerDialog = null;
			}
		}
		MyAH.offerDialog = null; // an offer left dismissed but set would keep the next one from showing
		LocationUtils.arrayLayouts.clear();
		BookingListOnDemmand.getInstance().clear();
		BookingListCurrent.getInstance().clear();
		MessageList.getInstance().clear();
		// Every test starts from status 1.
		GCMIntentService.setStatus(1);
	}

	@Before
	public void startServer() throws Exception {
		resetStatics();
		// tts is cleared so that speakMessage creates a new shadowed engine, and calling its init
		// listener with SUCCESS makes it ready, so spoken() can read what the app says.
		MainActivity.tts = null;
		MainActivity.speakMessage(app(), "", 0);
		shadowOf(MainActivity.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		server = new DispatchServer(0);
		server.start();
		AppTestSupport.useServer(server.apiBase());
		// A new approved driver for each test, so tests don't share driver state on the server.
		token = server.createApprovedDriver();
		pf().edit().putString("token", token).commit();
	}

	@After
	public void stopServer() {
		resetStatics();
		server.stop();
	}

	static String spoken() {
		return shadowOf(MainActivity.tts).getLastSpokenText();
	}

	/** The next started activity of cls, passing over others; fails when there is none. */
	static Intent started(Class<?> cls) {
		Intent in;
		// Intents passed over are taken off the queue too, so a later call can't find them.
		while ((in = shadowOf(app()).getNextStartedActivity()) != null) {
			if (in.getComponent() != null && in.getComponent().getClassName().equals(cls.getName()))
				return in;
		}
		throw new AssertionError(cls.getSimpleName() + " was not started");
	}

	/** A GPS fix for the location service that MainActivity started, 13 s after the one before. */
	void fix(double lat, double lon) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAccuracy(10);
		l.setTime(System.currentTimeMillis());
		// Elapsed time steps 13 s per fix, starting at 13 s, while the wall-clock time stays
		// current.
		l.setElapsedRealtimeNanos(++fixes * 13_000_000_000L);
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
	}

	/** A reserved booking picked up minutesAhead from now, taken by the driver as ReservedAvailableAdapter takes it. */
	String takeReserved(int minutesAhead) {
		// The booking uses fixed coordinates, and minutesAhead sets its pickup time.
		String id = server.createReservedBooking(4.65, -74.08, minutesAhead, new DispatchServer.Ride());
		String url = Constants.SERVER + "stx/bookings/" + id + "/accept";
		// A null reply from the accept fails the test.
		assertNotNull(ServerHelper.poster(url, new ArrayList<>(List.of(url, "session_token:" + token)), app(), false));
		return id;
	}
}
