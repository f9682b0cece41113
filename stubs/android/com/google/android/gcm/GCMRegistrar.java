package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.UUID;

/**
 * Stand-in for the Google Cloud Messaging client library's registrar, which is not served, and
 * for the push service behind it: register makes up a registration id, keeps it, and delivers it
 * to the app's GCMIntentService as the push service would.
 */
public final class GCMRegistrar {

	private static final String PREFS = "gcm.stand-in";
	private static final String KEY_ID = "registration_id";

	private GCMRegistrar() {
	}

	/**
	 * @return the id kept by the last register, or "" when there is none
	 */
	public static String getRegistrationId(Context context) {
		// The id survives app updates here; the library's getRegistrationId returns "" once the
		// app version changes.
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_ID, "");
	}

	public static void register(Context context, String... senderIds) {
		String id = "stand-in-" + UUID.randomUUID();
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_ID, id).commit();
		Log.i("GCMRegistrar", "registered " + id + " for " + senderIds.length + " sender(s)");
		Intent intent = new Intent(GCMBaseIntentService.ACTION_REGISTRATION);
		intent.setClassName(context.getPackageName(), context.getPackageName() + ".GCMIntentService");
		intent.putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, id);
		context.startService(intent);
	}
}
