/*
 * Keeps one static wake lock under a class-wide monitor. acquire replaces any lock already held,
 * and release drops it.
 */
package com.quadaren.driverone.util;

import android.content.Context;
import android.os.PowerManager;

/**
 * Turns the screen on and keeps it on while a server message is being shown. One lock at a time:
 * acquiring again replaces the lock held.
 */
public abstract class WakeLocker {

	private static PowerManager.WakeLock wakeLock;

	@SuppressWarnings("deprecation")
	public static synchronized void acquire(Context context) {
		// Released before replacing, so repeated acquires never leave an older lock held.
		if (wakeLock != null) {
			wakeLock.release();
		}
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// Bright screen, turned on at acquire, and left on briefly after release.
		wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
				| PowerManager.ON_AFTER_RELEASE, "driverone:WakeLocker");
		wakeLock.acquire();
	}

	public static synchronized void release() {
		if (wakeLock != null) {
			wakeLock.release();
		}
		// Cleared even when no lock was held, so a second release does nothing.
		wakeLock = null;
	}
}
