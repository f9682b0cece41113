/*
 * Takes two reserved bookings for the driver and changes the later one to serviceType 1 and
 * payment 3. It then starts from FirstActivity, so the check-in routes to MainActivity. On the
 * home screen it checks the plates, the reserved-list rows including view recycling from a courier
 * row to a passenger row, the detail dialog, and cancellation of the earlier booking. It ends with
 * a pushed message whose button opens the stored link, every options-menu entry, and logout.
 */
package com.quadaren.driverone;

import static com.quadaren.driverone.AppTestSupport.pf;
import static com.quadaren.driverone.AppTestSupport.idleMain;
import static com.quadaren.driverone.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quadaren.driverone.util.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J6: home after the check-in of an approved driver. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest extends DriverTestBase {

	@Test
	public void homeListsReservedBookingsOpensEveryScreenAndLogsOut() {
		// takeReserved gets 120 for id and 180 for courier. The earlier booking, id, is row 0 and
		// is the one later cancelled.
		String id = takeReserved(120), courier = takeReserved(180);
		server.booking(courier).ride.serviceType = 1;
		server.booking(courier).ride.payment = 3;
		Robolectric.buildActivity(FirstActivity.class).setup();
		// The check-in ends by starting an activity on the application. started then checks that
		// it is MainActivity and returns its intent.
		waitFor("check-in", () -> shadowOf(AppTestSupport.app()).peekNextStartedActivity() != null);
		Intent in = started(MainActivity.class);
		MainActivity home = Robolectric.buildActivity(MainActivity.class, in).setup().get();
		String plates = server.driver(token).plates;
		assertEquals("Placas: " + plates, ((TextView) home.findViewById(R.id.textPlates)).getText().toString());

		ListView list = (ListView) home.findViewById(R.id.listReserved);
		waitFor("reserved bookings", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		// the courier booking's row, recycled for the passenger paying cash
		View row = list.getAdapter().getView(1, null, list);
		assertEquals(View.GONE, row.findViewById(R.id.linearLayoutPax).getVisibility());
		row = list.getAdapter().getView(0, row, list);
		assertEquals(View.VISIBLE, row.findViewById(R.id.linearLayoutPax).getVisibility());
		assertEquals("Efectivo", ((TextView) row.findViewById(R.id.textViewPaymenttype)).getText().toString());
		assertNull(((ImageView) row.findViewById(R.id.imageViewPaymenttype)).getDrawable());
		assertEquals("Carrera 7 # 72-41", ((TextView) row.findViewById(R.id.textViewAddress1)).getText().toString());
		row.findViewById(R.id.btnDetail).performClick();
		String detail = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertTrue(detail, detail.startsWith("Carrera 7 # 72-41\nPasajero: Laura Gómez"));
		// Cancelling goes to the server and reloads the list, leaving only the courier booking.
		row.findViewById(R.id.btnCancel).performClick();
		waitFor("list reloaded", () -> list.getAdapter().getCount() == 1);
		assertEquals("canceled", server.booking(id).status);
		assertEquals("Servicio cancelado con éxito.", ShadowToast.getTextOfLatestToast());

		// The link is stored under alert_body_url before the message is shown, and the dialog's
		// positive button must open that same uri.
		pf().edit().putString("alert_body_url", "https://example.org/curso").commit();
		Constants.displayMessage(home, "3;Capacitación;<p>Hola</p>;url;https://example.org/curso");
		idleMain();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleMain();
		assertEquals("https://example.org/curso", shadowOf(home).getNextStartedActivity().getDataString());
		Menu menu = shadowOf(home).getOptionsMenu();
		Class<?>[] screens = {CysatoTestActivity.class, ReservedAvailableActivity.class, ViewHistoryActivity.class,
				EdocuentaActivity.class, ViewTransactionsActivity.class, MyEditorActivity.class};
		// Menu items 0 to 5 must each be handled and must start the screen at the same index of
		// screens. Item 6 is logout.
		for (int i = 0; i < screens.length; i++) {
			assertTrue(home.onOptionsItemSelected(menu.getItem(i)));
			started(screens[i]);
		}
		assertEquals("Cerrar sesión", menu.getItem(6).getTitle());
		home.onOptionsItemSelected(menu.getItem(6));
		// Logout finishes the home screen, removes the token preference and goes back to
		// FirstActivity.
		waitFor("logout", home::isFinishing);
		assertFalse(pf().contains("token"));
		started(FirstActivity.class);
	}
}
