package com.quadaren.driverone.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * Hands SmartService's results to the screen set with setReceiver, on the handler's thread.
 * Results that arrive while no screen is set (null, e.g. while paused) are dropped.
 */
public class MyReceiver extends ResultReceiver {

	private Receiver mReceiver;

	public MyReceiver(Handler handler) {
		super(handler);
	}

	public interface Receiver {
		void onReceiveResult(int resultCode, Bundle resultData);
	}

	public void setReceiver(Receiver receiver) {
		mReceiver = receiver;
	}

	@Override
	protected void onReceiveResult(int resultCode, Bundle resultData) {
		if (mReceiver != null) {
			mReceiver.onReceiveResult(resultCode, resultData);
		}
	}
}
