package com.google.android.gms.common;

import android.content.Context;
import android.location.LocationManager;

/**
 * Stand-in for Google Play services' GooglePlayServicesUtil (old location API, not served). The
 * stand-in location client works on the platform's GPS provider, so that is what must be there.
 */
public final class GooglePlayServicesUtil {

	private GooglePlayServicesUtil() {
	}

	/**
	 * @return ConnectionResult.SUCCESS when the device has a GPS location provider, else
	 *         SERVICE_MISSING
	 */
	public static int isGooglePlayServicesAvailable(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// Gives only SUCCESS or SERVICE_MISSING; the library also reports outdated, disabled
		// services.
		return lm != null && lm.getAllProviders().contains(LocationManager.GPS_PROVIDER)
				? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_MISSING;
	}
}
