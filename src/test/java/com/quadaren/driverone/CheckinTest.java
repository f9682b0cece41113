/*
 * Checks the check-in that FirstActivity runs with the token stored by DriverTestBase. It covers
 * the route chosen from the server's driver status, the settings saved from the reply, an error
 * reply that toasts and stays on the screen, and the optional and mandatory update prompts.
 * checkin builds a new FirstActivity on every call, and RegistrationTest.next then takes the next
 * started activity, so each check-in's routing is seen in turn. Statuses 2 to 4 lead to
 * PendingActivity with a display text, 5 leads to DocumentActivity for the licence, and the
 * approved driver goes to MainActivity.
 */
package com.quadaren.driverone;

import static com.quadaren.driverone.AppTestSupport.app;
import static com.quadaren.driverone.AppTestSupport.idleMain;
import static com.quadaren.driverone.AppTestSupport.pf;
import static com.quadaren.driverone.AppTestSupport.waitFor;
import static com.quadaren.driverone.RegistrationTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.google.android.gcm.GCMRegistrar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.DispatchServer;

/** J2: FirstActivity with a stored session token checks in and routes the driver. */
@RunWith(RobolectricTestRunner.class)
public class CheckinTest extends DriverTestBase {

	static FirstActivity checkin() {
		return Robolectric.buildActivity(FirstActivity.class).setup().get();
	}

	@Test
	public void routesByDriverStatus() {
		FirstActivity first = checkin();
		next(MainActivity.class);
		assertTrue(first.isFinishing());
		DispatchServer.DriverState d = server.driver(token);
		// The check-in must send the device's push registration id and the app version to the
		// server.
		assertEquals(GCMRegistrar.getRegistrationId(app()), d.pushToken);
		assertEquals("1.0", d.appVersion);
		// The server's consecutive number is stored as the id string.
		assertEquals(String.valueOf(d.consecutive), pf().getString("id", null));
		assertEquals(d.plates, pf().getString("plates", null));
		assertEquals(15, pf().getInt("tp", 0));
		assertEquals("2", pf().getString("cysato_appid", null));
		assertTrue(pf().getString("home_banner_html_view", "").contains("Conduce seguro"));
		String[] messages = {"<p>Tu cuenta está suspendida", "<p>Recibimos tus documentos", "<p>Estamos revisando"};
		// Statuses 2, 3 and 4 map to messages[status - 2], e.g. status 3 expects the text
		// beginning with documents received.
		for (int status = 2; status <= 4; status++) {
			server.setDriverStatus(token, status);
			checkin();
			assertTrue(next(PendingActivity.class).getStringExtra("display").startsWith(messages[status - 2]));
		}
		server.setDriverStatus(token, 5);
		checkin();
		Intent doc = next(DocumentActivity.class);
		// One joined string compares all five extras at once, and param names the first document
		// to upload.
		assertEquals("license Licencia de conducción " + d.name + " " + d.mobilePhone + " " + d.plates, doc.getStringExtra("param") + " "
				+ doc.getStringExtra("docName") + " " + doc.getStringExtra("name") + " " + doc.getStringExtra("phone") + " " + doc.getStringExtra("plates"));
	}

	@Test
	public void anErrorReplyToastsAndStays() {
		// The server doesn't know this token, so it answers with an error whose text is toasted.
		pf().edit().putString("token", "sesion-vencida").commit();
		FirstActivity first = checkin();
		waitFor("toast", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Tu sesión no es válida, por favor ingresa de nuevo", ShadowToast.getTextOfLatestToast());
		// No started activity and a screen that isn't finishing show the driver stays on check-in.
		assertNull(shadowOf(app()).getNextStartedActivity());
		assertFalse(first.isFinishing());
	}

	static AlertDialog updateDialog(String message) {
		// The dialog appears only after the reply is handled, so the test waits until the latest
		// dialog is showing.
		waitFor("dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(message, shadowOf(dialog).getMessage());
		return dialog;
	}

	/** Checks in and answers "No" to the optional update. */
	static void declineUpdate() {
		checkin();
		// Declining an optional update lets the routing continue as if there were no update.
		updateDialog("Hay actualizaciones disponibles, ¿Deseas Actualizar?").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idleMain();
	}

	@Test
	public void updateAsksAndADeclinedMandatoryUpdateStops() {
		// With these versions the reply offers an optional update, and the positive answer opens
		// the store page for the app's package.
		server.setAppVersions("1.1", "1.0");
		checkin();
		AlertDialog ask = updateDialog("Hay actualizaciones disponibles, ¿Deseas Actualizar?");
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleMain();
		assertEquals("market://details?id=com.quadaren.driverone.android", shadowOf(app()).getNextStartedActivity().getDataString());
		declineUpdate();
		assertEquals(server.driver(token).plates, next(MainActivity.class).getStringExtra("plates"));
		server.setDriverStatus(token, 4);
		declineUpdate();
		next(PendingActivity.class);
		// The pending status is also saved as pending in preferences.
		assertEquals(4, pf().getInt("pending", 0));
		server.setDriverStatus(token, 5);
		declineUpdate();
		Intent doc = next(DocumentActivity.class);
		assertEquals("license Licencia de conducción", doc.getStringExtra("param") + " " + doc.getStringExtra("docName"));

		server.setAppVersions("2.0", "2.0");
		FirstActivity first = checkin();
		AlertDialog must = updateDialog("Es necesario actualizar la aplicación, ¿Proceder?");
		// The mandatory flag is stored before the answer; declining it finishes the check-in and
		// starts nothing.
		assertTrue(pf().getBoolean("mandatory", false));
		must.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idleMain();
		assertTrue(first.isFinishing());
		assertNull(shadowOf(app()).getNextStartedActivity());
	}
}
