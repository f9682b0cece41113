package com.quadaren.driverone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quadaren.driverone.adapters.ReservedBookingAdapter;
import com.quadaren.driverone.managers.BookingManager;
import com.quadaren.driverone.managers.SessionManager;
import com.quadaren.driverone.model.Booking;
import com.quadaren.driverone.model.InfoMessage;
import com.quadaren.driverone.util.BookingListCurrent;
import com.quadaren.driverone.util.BookingListOnDemmand;
import com.quadaren.driverone.util.Constants;
import com.quadaren.driverone.util.MessageList;
import com.quadaren.driverone.util.MyReceiver;
import com.quadaren.driverone.util.ServerHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Home screen: the driver's data, the home banner and the reserved bookings. It starts the location
 * service, hears the driver messages sent through Constants.displayMessage and sends the accept of
 * an on-demand booking; an accepted booking becomes the current one and opens the trip.
 */
public class MainActivity extends Activity implements MyReceiver.Receiver {

	private static final String TAG = "MainActivity";
	private static final int MENU_RESERVED = 1, MENU_HISTORY = 2, MENU_ACCOUNT = 3,
			MENU_TAXICARD = 4, MENU_PROFILE = 5, MENU_LOGOUT = 6;
	/**
	 * One engine for every screen and service that speaks.
	 */
	static TextToSpeech tts;
	SharedPreferences pf;
	String token;
	ListView listView;
	WebView webBanner;
	private Booking requestedBooking;
	private ProgressDialog progress;

	/**
	 * Messages are "type;fields": 1 invitation, 3 info message, 6 current booking, 77 banner.
	 */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String message = intent.getExtras().getString(Constants.EXTRA_MESSAGE);
			Log.i(TAG, "sh message=" + message);
			String[] pars = message.split(";");
			int type = Integer.parseInt(pars[0]);
			if (type == Constants.DRIVER_MESSAGE_TYPE_on_demand_invitation) {
				Booking booking = BookingListOnDemmand.getInstance().getBookingById(pars[1]);
				if (booking != null && !MyAH.isBusy()) {
					MyAH.showTimerDialog(MainActivity.this, booking, true);
				}
			} else if (type == Constants.DRIVER_MESSAGE_TYPE_info_message && pars.length == 2 && pars[1].equals(
					String.valueOf(Constants.DRIVER_MESSAGE_TYPE_new_reserved_booking_available))) {
				// "3;2": a new reserved booking is available.
				startActivity(new Intent(MainActivity.this, ReservedAvailableActivity.class));
			} else if (type == Constants.DRIVER_MESSAGE_TYPE_info_message) {
				InfoMessage m = new InfoMessage(pars[1], pars.length > 3 ? pars[3] : "",
						pars.length > 4 ? pars[4] : "");
				MessageList.getInstance().add(m);
				if (!MyAH.isBusy()) {
					MyAH.showAlertDialog(MainActivity.this, MessageList.getInstance().size() - 1);
				}
			} else if (type == Constants.DRIVER_MESSAGE_TYPE_current_booking) {
				Booking booking = BookingListCurrent.getInstance().getBookingById(pars[1]);
				if (booking != null) {
					startTrip(booking);
				}
			} else if (type == Constants.DRIVER_MESSAGE_TYPE_banner_home_update) {
				loadBanner();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		pf = getSharedPreferences("stx.driver", MODE_PRIVATE);
		token = pf.getString("token", "nokey");

		String plates = getIntent().getStringExtra("plates");
		if (plates == null) {
			plates = pf.getString("plates", "");
		}
		((TextView) findViewById(R.id.textPlates)).setText(getString(R.string.main_plates, plates));
		((TextView) findViewById(R.id.textPhone)).setText(getIntent().getStringExtra("phone"));
		ImageLoader.getInstance().displayImage(getIntent().getStringExtra("photo"),
				(ImageView) findViewById(R.id.imagePhoto));
		webBanner = (WebView) findViewById(R.id.webBanner);
		listView = (ListView) findViewById(R.id.listReserved);
		loadBanner();

		// At home offers come in; GCMIntentService reads the stored status when it starts.
		pf.edit().putInt("status", 1).commit();
		GCMIntentService.setStatus(1);
		registerReceiver(mHandleMessageReceiver, new IntentFilter(Constants.DISPLAY_MESSAGE_ACTION));
		// Fixes go to the server from the service, which hands its messages back here.
		startService(new Intent(this, MyLocation.class));
		handleIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		handleIntent(intent);
	}

