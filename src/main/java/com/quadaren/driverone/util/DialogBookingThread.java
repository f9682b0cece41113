/*
 * Hands a newly received booking to the UI thread of one host, preferring the MyLocation host and
 * using the GCMIntentService host only when the first is null. On that thread the booking joins
 * the shared on-demand list. When GCMIntentService reports status 1 it then gets an overlay
 * through LocationUtils.showTimerDialog; otherwise only its timer is started. If both hosts are
 * null, run does nothing.
 */
package com.quadaren.driverone.util;

import com.quadaren.driverone.GCMIntentService;
import com.quadaren.driverone.MyLocation;
import com.quadaren.driverone.model.Booking;

class DialogBookingThread extends Thread {
   	private final MyLocation mylocation;
	private final GCMIntentService gcmintent;
	private final Booking tempBooking;
	DialogBookingThread(MyLocation mylocation_p, GCMIntentService gcmintent_p,
			final Booking booking_p) {
		mylocation = mylocation_p;
		gcmintent = gcmintent_p;
		tempBooking = booking_p;
	}
    /**
     * The list change and the overlay work are posted with runOnUiThread, so they run on the
     * host's UI thread rather than on this worker thread.
     */
    public void run() {
    	if (mylocation != null) {
    		mylocation.runOnUiThread(new Runnable() {
    		    @Override
    		    public void run() {
    		    	BookingListOnDemmand.getInstance().add(tempBooking);
    	    		// The status is read when the posted runnable executes, not when this thread
    	    		// was started.
    	    		if (GCMIntentService.getStatus() == 1) {
    	    			LocationUtils.showTimerDialog(mylocation,tempBooking,true);
    	    		} else {
    	    			tempBooking.startTimer();
    	    		}
    		    }
    		  });
    	} else if (gcmintent != null) {
    		gcmintent.runOnUiThread(new Runnable() {
    		    @Override
    		    public void run() {
    		    	BookingListOnDemmand.getInstance().add(tempBooking);
    	    		if (GCMIntentService.getStatus() == 1) {
    	    			LocationUtils.showTimerDialog(gcmintent,tempBooking,true);
    	    		} else {
    	    			tempBooking.startTimer();
    	    		}
    		    }
    		  });
    	}
    }
}
