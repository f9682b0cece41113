/*
 * Feeds push payloads to GCMIntentService and watches the broadcasts the app sends for each one,
 * with MainActivity open so banners and started screens have a home. push puts one payload in the
 * extra m and starts the service the way a push receive would. Each case pairs a payload with the
 * extra expected in a display broadcast, which starts with a type and a semicolon. The second test
 * has the server attach an info message and a banner to its reply to a location update, and checks
 * that they reach the message list and the home banner.
 */
package com.quadaren.driverone;

import static com.quadaren.driverone.AppTestSupport.app;
import static com.quadaren.driverone.AppTestSupport.idleMain;
import static com.quadaren.driverone.AppTestSupport.runStartedServices;
import static com.quadaren.driverone.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.WebView;

import com.quadaren.driverone.util.Constants;
import com.quadaren.driverone.util.MessageList;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J9: each pushed message type reaches the handler the location answer uses, and the location answer dispatches its own. */
@RunWith(RobolectricTestRunner.class)
public class DriverMessagesTest extends DriverTestBase {

	private static void push(String json) {
		// The service is built and started directly, so the payload runs without any push
		// provider.
		Intent in = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("m", json);
		Robolectric.buildService(GCMIntentService.class, in).create().startCommand(0, 1);
	}

	@Test
	public void everyPushedTypeIsDispatched() {
		List<String> heard = new CopyOnWriteArrayList<>();
		IntentFilter filter = new IntentFilter(Constants.DISPLAY_MESSAGE_ACTION);
		filter.addAction(Constants.DISPLAY_MESSAGE_PICKUP_ACTION);
		app().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Extras from both actions are collected in arrival order, and the waits only
				// check that a value is present.
				heard.add(intent.getStringExtra(Constants.EXTRA_MESSAGE));
			}
		}, filter);
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Each expected text starts with a type and then the part the handler passes on, e.g. an
		// offer with id b1 gives 1;b1, and type 77 gives 77; while its HTML goes to the banner.
		String[][] cases = {
				{"{t:1,i:{i:'b1',a:'Calle 80',b:' ',s:2}}", "1;b1"},
				{"{t:2,bi:'r1'}", "3;2"},
				{"{t:3,m:'Aviso',b:'<p>Hola</p>',a:'none',u:''}", "3;Aviso;<p>Hola</p>;none;"},
				{"{t:77,v:'<b>Nuevo</b>',a:'none',u:''}", "77;"},
				{"{t:6,b:{_id:'c1',address:'Calle 1',_destination_addresses:[]}}", "6;c1"},
				{"{t:5,bi:'c1'}", "5;c1"}};
		for (String[] c : cases) {
			push(c[0]);
			waitFor(c[1], () -> heard.contains(c[1]));
		}
		// isBusy must hold once all the cases have run.
		assertTrue(MyAH.isBusy());
		assertEquals(1, MessageList.getInstance().size());
		assertEquals("Aviso", MessageList.getInstance().get(0).getTitle());
		// The type 77 payload's HTML ends up in the home banner WebView.
		assertEquals("<b>Nuevo</b>", shadowOf((WebView) home.findViewById(R.id.webBanner)).getLastLoadDataWithBaseURL().data);
		started(RunnerActivity.class);
		started(ReservedAvailableActivity.class); // the started activities come newest first
		// The type 6 and type 5 cases leave c1 as the current booking.
		assertEquals("c1", AppTestSupport.pf().getString("booking_id", ""));

		// The queue of started activities is emptied so that the chat start below is the first one
		// seen.
		while (shadowOf(app()).getNextStartedActivity() != null) {
		}
		push("{t:4,m:{_id:'m1',sender:'1',message:'Hola'}}");
		// peek leaves the intent in the queue for started to take.
		waitFor("chat", () -> shadowOf(app()).peekNextStartedActivity() != null);
		assertEquals("Hola", started(ChatActivity.class).getStringExtra("message"));
	}

	@Test
	public void locationAnswerDispatchesInfoMessageAndBanner() {
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		server.sendInfoMessage(token, "Aviso", "<p>Hola</p>", "none", "");
		server.sendBanner(token, "<b>Nuevo</b>", "none", "");
		// Running the services MainActivity started lets the location service take the fix
		// simulated below.
		runStartedServices();
		idleMain();
		// The fix makes the service send the location, and the server's reply carries the queued
		// message and banner.
		fix(4.65, -74.08);
		waitFor("info message", () -> !MessageList.getInstance().isEmpty());
		assertEquals("Aviso", MessageList.getInstance().get(0).getTitle());
		waitFor("banner", () -> "<b>Nuevo</b>".equals(shadowOf((WebView) home.findViewById(R.id.webBanner)).getLastLoadDataWithBaseURL().data));
	}
}
