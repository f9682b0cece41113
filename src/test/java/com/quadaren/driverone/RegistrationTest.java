/*
 * Signs a driver up through FirstActivity, RegisterActivity, PhotoActivity and DocumentActivity
 * against a DispatchServer created for each test, and checks RegisterActivity's field rules one at
 * a time. next takes started activities in order and drops intents without a component. takePhoto
 * plays the camera by writing a JPEG where the capture intent asks. submit fills the form and
 * returns the toast shown. takePhoto registers MediaProvider under the media authority before the
 * capture intent is started.
 */
package com.quadaren.driverone;

import static com.quadaren.driverone.AppTestSupport.app;
import static com.quadaren.driverone.AppTestSupport.idleMain;
import static com.quadaren.driverone.AppTestSupport.pf;
import static com.quadaren.driverone.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.Spinner;

import com.quadaren.driverone.model.City;
import com.quadaren.driverone.util.CityList;
import com.quadaren.driverone.util.Constants;

import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.DispatchServer;

/** J3 sign-up from the start, and RegisterActivity's rules. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

	/**
	 * Created per test. Its apiBase becomes Constants.SERVER, so the app's requests reach it.
	 */
	DispatchServer server;

	@Before
	public void start() throws Exception {
		server = new DispatchServer(0);
		server.start();
		Constants.SERVER = server.apiBase();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// CityList is a singleton, so it is cleared to keep cities from another test out of the
		// spinner.
		CityList.getInstance().clear();
	}

	@After
	public void stop() {
		server.stop();
	}

	/** The next of the app's activities started (of the class expected unless null; outside ones, like the camera, are passed over), waiting for it. */
	static Intent next(Class<?> expected) {
		Intent[] in = new Intent[1];
		// The one-element array lets the lambda keep the intent it polled. Each poll consumes an
		// entry, so intents without a component are read and dropped until one names an activity.
		waitFor("next screen", () -> (in[0] = shadowOf(app()).getNextStartedActivity()) != null && in[0].getComponent() != null);
		if (expected != null)
			assertEquals(expected.getName(), in[0].getComponent().getClassName());
		return in[0];
	}

	/**
	 * The system's media provider, which startActivity asks to scan a camera intent's file:// output
	 * (target below 30): it answers a content uri whose path is the file's.
	 */
	public static class MediaProvider extends ContentProvider {
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, new Uri.Builder().scheme("content").authority(MediaStore.AUTHORITY).path(arg).build());
			return out;
		}
		/**
		 * The rest of the provider does nothing: no rows, no type, nothing stored.
		 */
		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	/** Taps the camera button and plays the camera: a JPEG where EXTRA_OUTPUT points, RESULT_OK. */
	static void takePhoto(Activity a, int cameraButton) throws Exception {
		// The provider must be in place before the tap, because the click starts the capture
		// intent.
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		a.findViewById(cameraButton).performClick();
		ShadowActivity.IntentForResult cam = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.intent.getAction());
		// out must be a uri with a file path. A 16 by 16 JPEG written there is what the screen
		// later finds as the photo.
		Uri out = cam.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try (FileOutputStream file = new FileOutputStream(out.getPath())) {
			Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, file);
		}
		// Delivers RESULT_OK for the same intent with an empty data intent, since the image is
		// already at EXTRA_OUTPUT.
		shadowOf(a).receiveResult(cam.intent, Activity.RESULT_OK, new Intent());
	}

	/** Fills the form (pax, plates, identification, password twice, name, e-mail) and taps register: the toast, or null once PhotoActivity opens. */
	static String submit(RegisterActivity act, String... values) {
		int[] ids = {R.id.txtPax, R.id.txtPlaca, R.id.txtCedula, R.id.txtPass1, R.id.txtPass2, R.id.txtName, R.id.txtEmail, R.id.txtPhone};
		// Values go to the ids in order. The phone, and any field past the values given, gets
		// 3001234567.
		for (int i = 0; i < ids.length; i++)
			((EditText) act.findViewById(ids[i])).setText(i < values.length ? values[i] : "3001234567");
		// The reset makes a submit that shows no toast return null rather than an earlier toast.
		ShadowToast.reset();
		act.findViewById(R.id.btnRegister).performClick();
		idleMain();
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void signUpFromTheStartEndsOnTheFirstDocument() throws Exception {
		Robolectric.buildActivity(FirstActivity.class).setup();
		RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class, next(RegisterActivity.class)).setup().get();
		Spinner cities = reg.findViewById(R.id.spinner);
		// The three cities come from the server, and the first one is selected.
		assertEquals(3, cities.getAdapter().getCount());
		assertEquals("Colombia - Bogota", cities.getSelectedItem());
		// An empty capacity is refused before any other field is checked.
		assertEquals("Por favor escribe capacidad del vehículo", submit(reg, "", "ABC123", "123", "secreto", "secreto", "Ana", "ana@correo.co"));
		// ABC-123 is accepted, and the DocumentActivity extras later show it sent as ABC123.
		assertNull(submit(reg, "4", "ABC-123", "1020", "secreto", "secreto", "Ana Ruiz", "ana@correo.co"));
		Intent form = next(PhotoActivity.class);
		// There are two rounds on the same form intent. The first signs up; the second repeats the
		// same e-mail.
		for (int attempt = 0; attempt < 2; attempt++) {
			PhotoActivity photo = Robolectric.buildActivity(PhotoActivity.class, form).setup().get();
			ShadowToast.reset();
			photo.findViewById(R.id.btnPhotoRegister).performClick();
			// In each round, registering without a photo is refused first.
			assertEquals(photo.getString(R.string.photo_missing), ShadowToast.getTextOfLatestToast());
			takePhoto(photo, R.id.btnPhotoCamera);
			photo.findViewById(R.id.btnPhotoRegister).performClick();
			if (attempt == 1) { // the same e-mail again: the server refuses it
				waitFor("fail toast", () -> photo.getString(R.string.photo_fail).equals(ShadowToast.getTextOfLatestToast()));
				// Draining every started intent shows that no activity of the app opened after the
				// refusal.
				for (Intent any; (any = shadowOf(app()).getNextStartedActivity()) != null; )
					assertNull(any.getComponent()); // the camera only
				continue;
			}
			Intent doc = next(DocumentActivity.class);
			assertEquals("license", doc.getStringExtra("param"));
			assertEquals("Licencia de conducción", doc.getStringExtra("docName"));
			assertEquals("Ana Ruiz", doc.getStringExtra("name"));
			assertEquals("ABC123", doc.getStringExtra("plates"));
			// The token saved in preferences must belong to a driver whose record holds the
			// e-mail, the identification and a photo.
			DispatchServer.DriverState d = server.driver(pf().getString("token", "none"));
			assertEquals("ana@correo.co", d.email);
			assertEquals("1020", d.identification);
			assertNotNull(d.photo);
		}
	}

	@Test
	public void registerChecksEachFieldInOrder() {
		// Cities are given directly here. The identification toast below names the selected city's
		// label, Cédula.
		CityList.getInstance().add(new City("Colombia - Bogota", "0", new ArrayList<>(), "Cédula"));
		CityList.getInstance().add(new City("Mexico - Ciudad de Mexico", "1", new ArrayList<>(), "Clave de elector"));
		RegisterActivity act = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		idleMain();
		// Plates made only of dashes and spaces are refused.
		assertEquals("Por favor escribe la placa sin guiones ni espacios", submit(act, "4", " - -", "123", "secreto", "secreto", "Ana", "a@b.co"));
		// Dots in the identification are refused.
		assertEquals("Por favor escribe tu Cédula sin espacios, comas o puntos", submit(act, "4", "ABC123", "12.345", "secreto", "secreto", "Ana", "a@b.co"));
		assertEquals("La contraseña debe ser de al menos seis caracteres", submit(act, "4", "ABC123", "123", "12345", "12345", "Ana", "a@b.co"));
		assertEquals("Las contraseñas no coinciden.", submit(act, "4", "ABC123", "123", "secreto", "secreta", "Ana", "a@b.co"));
		// A blank e-mail gets the generic missing-information message, checked after the password
		// rules.
		assertEquals("Por favor ingresa toda la información solicitada", submit(act, "4", "ABC123", "123", "secreto", "secreto", "Ana", " "));
		// dashes and spaces leave the plates; only the Mexico City entry sends a taxi type
		assertNull(submit(act, "4", "AB-C1 23", "-123", "secreto", "secreto", "Ana", "a@b.co"));
		// The first accepted form carries ABC123, city 0 and no type extra.
		Intent in = next(PhotoActivity.class);
		assertEquals("ABC123 0 false", in.getStringExtra("plates") + " " + in.getStringExtra("city") + " " + in.hasExtra("type"));
		((Spinner) act.findViewById(R.id.spinner)).setSelection(1);
		idleMain();
		assertNull(submit(act, "4", "ABC123", "123", "secreto", "secreto", "Ana", "a@b.co"));
		in = next(PhotoActivity.class);
		// After the second city is selected, the form sends city 1 and type 0. Reading type with a
		// default of -1 means a missing extra would show up in the check.
		assertEquals("1 0", in.getStringExtra("city") + " " + in.getIntExtra("type", -1));
		CityList.getInstance().clear();
		act = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		// With no cities nothing is selected in the spinner, and the city check answers. An empty
		// identification still gets the city message, so the city is checked before the
		// identification.
		assertEquals("Por favor seleccione una ciudad", submit(act, "4", "ABC123", "123", "secreto", "secreto", "Ana", "a@b.co"));
		assertEquals("Por favor seleccione una ciudad", submit(act, "4", "ABC123", "", "secreto", "secreto", "Ana", "a@b.co"));
	}
}
