/*
 * A ResultReceiver that forwards each result to the current Receiver, or holds the latest one
 * until a Receiver is set.
 */
package com.quadaren.driverone.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * Hands SmartService's results to the screen set with setReceiver, on the handler's thread.
 * The last result that arrives while no screen is set (null, e.g. while paused) is kept and handed
 * to the next screen set.
 */
public class MyReceiver extends ResultReceiver {

	private Receiver mReceiver;
	private Bundle heldData;
	/**
	 * Only one result is held: a second one arriving with no receiver overwrites the first.
	 */
	private int heldCode;

	public MyReceiver(Handler handler) {
		super(handler);
	}

	public interface Receiver {
		void onReceiveResult(int resultCode, Bundle resultData);
	}

	public void setReceiver(Receiver receiver) {
		mReceiver = receiver;
		if (mReceiver != null && heldData != null) {
			Bundle data = heldData;
			// Cleared before delivery, so a callback that calls setReceiver again does not get the
			// same result twice.
			heldData = null;
			mReceiver.onReceiveResult(heldCode, data);
		}
	}

	@Override
	protected void onReceiveResult(int resultCode, Bundle resultData) {
		if (mReceiver != null) {
			mReceiver.onReceiveResult(resultCode, resultData);
		} else {
			heldCode = resultCode;
			// Null data becomes Bundle.EMPTY, because heldData != null is what marks a result as
			// waiting.
			heldData = resultData != null ? resultData : Bundle.EMPTY;
		}
	}
}
