/*
 * Drives the booking-history list and its detail screen, then the profile editor, through
 * Robolectric against a DispatchServer that logs every request it receives. The history test waits
 * for the first page of all bookings and checks how a row is formatted. It then switches the
 * payment filter while the page-2 request is still pending, opens the detail of a paid booking,
 * and pages through the voucher and card filter. The profile test checks the loaded fields, then
 * two refused password pairs that start nothing, then a good pair that reaches the server and
 * closes the screen.
 */
package com.quadaren.driverone;

import static com.quadaren.driverone.AppTestSupport.waitFor;
import static com.quadaren.driverone.StatementScreensTest.row;
import static com.quadaren.driverone.StatementScreensTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;


import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.DispatchServer;

/** J16 booking history and its detail, J18 profile and password, against the stand-in dispatch server. */
@RunWith(RobolectricTestRunner.class)
public class HistoryProfileTest extends DriverTestBase {


	/**
	 * True when the server's request log holds a bookings GET with exactly this query, after {t}
	 * is replaced by the session token. For example, "1&session_token={t}" checks that page 1 was
	 * asked for with no filter. The match is exact, so an extra or reordered parameter makes it
	 * false.
	 */
	private boolean asked(String query) {
		return server.requests().contains("GET stx/bookings?page=" + query.replace("{t}", token));
	}

