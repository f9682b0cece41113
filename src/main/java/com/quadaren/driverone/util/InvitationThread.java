/*
 * Builds a Booking from an invitation JSON object on the UI thread of the given host, and blocks
 * its own worker thread until that is done. A caller that joins this thread can then read the
 * result through getBooking. MyLocation is used when it is non-null, otherwise GCMIntentService;
 * if both are null no booking is built and getBooking returns null.
 */
package com.quadaren.driverone.util;

import com.quadaren.driverone.GCMIntentService;
import com.quadaren.driverone.MyLocation;
import com.quadaren.driverone.model.Booking;

import org.json.JSONObject;

class InvitationThread extends Thread {
   	    private final MyLocation mylocation;
   	    private final GCMIntentService gcmintent;
		private final JSONObject invitation;
		/**
		 * Written on the UI thread and read through getBooking once run has returned.
		 */
		Booking thread_booking;
		InvitationThread (MyLocation mylocation_p, GCMIntentService gcmintent_p, JSONObject invitation_p) {
			mylocation = mylocation_p;
			gcmintent = gcmintent_p;
			invitation = invitation_p;
		}
	    public void run() {
	    	// Builds the booking on the UI thread and waits until it is done
	    	final Runnable tempRunnable = new Runnable() {
			    @Override
			    public void run() {
			    	thread_booking = new Booking(invitation,true);
			    	System.out.println("mylocation");
			    	// Inside the anonymous class this refers to tempRunnable itself, so this
			    	// notify wakes the worker waiting on the same monitor below.
			    	synchronized (this) {
						notify();
					}
			    }
			  };
	    	if (mylocation != null) {
				// The lock is taken before posting, so the UI thread's synchronized block cannot
				// reach notify until wait has released the monitor; this stops the notification
				// from firing before the worker is waiting.
				synchronized (tempRunnable) {
					mylocation.runOnUiThread(tempRunnable);
					try {
						tempRunnable.wait();
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
				}
			} else if (gcmintent != null) {
				synchronized (tempRunnable) {
					gcmintent.runOnUiThread(tempRunnable);
					try {
						tempRunnable.wait();
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
				}
			}
	  	    System.out.println("runnnn");
	    }
	    public Booking getBooking(){
	    	System.out.println(thread_booking);
	    	return thread_booking;
	    }
}
