/*
 * Processes push payloads for the driver app: chat messages, the current booking, ride
 * invitations, home-banner updates and info messages. Each payload is read from short JSON keys
 * and turned into stored preferences, notifications, activity launches or Constants broadcasts. An
 * invitation is built into a Booking by InvitationThread on a host UI thread. It then goes through
 * one of three worker threads, which add it to BookingListOnDemmand and either notify
 * MainActivity, start its timer or show an overlay. showTimerDialog draws each booking as a
 * draggable overlay window tracked in arrayLayouts. The overlay expires after six seconds and can
 * chain to the next new booking. Most branches depend on GCMIntentService.getStatus(), which is
 * read anew at each check.
 */
package com.quadaren.driverone.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.location.Location;
import android.os.CountDownTimer;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quadaren.driverone.ChatActivity;
import com.quadaren.driverone.GCMIntentService;
import com.quadaren.driverone.MainActivity;
import com.quadaren.driverone.MyAH;
import com.quadaren.driverone.MyLocation;
import com.quadaren.driverone.R;
import com.quadaren.driverone.RunnerActivity;
import com.quadaren.driverone.model.Booking;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public final class LocationUtils {
	public static final String APPTAG = "LocationSample";
	/**
	 * Factor to convert seconds to milliseconds
	 */
	public static final int MILLISECONDS_PER_SECOND = 1000;
	/*
	 * Constants for location update parameters
	 */
	// Update frequency in seconds
	public static final int UPDATE_INTERVAL_IN_SECONDS = 12;
	// Update frequency in milliseconds
	public static final long UPDATE_INTERVAL_IN_MILLISECONDS = MILLISECONDS_PER_SECOND
			* UPDATE_INTERVAL_IN_SECONDS;
	// The fastest update frequency, in seconds
	public static final int FAST_CEILING_IN_SECONDS = 10;
	// A fast frequency ceiling in milliseconds
	public static final long FAST_INTERVAL_CEILING_IN_MILLISECONDS = MILLISECONDS_PER_SECOND
			* FAST_CEILING_IN_SECONDS;
	// Overlay views of the booking dialogs currently shown
	public static ArrayList<View> arrayLayouts = new ArrayList<View>();
	private static String TAG="LocationUtils";

	// Constants for the location client
		public static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;
		
	 /*
     * A persistent store for storing the update status
     */
    public static final String SHARED_PREFERENCES =
            "com.example.android.location" +
            ".SHARED_PREFERENCES";
    // The key for storing the "updates requested" flag
    public static final String KEY_UPDATES_REQUESTED =
            "com.example.android.location.KEY_UPDATES_REQUESTED";
    /**
     * Returned by getLatLng when no location is available.
     */
    public static final String EMPTY_STRING = new String();
	/**
	 * This is a single shared field, so each showTimerDialog call replaces it. Each overlay also
	 * keeps its own countdown as its tag, so the accept handler cancels those of all shown overlays.
	 */
	private static CountDownTimer timer;
	/**
	 * Get the latitude and longitude from the Location object returned by Location Services.
	 *
	 * @param currentLocation A Location object containing the current location
	 * @return The latitude and longitude
	 */
	public static String getLatLng(Context context, Location currentLocation) {

	    // If the location is valid
	    if (currentLocation != null) {

	        // Return the latitude and longitude as strings
	        return context.getString(
	                R.string.latitude_longitude,
	                currentLocation.getLatitude(),
	                currentLocation.getLongitude());
	    } else {

	        // Otherwise, return the empty string
	        return EMPTY_STRING;
	    }
	}
	/**
	 * Shows each chat message from key "m" only once per message id. The last handled _id is kept
	 * in the stx.driver preferences. A new id is stored, notified and opened in ChatActivity only
	 * when its sender is "1". A repeat of the stored id, or any other sender, is dropped without
	 * touching the stored id.
	 */
	public static void handleMessageChat(Context mContext,JSONObject obj) {
		SharedPreferences prefs = mContext.getSharedPreferences("stx.driver", Context.MODE_PRIVATE);
		try {
			JSONObject messageChatObj = obj.getJSONObject("m");
			String id_message = messageChatObj.getString("_id");
			String sender = messageChatObj.getString("sender");
			String message = messageChatObj.getString("message");
			String last_id_message = prefs.getString("last_id_message", "");
			Log.i(TAG, "sh oldid=" + last_id_message + " newid=" + id_message);
			if (!id_message.equals(last_id_message)) {
				if (sender.equals("1")) {
					Log.i(TAG, "sh new message chat");
					SharedPreferences.Editor editor = prefs.edit();
					// The id is committed before the notification and launch, so a later delivery
					// of the same message id is ignored.
					editor.putString("last_id_message", id_message);
					editor.commit();
					// true makes RunnerActivity the notification's tap target.
					generateNotification(mContext,message,true);
					Intent it = new Intent("intent.my.actionchat");
					it.setComponent(new ComponentName(mContext.getPackageName(),
							ChatActivity.class.getName()));
					it.putExtra("message", message);
					it.putExtra("sender", sender);
					// NEW_TASK is required to start an activity from a non-Activity context.
					// SINGLE_TOP lets an already open ChatActivity on top receive the intent
					// instead of stacking a new instance.
					it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					mContext.startActivity(it);
				} 
				 
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Log.i(TAG, "sh JSONException chat" + e);
		}
	}
	/**
	 * Replaces the current booking with the one in key "b", but only while the status is 1. It
	 * brings MainActivity forward, sleeps two seconds on the calling thread, then clears
	 * BookingListCurrent and adds the new booking. Finally it broadcasts the message type and
	 * booking id joined by ";".
	 */
	public static void handleCurrentBooking(Context mContext,JSONObject obj) {
		Log.i(TAG, "sh in handleCurrentBooking");
		JSONObject bookingJson;
		try {
			bookingJson = obj.getJSONObject("b");
			// With any status other than 1, the booking is not processed.
			if (bookingJson != null && GCMIntentService.getStatus() == 1) {
				Intent it = new Intent("intent.my.action");
				it.setComponent(new ComponentName(mContext.getPackageName(), MainActivity.class.getName()));
				it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(it);
				try {
					// The pause lets the launched MainActivity come up before the broadcast below
					// is sent; it blocks whichever thread called this method.
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					Log.d("error", e.getMessage());
				}				
				Booking current_booking = new Booking(bookingJson);
				Log.i(TAG, "sh in handleCurrentBooking booking_id="
						+ current_booking.getId());
				BookingListCurrent.getInstance().clear();
				BookingListCurrent.getInstance().add(current_booking);
				Constants.displayMessage(mContext,Constants.DRIVER_MESSAGE_TYPE_current_booking + ";" + current_booking.getId());
				
				
			} 
		} catch (JSONException e1) {
			Log.i("MyLoaction", "sh Exception e=" + e1);
			e1.printStackTrace();
		}
	}
	
	/**
	 * Handles a ride invitation from key "i" while the status is 1 or 2. The calling thread blocks
	 * on InvitationThread until the Booking has been built on a host UI thread. An invitation
	 * whose id is already in BookingListOnDemmand is ignored. Otherwise status 1 posts a
	 * notification. A booking with non-zero getNewdialogs then either opens MainActivity and
	 * broadcasts it (status 1) or only starts its timer. A booking with zero getNewdialogs goes
	 * through DialogBookingThread.
	 */
	public static void handleInvitation(final Context mContext,JSONObject obj , final MyLocation mylocation, final  GCMIntentService gcmintent) {
		Log.i("MyLocation", "sh in handleInvitation:"+GCMIntentService.getStatus());
		try {
			JSONObject invitation = obj.getJSONObject("i");
			if (invitation != null
					&& ((GCMIntentService.getStatus() == 1 ||  GCMIntentService.getStatus() == 2))) {
				final Booking temp_booking;
				InvitationThread tempThread = new InvitationThread(mylocation,gcmintent,invitation);
				tempThread.start();
				try {
					// join makes getBooking below read the booking only after run has finished.
					tempThread.join();
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				temp_booking = tempThread.getBooking();
				// Lookup by id: a repeated push for a booking already in the list produces no
				// notification, dialog or timer.
				final Booking booking = BookingListOnDemmand.getInstance().getBookingById(temp_booking.getId());
				if (booking == null) {
					Log.i("LocationService", "3");
					
						if (GCMIntentService.getStatus() == 1) {
							generateNotification(mContext, "Nuevo Servicio en: "
									+ temp_booking.getAddress(),false);
						}
						if (temp_booking.getNewdialogs() != 0) {
							if (GCMIntentService.getStatus() == 1) {
								Intent it = new Intent("intent.my.action");
								it.setComponent(new ComponentName(mContext.getPackageName(), MainActivity.class.getName()));
								it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								mContext.startActivity(it);
								// NotifyBookingThread adds the booking and broadcasts it on the UI
								// thread, after MainActivity has been asked to start.
								NotifyBookingThread notify_thread = new NotifyBookingThread(mylocation,gcmintent,temp_booking,mContext);
								notify_thread.start();
							} else {
								StartTimerBookingThread start_thread = new StartTimerBookingThread(mylocation,gcmintent,temp_booking);
								start_thread.start();
							}
						} else {
							// DialogBookingThread itself checks the status when it runs, and
							// decides between showing the overlay and only starting the timer.
							DialogBookingThread dialog_thread = new DialogBookingThread(mylocation,gcmintent,temp_booking);
							dialog_thread.start();
						}
					}
				}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Shows one booking as a draggable, non-focusable overlay window with address, payment,
	 * service type, tip and smart-plus styling. When persistent is true, the text is also read
	 * aloud. Accept closes every shown overlay and opens MainActivity with the booking id; ignore
	 * closes only this overlay. After six seconds the overlay closes itself, the booking is marked
	 * checked and its timer started. If persistent, the first new booking is then shown, which
	 * chains dialogs one after another. Callers in this code reach it on a host UI thread.
	 */
	public static void showTimerDialog(final Context context,final Booking booking,final boolean persistent) {
		booking.newStartTimer();
		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSPARENT);
		Display display = windowManager.getDefaultDisplay();
		Point size = new Point();
		int height = display.getHeight();
		int width = display.getWidth();
		// final_pos ends up as 1 plus a random 0 to 29, so between 1 and 30.
		int final_pos = 1;
		Random r = new Random();
		final_pos += r.nextInt(30);
		params.x = 0;
		// The count includes this dialog, which is added to arrayLayouts only further down.
		int num_dialogs = arrayLayouts.size()+1;
		params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		// Stack each new dialog a quarter of the screen higher, with a small random offset
		int temp_pos = final_pos + (height/4)*(num_dialogs);
		// Example: with height 1920 and two dialogs already shown, num_dialogs is 3 and temp_pos =
		// final_pos + 480 * 3; with final_pos 10 that is 1450, so y = 1920 - 1450 = 470 below the
		// top edge.
		params.y = height - temp_pos;
		final View layout = li.inflate(R.layout.carrera, null);
		// ACTION_DOWN records the window and touch positions. ACTION_MOVE shifts params by the
		// finger's raw movement and re-lays out the overlay. params is the same object that was
		// used to add the window.
		layout.setOnTouchListener(new OnTouchListener() {
			private int initialX;
			private int initialY;
			private float initialTouchX;
			private float initialTouchY;
	
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					initialX = params.x;
					initialY = params.y;
					initialTouchX = event.getRawX();
					initialTouchY = event.getRawY();
					return true;
				case MotionEvent.ACTION_UP:
					return true;
				case MotionEvent.ACTION_MOVE:
					params.x = initialX + (int) (event.getRawX() - initialTouchX);
					params.y = initialY + (int) (event.getRawY() - initialTouchY);
					windowManager.updateViewLayout(layout, params);
					return true;
				}
				return false;
			}
		});
		// Tracking the view lets accept remove every overlay, and lets the next dialog's
		// num_dialogs count this one.
		arrayLayouts.add(layout);
		windowManager.addView(layout, params);
		TextView addressText = (TextView) layout.findViewById(R.id.text1);
		LinearLayout title1 = (LinearLayout) layout.findViewById(R.id.title1);
		TextView titleText = (TextView) layout.findViewById(R.id.titleText);
		ImageView imageViewPlus = (ImageView) layout.findViewById(R.id.imageViewPlus);
						
		// There are three styles: permitted smart-plus (green, plus logo, empty title), smart-plus
		// not permitted (red, plus logo, update prompt) and regular (grey, logo hidden). The same
		// split chooses speech mode 2, 3 or 0 and the button backgrounds below.
		if (booking.isSmartplus() && booking.isSmartplus_permited()) {
			title1.setBackgroundColor(Color.parseColor("#41B549"));
			imageViewPlus.setImageResource(R.drawable.popup_logo_plus);
			titleText.setText("");			
		} else if (booking.isSmartplus() && !booking.isSmartplus_permited()){
			title1.setBackgroundColor(Color.parseColor("#ED1C24"));
			imageViewPlus.setImageResource(R.drawable.popup_logo_plus);			
			titleText.setText("Actualízate ya");			
		}else {
			title1.setBackgroundColor(Color.parseColor("#B2B1B1"));
			imageViewPlus.setVisibility(View.GONE);			
		}
		// The neighborhood is appended only when it is not a single space; address A with
		// neighborhood B gives "A en B".
		String text = booking.getAddress()+ (!booking.getNeighborhood().equals(" ")?" en " + booking.getNeighborhood() : "");
		
		//PAYMENT TPYE
		ImageView imageView_paymenttype = (ImageView) layout.findViewById(R.id.imageViewPaymenttype);
		TextView textView_paymenttype = (TextView) layout.findViewById(R.id.textViewPaymenttype);
		// A voucher also appends " con vale" to the shown and spoken text. Any payment other than
		// voucher or card hides the payment row.
		if(booking.getPayment()==Booking.VOUCHER){
			text+=" con vale";
			imageView_paymenttype.setImageResource(R.drawable.vale);
			textView_paymenttype.setText("Vale");
		}else if(booking.getPayment()==Booking.CARD){
			imageView_paymenttype.setImageResource(R.drawable.tarjeta);
			textView_paymenttype.setText("Tarjeta de crédito");
		}else{
			layout.findViewById(R.id.layout_paymenttype).setVisibility(View.GONE);
		}
		//SERVICE TYPE
		ImageView imageView_servicetype = (ImageView) layout.findViewById(R.id.imageViewServicetype);
		TextView textView_servicetype = (TextView) layout.findViewById(R.id.textViewServicetype);
		// Service types 2 and 1 get their own icon and label; any other value hides the row.
		if(booking.getService_type()==2){
			imageView_servicetype.setImageResource(R.drawable.perosna);
				textView_servicetype.setText("Pasajero");
		}else if(booking.getService_type()==1){
			imageView_servicetype.setImageResource(R.drawable.mensajeria);
			textView_servicetype.setText("Mensajeria");
		}else{
			layout.findViewById(R.id.layout_servicetype).setVisibility(View.GONE);
		}
		if(booking.isPer_hours()){
			layout.findViewById(R.id.hours).setVisibility(View.VISIBLE);
		}
		if(booking.isDisability()){
			layout.findViewById(R.id.disability).setVisibility(View.VISIBLE);
		}
		addressText.setText(text);
		if (persistent) {
			// A failure in speech is swallowed, so the buttons and countdown are still set up.
			try {
				
				if (booking.isSmartplus() && booking.isSmartplus_permited()) {
					MainActivity.speakMessage(context, text,2);
				}else if (booking.isSmartplus() && !booking.isSmartplus_permited()){
					MainActivity.speakMessage(context, text,3);
				} else {					
					MainActivity.speakMessage(context, text,0);
				}
			} catch (Exception e) {
				
			}
		}
		Button acceptButton = (Button) layout.findViewById(R.id.btnm5);
		Button ignoreButton = (Button) layout.findViewById(R.id.btnm10);
		if (booking.isSmartplus() && booking.isSmartplus_permited()) {
			acceptButton.setBackgroundResource(R.drawable.green2_button);
			ignoreButton.setBackgroundResource(R.drawable.green2_button);
		}else if (booking.isSmartplus() && !booking.isSmartplus_permited()){
			acceptButton.setBackgroundResource(R.drawable.grey_button);
			ignoreButton.setBackgroundResource(R.drawable.grey_button);
		}else{
			acceptButton.setBackgroundResource(R.drawable.blue_button);
			ignoreButton.setBackgroundResource(R.drawable.blue_button);
		}
		
	   	if(booking.getTip()>0){
	   		layout.findViewById(R.id.tip).setVisibility(View.VISIBLE);
	   		((TextView) layout.findViewById(R.id.tip)).setText(context.getResources().getString(R.string.tip) +" $"+booking.getTip());
		}else{
			layout.findViewById(R.id.tip).setVisibility(View.GONE);
		}
		// For a voucher with a tip, the tip line also gets the voucher icon; its visibility and
		// text repeat what the branch above set.
		if (booking.getTip()>0 && booking.getPayment()==Booking.VOUCHER) {
			layout.findViewById(R.id.tip).setVisibility(View.VISIBLE);
	   		((TextView) layout.findViewById(R.id.tip)).setText(context.getResources().getString(R.string.tip) +" $"+booking.getTip());
			((TextView) layout.findViewById(R.id.tip)).setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.tip_voucher), null, null, null);
		} 
		acceptButton.setOnClickListener(new OnClickListener() {
		
			@Override
			public void onClick(View arg0) {
				// Accept works for regular bookings and permitted smart-plus ones; otherwise a
				// spoken message is played and the overlay stays.
				if (!booking.isSmartplus() || booking.isSmartplus_permited()) {
					try {
						// timer holds only the most recent countdown, so the loop below also
						// cancels each overlay's own countdown from its tag. Exceptions are
						// swallowed so that one failed removal does not stop the rest.
						timer.cancel();
					} catch (Exception e) {
					}
					for (View view_temp : arrayLayouts) {
						try {
							((CountDownTimer) view_temp.getTag()).cancel();
							windowManager.removeView(view_temp);
						} catch (Exception e) {
						}
					}
					// The list is cleared after the loop, because removing from arrayLayouts while
					// iterating it would throw ConcurrentModificationException.
					arrayLayouts.clear();
					Intent it = new Intent("intent.my.action");
					it.setComponent(new ComponentName(context.getPackageName(),MainActivity.class.getName()));
					System.out.println("Vale:"+booking.getId());
					it.putExtra("accept_booking_id", booking.getId());
					it.putExtra("accept_booking", true);
					it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					context.startActivity(it);
				} else {
					MainActivity.speakMessage(context, "Debe ser Smart Taxista Plus para poder reservar esta carrera", 0);
				}
			}      	
	     });
		ignoreButton.setOnClickListener(new OnClickListener() {
		
			@Override
			public void onClick(View arg0) {
				// Ignoring marks the booking checked and starts its timer, as expiry does, but
				// this handler does not open another booking.
				booking.startTimer();
				booking.setChecked(true);
				try {
					for (View view_temp : arrayLayouts) {
						if (view_temp.equals(layout)) {
							windowManager.removeView(view_temp);
							// The break right after remove ends the loop before the changed list
							// is iterated again, which would otherwise throw
							// ConcurrentModificationException.
							arrayLayouts.remove(view_temp);
							break;
						}
					}
				} catch (Exception e) {
				}
			}
		});
		// Runs for 6000 ms with 1000 ms ticks; the ticks do nothing, and only onFinish acts.
		timer = new CountDownTimer(6000, 1000) {
			
			public void onTick(long millisUntilFinished) {
			}
			
			public void onFinish() {
				// removeView throws if the overlay is already gone, for instance after ignore,
				// which leaves this countdown running; both removals are therefore guarded.
				try {
					windowManager.removeView(layout);
				} catch (Exception e) {
				}
				try {
					arrayLayouts.remove(layout);
				} catch (Exception e) {
				}
				NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				// Cancels notification id 0, the only id generateNotification posts under.
				notificationManager.cancel(0);
				booking.setChecked(true);
				booking.startTimer();
				// Pending messages get an alert dialog before the next booking is shown.
				if (MessageList.getInstance().anyNewMessages()) {
					MyAH.showAlertDialog(context,MessageList.getInstance().getFirstNew());
				}
				if (BookingListOnDemmand.getInstance().anyNewBookings()) {
					if (persistent) {
						// This local booking shadows the parameter. The next new booking gets its
						// own overlay and countdown, so dialogs keep following each other while
						// anyNewBookings returns true.
						Booking booking = BookingListOnDemmand.getInstance().getFirstNew();
						showTimerDialog(context,booking,true);
					}
				}
			}
		}.start();
		// The tag keeps this overlay's countdown reachable for the accept handler after the shared
		// timer field has been replaced.
		layout.setTag(timer);
	}
	/**
	 * Stores the home banner's view, action and url (keys "v", "a", "u") in the stx.driver
	 * preferences, then broadcasts a banner-update message. A missing key aborts before anything
	 * is saved.
	 */
	public static void handleBannerHomeUpdate(Context mContext,JSONObject obj) {
		Log.i("MyLocation", "sh in handleBannerHomeUpdate");
		try {
			
			String html_view = obj.getString("v");
			String action = obj.getString("a");
			String url = obj.getString("u");
			SharedPreferences pf = mContext.getSharedPreferences("stx.driver", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pf.edit();
			editor.putString("home_banner_html_view", html_view);
			editor.putString("home_banner_action", action);
			editor.putString("home_banner_url", url);
			editor.commit();
			Constants.displayMessage(mContext, Constants.DRIVER_MESSAGE_TYPE_banner_home_update + ";");
			
		} catch (JSONException e1) {
			Log.i("MyLoaction", "sh Exception e=" + e1);
			e1.printStackTrace();
		}
	}
	
	
	/**
	 * Stores an info message's body, action and optional url (keys "b", "a", "u") and delivers its
	 * title from key "m". Outside status 3 it brings MainActivity forward, waits two seconds,
	 * posts a notification and broadcasts the type and four fields joined by ";". In status 3 only
	 * the type and title are sent through displayMessagePickup.
	 */
	public static void handleInfoMessage(Context mContext,JSONObject obj) {
			String title;
			Log.i("MyLocation", "sh in handleInfoMessage getStatus:"+GCMIntentService.getStatus());
			Log.i("MyLocation", "sh in handleInfoMessage obj:"+obj);
			try {
				title = obj.getString("m");
				String body_html = obj.getString("b");
				String action = obj.getString("a");
				String url_html="";
				
				// The url is optional; without it an empty url is stored and broadcast.
				try{
					url_html = obj.getString("u");
				}catch (Exception e1) {}
				SharedPreferences pf = mContext.getSharedPreferences("stx.driver", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = pf.edit();
				editor.putString("alert_body_html", body_html);
				editor.putString("alert_body_action", action);
				editor.putString("alert_body_url", url_html);
				editor.commit();
				if (GCMIntentService.getStatus() != 3) {
					Intent it = new Intent("intent.my.action");
					it.setComponent(new ComponentName(mContext.getPackageName(),MainActivity.class.getName()));
					it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(it);
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						Log.d("error", e.getMessage());
					}
					DateFormat tf = DateFormat.getTimeInstance();
					String time = tf.format(new Date());
					generateNotification(mContext, title,false);
					Constants.displayMessage(mContext,Constants.DRIVER_MESSAGE_TYPE_info_message + ";" + title + ";" + body_html + ";" + action+ ";" + url_html);
			
				} else if (GCMIntentService.getStatus() == 3) {
					Constants.displayMessagePickup(mContext,Constants.DRIVER_MESSAGE_TYPE_info_message + ";" + title);
				}
	        } catch (Exception e1) {
				e1.printStackTrace();
			}
	}
	
	
	/**
	 * Posts an auto-cancelling, vibrating notification with the app name as title and the message
	 * as text. It always uses id 0, so each new notification replaces the previous one. carrera
	 * chooses RunnerActivity instead of MainActivity as the tap target.
	 */
	private static void generateNotification(Context context, String message,boolean carrera) {
		int icon = R.drawable.ic_launcher;
		long when = System.currentTimeMillis();
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		String title = context.getString(R.string.app_name);
		Intent notificationIntent;
		if (!carrera) {
			notificationIntent= new Intent(context, MainActivity.class);
		}else{
			notificationIntent= new Intent(context, RunnerActivity.class);
		}
		PendingIntent intent = PendingIntent.getActivity(context, 0,notificationIntent, 0);
		builder.setWhen(when).setTicker(message).setContentTitle(title)
		.setContentIntent(intent).setContentText(message)
		.setSmallIcon(icon);
		Notification notification = builder.getNotification();
		
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.defaults |= Notification.DEFAULT_VIBRATE; // Set default vibration
        
		notificationManager.notify(0, notification);
		
	}
	
}
