/*
 * Starts a booking's timer and adds it to the on-demand list, with no dialog or broadcast. It
 * works on the UI thread of the MyLocation host, or of the GCMIntentService host when the first is
 * null, and does nothing when both are null.
 */
package com.quadaren.driverone.util;

import com.quadaren.driverone.GCMIntentService;
import com.quadaren.driverone.MyLocation;
import com.quadaren.driverone.model.Booking;

class StartTimerBookingThread extends Thread {
	private final MyLocation mylocation;
	private final GCMIntentService gcmintent;
	private final Booking tempBooking;
	StartTimerBookingThread(MyLocation mylocation_p, GCMIntentService gcmintent_p, final Booking booking_p) {
		mylocation = mylocation_p;
		gcmintent = gcmintent_p;
		tempBooking = booking_p;
	}
	public void run() {
		if (mylocation != null) {
			mylocation.runOnUiThread(new Runnable(){
			    @Override
			    public void run() {
			    	// Unlike DialogBookingThread, the timer is started before the booking is added
			    	// to the list.
			    	tempBooking.startTimer();
					BookingListOnDemmand.getInstance().add(tempBooking);
			    }
			});
		} else if (gcmintent != null) {
			gcmintent.runOnUiThread(new Runnable() {

			    @Override
			    public void run() {
			    	tempBooking.startTimer();
					BookingListOnDemmand.getInstance().add(tempBooking);
			    }
			  });
		}
	}
}
