package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Play services' LocationClient (old location API, not served): hands on to
 * the platform LocationManager's GPS provider; fixes are delivered on the main looper.
 */
public class LocationClient {

	private final Context context;
	private final GooglePlayServicesClient.ConnectionCallbacks callbacks;
	private final GooglePlayServicesClient.OnConnectionFailedListener failedListener;
	private final LocationManager lm;
	private final Map<LocationListener, android.location.LocationListener> adapters =
			new HashMap<LocationListener, android.location.LocationListener>();

	public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
			GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
		this.context = context;
		this.callbacks = callbacks;
		this.failedListener = failedListener;
		lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Reports the outcome on the main looper, as the connection is asynchronous.
	 */
	public void connect() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				int code = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
				if (code == ConnectionResult.SUCCESS) {
					callbacks.onConnected(null);
				} else {
					failedListener.onConnectionFailed(new ConnectionResult(code, null));
				}
			}
		});
	}

	public Location getLastLocation() {
		// No connected check: the library throws IllegalStateException before onConnected, while
		// this stub reads the GPS fix anyway.
		return lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
	}

	public void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
		removeLocationUpdates(listener);
		android.location.LocationListener adapter = new android.location.LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(location);
			}
		};
		Log.i("LocationClient", "GPS updates for " + request);
		// The library delivers to the calling thread's looper instead of always the main one.
		lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(), request.getSmallestDisplacement(),
				adapter, Looper.getMainLooper());
		adapters.put(listener, adapter);
	}

	/**
	 * Ends the connection: no fix is handed on after it.
	 */
	public void disconnect() {
		for (android.location.LocationListener adapter : adapters.values()) {
			lm.removeUpdates(adapter);
		}
		adapters.clear();
	}

	public void removeLocationUpdates(LocationListener listener) {
		android.location.LocationListener adapter = adapters.remove(listener);
		if (adapter != null) {
			lm.removeUpdates(adapter);
		}
	}
}
