/*
 * Covers the document uploads that follow a check-in with status 5, and the pending screen. The
 * first test follows each DocumentActivity the app starts: sending without a photo only toasts,
 * then a photo is taken and uploaded, and the first screen is recreated during its upload. The
 * loop ends at the first start that isn't a DocumentActivity, and that intent is used to check in
 * again, which now routes to pending. The second test shows an info message on the pending screen,
 * waits for its timer thread to end, dismisses the dialog and logs out; logging out must end the
 * server session and clear the stored token.
 */
package com.quadaren.driverone;

import static com.quadaren.driverone.AppTestSupport.app;
import static com.quadaren.driverone.AppTestSupport.idleMain;
import static com.quadaren.driverone.AppTestSupport.pf;
import static com.quadaren.driverone.AppTestSupport.waitFor;
import static com.quadaren.driverone.CheckinTest.checkin;
import static com.quadaren.driverone.RegistrationTest.next;
import static com.quadaren.driverone.RegistrationTest.takePhoto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import com.quadaren.driverone.util.Constants;
import com.quadaren.driverone.util.MessageList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** J4 the document screens after check-in, J5 the pending screen. */
@RunWith(RobolectricTestRunner.class)
public class DocumentsPendingTest extends DriverTestBase {

	@Before
	public void start() {
		// Photos need external storage reported as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@Test
	public void documentsUploadOneByOneThenTheCheckinShowsPending() throws Exception {
		server.setDriverStatus(token, 5);
		checkin();
		Intent in = next(DocumentActivity.class);
		List<String> params = new ArrayList<>();
		// next(null) returns whatever was started next, so the loop continues while the app chains
		// document screens.
		while (in.getComponent().getClassName().equals(DocumentActivity.class.getName())) {
			params.add(in.getStringExtra("param"));
			ActivityController<DocumentActivity> screen = Robolectric.buildActivity(DocumentActivity.class, in).setup();
			DocumentActivity doc = screen.get();
			assertEquals(in.getStringExtra("docName"), ((TextView) doc.findViewById(R.id.textViewTitleDoc)).getText().toString());
			doc.findViewById(R.id.button_reg).performClick();
			// Sending before a photo is taken only toasts a request that names the document.
			assertEquals("Por favor toma la foto de tu " + in.getStringExtra("docName"), ShadowToast.getTextOfLatestToast());
			takePhoto(doc, R.id.butCamera);
			doc.findViewById(R.id.button_reg).performClick();
			// Only the first document's screen is recreated, which checks that its upload survives
			// the recreation.
			if (params.size() == 1)
				screen.recreate(); // e.g. turned while the upload runs
			in = next(null);
		}
		// The three documents come in this order, and the server stored them in the same order.
		assertEquals(List.of("license", "property_card", "soat"), params);
		assertEquals(params, new ArrayList<>(server.driver(token).documents.keySet()));
		// The intent after the last document starts FirstActivity, which checks in again.
		Robolectric.buildActivity(FirstActivity.class, in).setup();
		assertTrue(next(PendingActivity.class).getStringExtra("display").startsWith("<p>Recibimos tus documentos"));
	}

	@Test
	public void pendingShowsInfoMessagesAndLogsOut() {
		server.setDriverStatus(token, 3);
		// the screen binds the location service, as the system would hand it over
		MyLocation location = Robolectric.buildService(MyLocation.class).create().get();
		// Binding to MyLocation then hands back this instance's binder.
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), MyLocation.class), location.onBind(new Intent()));
		checkin();
		PendingActivity pending = Robolectric.buildActivity(PendingActivity.class, next(PendingActivity.class)).setup().get();
		// The version line joins the app version with the driver's consecutive number.
		assertEquals("1.0 QuadaRen#" + server.driver(token).consecutive, ((TextView) pending.findViewById(R.id.versionPending)).getText().toString());
		pf().edit().putString("alert_body_url", "https://example.org/curso").commit();
		// Threads that existed before the message, so only threads the message starts are watched
		// below.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		// The fields are separated by semicolons: type 3 first, then the title that MessageList
		// keeps, the body and the link fields.
		Constants.displayMessage(pending, "3;Documentos al día;<p>Gracias</p>;url;https://example.org/curso");
		idleMain();
		// the message's timer thread (waiting on a DelayedWorkQueue) ends once the wake lock is released
		waitFor("timer thread ended", () -> Thread.getAllStackTraces().entrySet().stream()
				.noneMatch(t -> !before.contains(t.getKey()) && Arrays.toString(t.getValue()).contains("DelayedWorkQueue")));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// The message is also kept in MessageList, with its title.
		assertEquals("Documentos al día", MessageList.getInstance().get(0).getTitle());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleMain();
		assertFalse(dialog.isShowing());
		// Logging out goes back to FirstActivity, ends the session on the server and removes the
		// stored token.
		pending.findViewById(R.id.btnLogout).performClick();
		next(FirstActivity.class);
		assertTrue(pending.isFinishing());
		assertFalse(server.hasSession(token));
		assertNull(pf().getString("token", null));
	}
}
