/*
 * Adds an invitation booking to the on-demand list and broadcasts an on-demand invitation message
 * with its id. Both steps run on the UI thread of the MyLocation host, or of the GCMIntentService
 * host when the first is null. If both are null, nothing happens. handleInvitation starts it right
 * after asking MainActivity to start.
 */
package com.quadaren.driverone.util;

import android.content.Context;

import com.quadaren.driverone.GCMIntentService;
import com.quadaren.driverone.MyLocation;
import com.quadaren.driverone.model.Booking;

class NotifyBookingThread extends Thread {
    private final MyLocation mylocation;
    private final GCMIntentService gcmintent;
	private final Booking tempBooking;
	private final Context context;
	NotifyBookingThread(MyLocation mylocation_p, GCMIntentService gcmintent_p, final Booking booking_p,Context ctx) {
		mylocation = mylocation_p;
		gcmintent = gcmintent_p;
		tempBooking = booking_p;
		context=ctx;
		}
    public void run() {
    	if (mylocation != null) {
    		mylocation.runOnUiThread(new Runnable() {
    		    @Override
    		    public void run() {
    		    	BookingListOnDemmand.getInstance().add(tempBooking);
    		    	// The message is DRIVER_MESSAGE_TYPE_on_demand_invitation followed by ";" and
    		    	// the booking id.
    		    	Constants.displayMessage(context, Constants.DRIVER_MESSAGE_TYPE_on_demand_invitation + ";" + tempBooking.getId());
    		    }
    		  });
    	} else if (gcmintent != null) {
    		gcmintent.runOnUiThread(new Runnable() {
    		    @Override
    		    public void run() {
    		    	BookingListOnDemmand.getInstance().add(tempBooking);
    		    	Constants.displayMessage(context, Constants.DRIVER_MESSAGE_TYPE_on_demand_invitation + ";" + tempBooking.getId());
    		    }
    		  });
    	}
    }
}