	@Test
	public void historyFiltersByPaymentFormatsRowsLoadsMoreAndOpensDetail() {
		ViewHistoryActivity a = Robolectric.buildActivity(ViewHistoryActivity.class).setup().get();
		waitFor("all bookings", () -> a.list.size() == 10);
		assertTrue(asked("1&session_token={t}"));
		HashMap<String, String> first = a.list.get(0);
		// US symbols fix the grouping comma and the decimal point whatever the JVM's default
		// locale is. With ###,###.## a final_cost of 12500.0 formats as 12,500, so the row must
		// read $12,500.
		String cost = new DecimalFormat("###,###.##", DecimalFormatSymbols.getInstance(Locale.US)).format(Double.parseDouble(first.get("final_cost")));
		assertEquals("$" + cost, text(row(a.lview, 0), R.id.historyThird));
		// Only the first 16 characters of closed_at are kept, with T turned into a space. A value
		// shaped yyyy-MM-ddTHH:mm:ss therefore shows as yyyy-MM-dd HH:mm.
		assertEquals(first.get("closed_at").substring(0, 16).replace('T', ' '), text(row(a.lview, 0), R.id.historySecond));

		Spinner filter = (Spinner) a.findViewById(R.id.spinner1);
		synchronized (server) { // page 2 of all bookings is held until the filter has changed
			// Selecting the last of the ten rows starts the page-2 request for all bookings. The
			// filter change below is made while that request is still unanswered.
			a.lview.setSelection(9);
			AppTestSupport.idleMain();
			filter.setSelection(1);
			AppTestSupport.idleMain();
		}
		// The field name paymetMethodSelected is used as it stands. The value 1 follows picking
		// the second spinner entry, and the list must have been refilled after the change.
		waitFor("cash", () -> a.paymetMethodSelected == 1 && !a.list.isEmpty());
		assertTrue(asked("1&session_token={t}&payment_method_in=1"));
		int paid = -1;
		// Walking from the last row to the first leaves paid at the lowest index whose
		// paid_to_driver_at is set. If no cash booking was paid, paid stays -1 and the next row
		// lookup fails.
		for (int i = a.list.size() - 1; i >= 0; i--) {
			assertEquals("Efectivo", text(row(a.lview, i), R.id.historyFourth));
			if (!a.list.get(i).get("paid_to_driver_at").isEmpty())
				paid = i;
		}
		assertEquals("Efectivo", text(row(a.lview, paid), R.id.historyPaymetmethod));
		// The click must start ViewHistoryDetailActivity. Robolectric only records the intent, so
		// the test builds the detail activity from it by hand.
		a.lview.performItemClick(null, paid, 0);
		Intent in = shadowOf(a).getNextStartedActivity();
		ViewHistoryDetailActivity det = Robolectric.buildActivity(ViewHistoryDetailActivity.class, in).setup().get();
		HashMap<String, String> m = a.list.get(paid);
		assertEquals(m.get("address"), text(det, R.id.textDireccion));
		assertEquals(m.get("passenger_name"), text(det, R.id.textPassenger_name));
		assertEquals("Efectivo", text(det, R.id.textPayment_method));
		assertEquals("Efectivo", text(det, R.id.textPayment_to_driver_method));
		assertEquals(m.get("paid_to_driver_at").substring(0, 16).replace('T', ' '), text(det, R.id.textPaid_to_driver_at));

		filter.setSelection(2);
		waitFor("vouchers and cards", () -> a.paymetMethodSelected == 2 && a.list.size() == 10);
		assertTrue(asked("1&session_token={t}&payment_method_in=2,3"));
		// The loop has an empty body and stops at the first row with paid_to_driver_at set. If no
		// row has it, the loop runs past the list and throws.
		for (paid = 0; a.list.get(paid).get("paid_to_driver_at").isEmpty(); paid++) {
		}
		a.lview.performItemClick(null, paid, 0);
		det = Robolectric.buildActivity(ViewHistoryDetailActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		assertEquals("En cuenta", text(det, R.id.textPayment_to_driver_method));
		// Selecting row 9 again loads the next page of the filtered list. Page 2 must carry the
		// same payment_method_in, and every row, old and new, must show one of the two filtered
		// methods.
		a.lview.setSelection(9);
		waitFor("page 2", () -> a.list.size() > 10);
		assertTrue(asked("2&session_token={t}&payment_method_in=2,3"));
		for (int i = 0; i < a.list.size(); i++)
			assertTrue(text(row(a.lview, i), R.id.historyFourth).matches("Vale|Tarjeta"));
	}

	@Test
	public void profileLoadsRefusesBadPasswordsAndSavesAGoodOne() {
		MyEditorActivity a = Robolectric.buildActivity(MyEditorActivity.class).setup().get();
		DispatchServer.DriverState d = server.driver(token);
		// The form fills asynchronously, so the e-mail field matching the server's driver record
		// marks the load as done.
		waitFor("profile", () -> text(a, R.id.txtEmail).equals(d.email));
		assertEquals(d.name, text(a, R.id.txtName));
		assertEquals(d.mobilePhone, text(a, R.id.txtPhone));
		// The name is shown but cannot be edited, while the password fields stay editable.
		assertFalse(a.findViewById(R.id.txtName).isEnabled());
		EditText pass1 = (EditText) a.findViewById(R.id.txtPass1), pass2 = (EditText) a.findViewById(R.id.txtPass2);
		assertTrue(pass1.isEnabled());

		String[][] refused = {{"abc12", "abc12", "La contraseña debe tener al menos 6 caracteres"},
				{"secreto9", "secreto8", "Las contraseñas no coinciden"}};
		// Each pair is refused with its own toast: first a five-character password, then two
		// passwords that differ.
		for (String[] r : refused) {
			pass1.setText(r[0]);
			pass2.setText(r[1]);
			a.findViewById(R.id.btnSave).performClick();
			assertEquals(r[2], ShadowToast.getTextOfLatestToast());
		}
		// Neither refusal started a service.
		assertNull(shadowOf(a).peekNextStartedService());

		pass1.setText("secreto9");
		pass2.setText("secreto9");
		a.findViewById(R.id.btnSave).performClick();
		// Saving is asynchronous, and the success toast is the signal. By then the server holds
		// the new password, has logged PUT stx/profile, and the screen is finishing.
		waitFor("saved", () -> "Tus datos han sido modificados exitosamente".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("secreto9", server.driver(token).password);
		assertTrue(server.requests().contains("PUT stx/profile"));
		assertTrue(a.isFinishing());
	}
}
