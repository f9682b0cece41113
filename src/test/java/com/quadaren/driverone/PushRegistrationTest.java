/*
 * Checks the broadcasts GCMIntentService sends when push registration ends. A saved registration
 * form and photo path make onRegistered sign the driver up and answer END_REGISTER success, with
 * the session in json. With the login flag set, it answers END_LOGIN instead and removes the flag.
 * onError maps each error id to its own answer.
 */
package com.quadaren.driverone;

import static com.quadaren.driverone.AppTestSupport.app;
import static com.quadaren.driverone.AppTestSupport.pf;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J10: what GCMIntentService broadcasts when the push registration ends. */
@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest extends DriverTestBase {

	@Test
	public void pushRegistrationOutcomesAreBroadcast() throws Exception {
		// Only the path of this empty temp file is stored in preferences, under photo_path.
		File photo = File.createTempFile("photo", ".jpg");
		pf().edit().putString("registration", new JSONObject().put("name", "Luis").put("email", "luis@correo.co")
				.put("pass", "secreto").put("cedula", "777").put("city", "0").toString())
				.putString("photo_path", photo.getPath()).commit();
		GCMIntentService service = Robolectric.buildService(GCMIntentService.class).create().get();
		service.onRegistered(app(), "reg-1");
		Intent answer = lastBroadcast();
		assertEquals("com.quadaren.driverone.END_REGISTER success", answer.getAction() + " " + answer.getStringExtra("answer"));
		// The session token in the broadcast json identifies the new driver, whose push token must
		// be the registration id.
		String token = new JSONObject(answer.getStringExtra("json")).getString("session_token");
		assertEquals("reg-1", server.driver(token).pushToken);
		pf().edit().putBoolean("login", true).commit();
		service.onRegistered(app(), "reg-2");
		assertEquals("com.quadaren.driverone.END_LOGIN success", lastBroadcast().getAction() + " " + lastBroadcast().getStringExtra("answer"));
		assertEquals(false, pf().contains("login"));
		// Each error id must map to its own END_REGISTER answer.
		String[][] errors = {{"SERVICE_NOT_AVAILABLE", "fail"}, {"ACCOUNT_MISSING", "account"}, {"INVALID_PARAMETERS", "support"}};
		for (String[] error : errors) {
			service.onError(app(), error[0]);
			assertEquals("com.quadaren.driverone.END_REGISTER " + error[1], lastBroadcast().getAction() + " " + lastBroadcast().getStringExtra("answer"));
		}
	}

	/**
	 * Broadcasts pile up over the test, so the latest one is the last in the list. An empty list
	 * throws here.
	 */
	static Intent lastBroadcast() {
		List<Intent> sent = shadowOf(app()).getBroadcastIntents();
		return sent.get(sent.size() - 1);
	}
}
