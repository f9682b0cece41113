package com.google.android.gms.location;

/**
 * Stand-in for Google Play services' LocationRequest (old location API, not served): how often,
 * how far apart and how precise the fixes a LocationClient asks for are.
 */
public final class LocationRequest {

	public static final int PRIORITY_HIGH_ACCURACY = 100;
	private static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

	private long interval = 3600000;
	private long fastestInterval = 600000;
	private float smallestDisplacement;
	private int priority = PRIORITY_BALANCED_POWER_ACCURACY;

	private LocationRequest() {
	}

	public static LocationRequest create() {
		return new LocationRequest();
	}

	/**
	 * No range checks here; the library's setters throw IllegalArgumentException on a negative
	 * interval or displacement or an unknown priority.
	 */
	public LocationRequest setInterval(long millis) {
		interval = millis;
		return this;
	}

	/**
	 * The platform provider takes a single minimum time, the interval; this one, like the
	 * priority (the stand-in client always uses GPS), only shows in the request's description.
	 */
	public LocationRequest setFastestInterval(long millis) {
		fastestInterval = millis;
		return this;
	}

	public LocationRequest setSmallestDisplacement(float meters) {
		smallestDisplacement = meters;
		return this;
	}

	public LocationRequest setPriority(int priority) {
		this.priority = priority;
		return this;
	}

	public long getInterval() {
		return interval;
	}

	public float getSmallestDisplacement() {
		return smallestDisplacement;
	}

	@Override
	public String toString() {
		return "LocationRequest[priority " + priority + ", interval " + interval + " ms, fastest "
				+ fastestInterval + " ms, displacement " + smallestDisplacement + " m]";
	}
}
