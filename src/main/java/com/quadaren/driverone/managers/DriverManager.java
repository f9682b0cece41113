package com.quadaren.driverone.managers;

import android.app.Activity;

import com.quadaren.driverone.model.Driver;

public class DriverManager extends RemoteManager {
	
	static String RESOURCE_URL = "driver";
	
	public DriverManager(){
		super(RESOURCE_URL);
	}

    /**
     * Always returns null, whatever the request returns.
     */
    public Driver serializeObject(Activity context, String driver_id) {

        super.show(context, driver_id);

        return null;
    }
}
