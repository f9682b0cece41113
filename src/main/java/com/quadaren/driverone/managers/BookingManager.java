/*
 * Fetches one booking by id from the server's stx/bookings resource and turns the JSON reply into
 * a Booking.
 */
package com.quadaren.driverone.managers;

import android.app.Activity;

import com.quadaren.driverone.model.Booking;

import org.json.JSONObject;

public class BookingManager extends RemoteManager {
	
	static String RESOURCE_URL = "bookings";
	
	public BookingManager(){
		super(RESOURCE_URL);
	}

    public Booking serializeObject(Activity context, String booking_id) {

        JSONObject json = super.show(context, booking_id);

        Booking booking = null;

        // A null reply makes the Booking constructor throw, which is caught here, so any failed
        // request returns null.
        try {
            booking =  new Booking(json);

        } catch (Exception e){
            e.printStackTrace();
        }

        return booking;
    }
}
