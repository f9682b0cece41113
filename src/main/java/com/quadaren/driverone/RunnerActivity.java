package com.quadaren.driverone;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.quadaren.driverone.model.Booking;
import com.quadaren.driverone.util.BookingListCurrent;
import com.quadaren.driverone.util.Constants;

/**
 * The trip: shows the current booking and opens the chat and the problem report. A cancellation
 * from the server ("5;id") or a cancellation reported in DifficultiesActivity ends it.
 */
public class RunnerActivity extends Activity {

	private static final String TAG = "RunnerActivity";
	SharedPreferences pf;
	Booking booking;

	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String message = intent.getExtras().getString(Constants.EXTRA_MESSAGE);
			Log.i(TAG, "sh message=" + message);
			String[] pars = message.split(";");
			int type = Integer.parseInt(pars[0]);
			if (type == Constants.DRIVER_MESSAGE_TYPE_booking_canceled && pars[1].equals(booking.getId())) {
				Toast.makeText(getApplicationContext(), R.string.runner_canceled, Toast.LENGTH_LONG).show();
				MainActivity.speakMessage(RunnerActivity.this, getString(R.string.runner_canceled), 1);
				endTrip();
			} else if (type == Constants.DRIVER_MESSAGE_TYPE_info_message) {
				((TextView) findViewById(R.id.textInfo)).setText(pars[1]);
				MainActivity.speakMessage(RunnerActivity.this, pars[1], 1);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_runner);
		pf = getSharedPreferences("stx.driver", MODE_PRIVATE);
		// Opened from a notification after the trip ended there is nothing to show.
		if (BookingListCurrent.getInstance().isEmpty()) {
			finish();
			return;
		}
		booking = BookingListCurrent.getInstance().get(0);

		StringBuilder destinations = new StringBuilder();
		for (int i = 0; i < booking.destination_addresses.size(); i++) {
			destinations.append((i > 0 ? "\n" : "") + "Destino " + (i + 1) + ": "
					+ booking.destination_addresses.get(i).getAddress());
		}
		String payment = booking.getPayment() == Booking.VOUCHER ? "Vale"
				: booking.getPayment() == Booking.CARD ? "Tarjeta de crédito" : "Efectivo";
		((TextView) findViewById(R.id.textAddress)).setText(booking.toString());
		((TextView) findViewById(R.id.textDestinations)).setText(destinations);
		((TextView) findViewById(R.id.textPassenger)).setText(getString(R.string.runner_passenger, text(booking.getPassenger())));
		((TextView) findViewById(R.id.textPhone)).setText(getString(R.string.runner_phone, text(booking.getPhone())));
		((TextView) findViewById(R.id.textComment)).setText(text(booking.getCreator_service_comment()));
		((TextView) findViewById(R.id.textCode)).setText(getString(R.string.runner_code, text(booking.getCode())));
		((TextView) findViewById(R.id.textPayment)).setText(getString(R.string.runner_payment, payment));

		findViewById(R.id.btnChat).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(RunnerActivity.this, ChatActivity.class));
			}
		});
		findViewById(R.id.btnProblem).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent in = new Intent(RunnerActivity.this, DifficultiesActivity.class);
				in.putExtra("booking", booking.getId());
				startActivity(in);
			}
		});
		registerReceiver(mHandleMessageReceiver, new IntentFilter(Constants.DISPLAY_MESSAGE_PICKUP_ACTION));
	}

	private static String text(String value) {
		return value == null ? "" : value;
	}

	/**
	 * DifficultiesActivity stores "result" = RESULT_OK when the driver cancelled the booking.
	 */
	@Override
	public void onResume() {
		super.onResume();
		int result = pf.getInt("result", 0);
		if (result == RESULT_OK) {
			pf.edit().remove("result").commit();
			endTrip();
		}
	}

	@Override
	protected void onDestroy() {
		try {
			unregisterReceiver(mHandleMessageReceiver);
		} catch (Exception e) {
			Log.e("UnRegister Receiver Error", "> " + e.getMessage());
		}
		super.onDestroy();
	}

	/**
	 * No current booking any more, status 1 again, the chat closes and the home screen comes back.
	 */
	private void endTrip() {
		BookingListCurrent.getInstance().clear();
		SharedPreferences.Editor editor = pf.edit();
		editor.remove("booking_id");
		editor.putInt("status", 1);
		editor.commit();
		GCMIntentService.setStatus(1);
		sendBroadcast(new Intent("chatClose"));
		Intent in = new Intent(this, MainActivity.class);
		in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(in);
		finish();
	}
}