	/**
	 * The overlay of LocationUtils sends the booking the driver accepted.
	 */
	private void handleIntent(Intent intent) {
		if (intent.getBooleanExtra("accept_booking", false)) {
			Booking booking = BookingListOnDemmand.getInstance().getBookingById(
					intent.getStringExtra("accept_booking_id"));
			if (booking != null) {
				sendBookingRequest(booking);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		updateBookings();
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

	private void loadBanner() {
		webBanner.loadDataWithBaseURL("", pf.getString("home_banner_html_view", ""), "text/html",
				"UTF-8", "");
	}

	public void updateBookings() {
		new ReservedBookingsAsyncTask(this).execute("bookings/reserved?session_token=" + token);
	}

	/**
	 * Speaks the text; mode 1 (info) is slower, 2 (Smart plus) higher and 3 (Smart plus not
	 * permitted) lower than 0 (normal). The first call creates the engine and speaks once it is
	 * ready.
	 */
	public static void speakMessage(Context context, final String text, final int mode) {
		if (tts == null) {
			tts = new TextToSpeech(context.getApplicationContext(), new TextToSpeech.OnInitListener() {
				@Override
				public void onInit(int status) {
					if (status == TextToSpeech.SUCCESS) {
						tts.setLanguage(new Locale("es"));
						speak(text, mode);
					}
				}
			});
		} else {
			speak(text, mode);
		}
	}

	private static void speak(String text, int mode) {
		tts.setPitch(mode == 2 ? 1.2f : mode == 3 ? 0.8f : 1f);
		tts.setSpeechRate(mode == 1 ? 0.9f : 1f);
		tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
	}

	public void responseInfomessage(String action, String url) {
		Log.i(TAG, "sh responseInfomessage action=" + action + " url=" + url);
		if (url != null && url.length() > 0) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		}
	}

	/**
	 * Asks the server for the booking; the answer comes to onReceiveResult.
	 */
	public void sendBookingRequest(Booking booking) {
		requestedBooking = booking;
		MyAH.showConfirmationDialog(booking, this);
		ArrayList<String> args = new ArrayList<String>();
		args.add("session_token:" + token);
		new BookingManager().customPatch(this, "/" + booking.getId() + "/accept", args, this, true);
	}

	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		switch (resultCode) {
			case 2:
				try {
					JSONObject json = new JSONObject(resultData.getString("json"));
					if (!json.optString("error").equals("")) {
						MyAH.receiveConfirmation(this, requestedBooking);
					} else {
						MyAH.dismissConfirmation(this);
						BookingListOnDemmand.getInstance().remove(requestedBooking);
						startTrip(new Booking(json));
					}
					break;
				} catch (JSONException e) {
					// An unreadable answer goes on as a failed connection.
					Log.i(TAG, "sh accept answer e=" + e);
				}
			case 3:
				MyAH.dismissConfirmation(this);
				Toast.makeText(getApplicationContext(), R.string.connection_error, Toast.LENGTH_SHORT).show();
				break;
		}
	}

	/**
	 * The booking becomes the only current one and the trip screen opens; status 3 keeps offers
	 * away while it lasts.
	 */
	private void startTrip(Booking booking) {
		BookingListCurrent.getInstance().clear();
		BookingListCurrent.getInstance().add(booking);
		SharedPreferences.Editor editor = pf.edit();
		editor.putString("booking_id", booking.getId());
		editor.putInt("status", 3);
		editor.commit();
		GCMIntentService.setStatus(3);
		startActivity(new Intent(this, RunnerActivity.class));
	}

	/**
	 * Accepting a reserved booking again tells the server the driver is on the way; its answer
	 * opens the trip like an on-demand booking.
	 */
	public void onTheWay(Booking booking) {
		sendBookingRequest(booking);
	}

	public void AssignDetailScreen(Booking booking) {
		StringBuilder text = new StringBuilder(booking.getAddress());
		for (int i = 0; i < booking.destination_addresses.size(); i++) {
			text.append("\nDestino " + (i + 1) + ": " + booking.destination_addresses.get(i).getAddress());
		}
		text.append("\nPasajero: " + booking.getPassenger());
		text.append("\nHora: " + booking.getText_date_pickup());
		text.append("\nTeléfono: " + booking.getPhone());
		if (booking.getCreator_service_comment() != null) {
			text.append("\nComentario: " + booking.getCreator_service_comment());
		}
		new AlertDialog.Builder(this).setTitle("Detalle del servicio").setMessage(text.toString())
				.setPositiveButton("Cerrar", null).show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_home, menu);
		menu.add(Menu.NONE, MENU_RESERVED, Menu.NONE, "Reservas disponibles");
		menu.add(Menu.NONE, MENU_HISTORY, Menu.NONE, "Historial");
		menu.add(Menu.NONE, MENU_ACCOUNT, Menu.NONE, "Estado de cuenta");
		menu.add(Menu.NONE, MENU_TAXICARD, Menu.NONE, "Taxi Card");
		menu.add(Menu.NONE, MENU_PROFILE, Menu.NONE, "Perfil");
		menu.add(Menu.NONE, MENU_LOGOUT, Menu.NONE, "Cerrar sesión");
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Class<?> screen = null;
		switch (item.getItemId()) {
			case R.id.chatCentral:
				screen = CysatoTestActivity.class;
				break;
			case MENU_RESERVED:
				screen = ReservedAvailableActivity.class;
				break;
			case MENU_HISTORY:
				screen = ViewHistoryActivity.class;
				break;
			case MENU_ACCOUNT:
				screen = EdocuentaActivity.class;
				break;
			case MENU_TAXICARD:
				screen = ViewTransactionsActivity.class;
				break;
			case MENU_PROFILE:
				screen = MyEditorActivity.class;
				break;
			case MENU_LOGOUT:
				logout();
				return true;
		}
		if (screen != null) {
			startActivity(new Intent(getApplicationContext(), screen));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void logout() {
		progress = new ProgressDialog(this);
		progress.setTitle("Cerrando Sesión");
		progress.setMessage(getResources().getText(R.string.please_wait));
		progress.show();
		SessionManager.getInstance().cancel(this, new MyReceiver.Receiver() {
			@Override
			public void onReceiveResult(int resultCode, Bundle resultData) {
				if (resultCode == 1) {
					return;
				}
				progress.dismiss();
				if (resultCode == 2) {
					pf.edit().remove("token").commit();
					startActivity(new Intent(MainActivity.this, FirstActivity.class));
					finish();
				} else {
					Toast.makeText(getApplicationContext(), R.string.connection_error, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * ReservedBookingAdapter takes the activity as a weak reference and calls back on it.
	 */
	private class ReservedBookingsAsyncTask extends AsyncTask<String, Void, JSONArray> {
		private final WeakReference<MainActivity> mainActivityWeakRef;

		public ReservedBookingsAsyncTask(MainActivity activity) {
			mainActivityWeakRef = new WeakReference<MainActivity>(activity);
		}

		@Override
		protected JSONArray doInBackground(String... params) {
			return ServerHelper.get(params[0]);
		}

		@Override
		protected void onPostExecute(JSONArray array) {
			if (mainActivityWeakRef.get() == null || mainActivityWeakRef.get().isFinishing()) {
				return;
			}
			if (array == null) {
				Toast.makeText(getApplicationContext(), R.string.connection_error, Toast.LENGTH_LONG).show();
			} else {
				listView.setAdapter(new ReservedBookingAdapter(mainActivityWeakRef, array, token));
			}
		}
	}
}
