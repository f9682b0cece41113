package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Arrays;

/**
 * Stand-in for the Google Cloud Messaging client library, which is not served: the base of the
 * app's push service. It hands the push service's REGISTRATION and RECEIVE intents to the
 * subclass's callbacks.
 */
public abstract class GCMBaseIntentService extends IntentService {

	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";

	private static final String TAG = "GCMBaseIntentService";

	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService-" + Arrays.toString(senderIds));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		String action = intent.getAction();
		if (ACTION_REGISTRATION.equals(action)) {
			String id = intent.getStringExtra(EXTRA_REGISTRATION_ID);
			String unregistered = intent.getStringExtra("unregistered");
			String error = intent.getStringExtra("error");
			if (id != null) {
				onRegistered(context, id);
			} else if (unregistered != null) {
				// The kept id is not cleared here; the library clears its stored registration id
				// on unregistration.
				onUnregistered(context, unregistered);
			} else if (error != null) {
				// This push service has no retry of its own: a recoverable error the app lets
				// through (true) is reported to onError like any other.
				if (!"SERVICE_NOT_AVAILABLE".equals(error) || onRecoverableError(context, error)) {
					onError(context, error);
				}
			}
		} else if (ACTION_RECEIVE.equals(action)) {
			if ("deleted_messages".equals(intent.getStringExtra("message_type"))) {
				int total = 0;
				try {
					total = Integer.parseInt(intent.getStringExtra("total_deleted"));
				} catch (NumberFormatException e) {
					Log.w(TAG, "no count of deleted messages");
				}
				onDeletedMessages(context, total);
			} else {
				onMessage(context, intent);
			}
		}
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected void onDeletedMessages(Context context, int total) {
		Log.i(TAG, total + " messages deleted on the server");
	}

	/**
	 * @return true to let the error through to onError, false when the app has dealt with it
	 */
	protected boolean onRecoverableError(Context context, String errorId) {
		return true;
	}
}
