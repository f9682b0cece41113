package com.cysato.android;

import android.text.format.Time;

/**
 * A named value kept in the props table (the device id, the capture path).
 */
public class Property {
	public Long id = null;
	public String name;
	public String value;
	public Time created;
	public Time updated;
}
