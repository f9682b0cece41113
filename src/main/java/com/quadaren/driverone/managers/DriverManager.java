package com.quadaren.driverone.managers;

import android.app.Activity;

import com.quadaren.driverone.model.Driver;

import org.json.JSONObject;

public class DriverManager extends RemoteManager {
	
	static String RESOURCE_URL = "driver";
	
	public DriverManager(){
		super(RESOURCE_URL);
	}

    /**
     * The driver the server answers, or null when the request fails.
     */
    public Driver serializeObject(Activity context, String driver_id) {

        JSONObject json = super.show(context, driver_id);

        return json == null ? null : new Driver(json);
    }
}
