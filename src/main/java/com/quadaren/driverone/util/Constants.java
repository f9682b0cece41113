/*
 * Shared static keys, message type numbers and server base, plus two helpers that broadcast a
 * message string under one of two actions.
 */
package com.quadaren.driverone.util;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Keys, driver message types and the broadcasts that hand server messages to the screens.
 */
public final class Constants {

	public static final String MIXPANEL_TOKEN = "YOUR_MIXPANEL_TOKEN";
	public static final String BUGSENSE_APIKEY = "YOUR_BUGSENSE_APIKEY";

	/**
	 * Base of the dispatch API, ending in "/api/v2/". The "driverone.server" system property points
	 * it at another host (a test or the start sets it to the stand-in server).
	 */
	public static String SERVER = System.getProperty("driverone.server", "https://api.example/api/v2/");

	public static final int DRIVER_MESSAGE_TYPE_on_demand_invitation = 1;
	public static final int DRIVER_MESSAGE_TYPE_new_reserved_booking_available = 2;
	public static final int DRIVER_MESSAGE_TYPE_info_message = 3;
	public static final int DRIVER_MESSAGE_TYPE_new_chat_message = 4;
	public static final int DRIVER_MESSAGE_TYPE_booking_canceled = 5;
	public static final int DRIVER_MESSAGE_TYPE_current_booking = 6;
	public static final int DRIVER_MESSAGE_TYPE_banner_home_update = 77;

	public static final String DISPLAY_MESSAGE_ACTION = "com.quadaren.driverone.android.DISPLAY_MESSAGE";
	public static final String DISPLAY_MESSAGE_PICKUP_ACTION = "com.quadaren.driverone.android.DISPLAY_MESSAGE_PICKUP";
	public static final String EXTRA_MESSAGE = "Message";

	/**
	 * Holds "" until setVersion is called; nothing here sets it on its own.
	 */
	private static String version = "";

	public static void setVersion(String v) {
		version = v;
	}

	public static String getVersion() {
		return version;
	}

	/**
	 * The platform API level of the running device.
	 */
	public static int getOSVersion() {
		return Build.VERSION.SDK_INT;
	}

	/**
	 * Heard by the home and pending screens; the message is "type;fields".
	 */
	public static void displayMessage(Context context, String message) {
		// An implicit broadcast: every receiver registered for DISPLAY_MESSAGE_ACTION gets it,
		// with the text under EXTRA_MESSAGE.
		Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
		intent.putExtra(EXTRA_MESSAGE, message);
		context.sendBroadcast(intent);
	}

	/**
	 * Heard by the trip screen (RunnerActivity).
	 */
	public static void displayMessagePickup(Context context, String message) {
		// Same extra key, different action, so only receivers registered for the pickup action
		// hear it.
		Intent intent = new Intent(DISPLAY_MESSAGE_PICKUP_ACTION);
		intent.putExtra(EXTRA_MESSAGE, message);
		context.sendBroadcast(intent);
	}
}
