/*
 * Fills a list with bookings from a JSON array, one row per entry, and lets the driver accept a
 * booking from its row. getView builds each row from a Booking. It highlights any id not yet
 * stored in the space-separated containerIdServices preference and then stores that id, so a
 * booking is highlighted only the first time it is drawn. The row's button starts
 * AcceptBookingAsyncTask, which posts the acceptance with the session token. On success it
 * schedules a reminder notification and spoken message five minutes before pickup, then calls
 * updateBookings on the activity. The task is an inner class that writes the adapter's pickupDate,
 * pickupTime, passengerName and pickupAddress fields, so those hold the values of the latest
 * acceptance.
 */
package com.quadaren.driverone.adapters;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quadaren.driverone.MainActivity;
import com.quadaren.driverone.R;
import com.quadaren.driverone.ReservedAvailableActivity;
import com.quadaren.driverone.RunnerActivity;
import com.quadaren.driverone.model.Booking;
import com.quadaren.driverone.util.Constants;
import com.quadaren.driverone.util.ServerHelper;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReservedAvailableAdapter extends BaseAdapter {

	/**
	 * Taken once from the weak reference in the constructor and then held as a strong reference;
	 * used for inflating, preferences, row views and the reminder.
	 */
	private Context mContext;
	/**
	 * Preferences file stx.driver, looked up again on each getView call.
	 */
	SharedPreferences pf;
	Date pickupDate;
	
	private LayoutInflater inflater = null;

	/**
	 * Source rows; each position indexes one booking object, and getCount returns the array's
	 * length.
	 */
	JSONArray arrayServices;

	/**
	 * Space-separated ids of bookings already shown, loaded from and written back to preferences
	 * in getView; starts empty and grows by one id per newly seen booking.
	 */
	String containerIdServices = "";
	String session;
	private final WeakReference<ReservedAvailableActivity>		activityWeakRef;
    private static final String TAG = "ReservedAvailableAdapter";
	/**
	 * pickupTime, passengerName and pickupAddress are filled by AcceptBookingAsyncTask from the
	 * accept response and go into the reminder text; a missing field keeps the value of an earlier
	 * acceptance, or the empty default.
	 */
	private String pickupTime = "";
	private String passengerName = "";
	private String pickupAddress = "";

	/**
	 * The referenced activity must still exist here, since its context supplies the inflater;
	 * session is passed along to every accept request.
	 */
	public ReservedAvailableAdapter( WeakReference<ReservedAvailableActivity>	activityWeakRef,
									 JSONArray arrayServices, String session){

	    this.activityWeakRef = activityWeakRef;
        mContext = activityWeakRef.get();
        this.session = session;
		this.arrayServices = arrayServices;
		inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		return arrayServices.length();
	}

	/**
	 * Returns the position index itself rather than the JSON entry; getItemId does the same.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}



    /**
     * Posts a notification titled with the app name whose tap opens MainActivity, or
     * RunnerActivity when carrera is true. It always uses notification id 0, so a new reminder
     * replaces one still shown.
     */
    private static void generateNotification(Context context, String message, boolean carrera) {
        int icon = R.drawable.ic_launcher;
        long when = System.currentTimeMillis();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        android.support.v4.app.NotificationCompat.Builder builder = new android.support.v4.app.NotificationCompat.Builder(context);
        String title = context.getString(R.string.app_name);

        Intent notificationIntent = null;

        if(!carrera) {
            notificationIntent = new Intent(context,
                    MainActivity.class);
        }
        else {
            notificationIntent = new Intent(context, RunnerActivity.class);


        }

        // CLEAR_TOP with SINGLE_TOP brings an existing instance of the target activity forward
        // instead of stacking a new one above it.
        notificationIntent.setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent intent = PendingIntent.getActivity(context, 0,
                notificationIntent, 0);

        builder
                .setWhen(when).setTicker(message).setContentTitle(title)
                .setContentIntent(intent).setContentText(message)
                .setSmallIcon(icon);

        Notification notification = builder.getNotification();

        // Auto-cancel removes the notification once tapped; default vibration is added to whatever
        // defaults are already set.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        notificationManager.notify(0, notification);
    }

	/**
	 * Recycled views keep state from an earlier row, so the steps below reset what another booking
	 * may have set: background, destination list, payment icon and hour fields. If reading the
	 * entry throws JSONException, the trace is printed and the view is returned with whatever it
	 * already held.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi=convertView;
		if(convertView==null)
			vi = inflater.inflate(R.layout.list_service_item, parent, false);

		 try {

				JSONObject obj = arrayServices.getJSONObject(position);
				final Booking booking = new Booking(obj);

				 try{
					 pf = mContext.getSharedPreferences("stx.driver", Context.MODE_PRIVATE);
				 }catch(Exception ex){

				 }
				 try{
					 containerIdServices = pf.getString("containerIdServices","");

				 }catch(Exception ex){

				 }
				 // Si el id de este servicio no esta en el contenedor guardado, se resalta y se agrega.
				 if(!(" " + containerIdServices + " ").contains(" " + booking.getId() + " ")){
					 try{
						 LinearLayout ll = (LinearLayout)vi.findViewById(R.id.list_service_item_content);
						 ll.setBackgroundResource(R.drawable.rounded_linear_greystrong);
					 }catch(Exception ex){

					 }

					 // Padding both sides with spaces makes the match exact per id: with
					 // containerIdServices " 5 112", id 12 is searched as " 12 " in "  5 112 " and
					 // not found, so it gets highlighted and the string becomes " 5 112 12".
					 containerIdServices = containerIdServices + " " + booking.getId();
	                 SharedPreferences.Editor editor = pf.edit();
	                 editor.putString("containerIdServices",containerIdServices);
	                 Log.i(TAG, "sh nuevo valoragregado a containerIdServices");

	                 // commit writes the preference synchronously, so later rows and later
	                 // sessions see this id as already shown.
	                 editor.commit();

				 }
				 else {
					 // A recycled row may carry the highlight from another booking, so a known id
					 // clears it.
					 vi.findViewById(R.id.list_service_item_content).setBackgroundResource(0);
				 }
				 Log.i(TAG, "sh containerIdServices=" + containerIdServices);


			  final LinearLayout layout_destination = ((LinearLayout)vi.findViewById(R.id.layout_destination));

			  // Cleared first because a recycled row still holds the previous booking's
			  // destination rows.
			  layout_destination.removeAllViews();

			  // Adds one horizontal row per destination, labelled from 1, so the third address
			  // gets "Destino 3:".
			  for (int destinationItemIdx = 0; destinationItemIdx < booking.destination_addresses.size(); destinationItemIdx++) {

	              LinearLayout layout = new LinearLayout(mContext);
	              layout.setOrientation(LinearLayout.HORIZONTAL);
	              layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));


				  TextView titleView = new TextView(mContext);
				  ViewGroup.LayoutParams lparams = new ViewGroup.LayoutParams(
						  ViewGroup.LayoutParams.WRAP_CONTENT,
						  ViewGroup.LayoutParams.WRAP_CONTENT);
				  titleView.setLayoutParams(lparams);
				  titleView.setTextAppearance(mContext, android.R.style.TextAppearance_Small);
				  titleView.setText("Destino " + (destinationItemIdx + 1) + ":");
				  titleView.setTypeface(null, Typeface.BOLD);
				  layout.addView(titleView);

				  TextView addressView = new TextView(mContext);
				  LinearLayout.LayoutParams addressParams = new LinearLayout.LayoutParams(
						  LinearLayout.LayoutParams.WRAP_CONTENT,
						  LinearLayout.LayoutParams.WRAP_CONTENT);
				  // Leaves five pixels between label and address, since setMargins takes raw
				  // pixels.
				  addressParams.setMargins(5, 0, 0, 0);
				  addressView.setLayoutParams(addressParams);
				  addressView.setTextAppearance(mContext, android.R.style.TextAppearance_Small);
				  addressView.setText(booking.destination_addresses.get(destinationItemIdx).getAddress());
				  layout.addView(addressView);
				  
				  layout_destination.addView(layout);
			  }

			  
			  try {

				  ImageView imageView_servicetype = (ImageView)vi.findViewById(R.id.imageViewServicetype);
				  TextView textView_servicetype = (TextView)vi.findViewById(R.id.textViewServicetype);

				  // Service type 2 is passenger, which shows the passenger count, and 1 is courier,
				  // which hides it. Other values leave these views as they were inflated or recycled.
				  if (booking.getService_type() == 2) {
					imageView_servicetype.setImageResource(R.drawable.perosna);
					textView_servicetype.setText("Pasajero");				  
					vi.findViewById(R.id.linearLayoutPax).setVisibility(View.VISIBLE);
				  }
				  else if(booking.getService_type()==1){
					imageView_servicetype.setImageResource(R.drawable.mensajeria);
					textView_servicetype.setText("Mensajeria");
					LinearLayout linearLayoutPax = (LinearLayout)vi.findViewById(R.id.linearLayoutPax);
					linearLayoutPax.setVisibility(View.GONE);
				  }
				  
			  } catch (Exception e) {
				Log.i(TAG, "sh d Exception e=" + e);
			  }
			  
			  try {

				  ImageView imageView_paymenttype = (ImageView)vi.findViewById(R.id.imageViewPaymenttype);
				  TextView textView_paymenttype = (TextView)vi.findViewById(R.id.textViewPaymenttype);
				  // Payment 2 shows the voucher and 3 the credit card. Other values show the
				  // layout's "Efectivo" with no icon, also on a recycled row.
				  if (booking.getPayment() == Booking.VOUCHER) {
					imageView_paymenttype.setImageResource(R.drawable.vale);
					textView_paymenttype.setText("Vale");				  
				  }
				  else if(booking.getPayment()==Booking.CARD){
					imageView_paymenttype.setImageResource(R.drawable.tarjeta);
					textView_paymenttype.setText("Tarjeta de cr\u00e9dito");

				  }
				  else {
					imageView_paymenttype.setImageDrawable(null);
					textView_paymenttype.setText("Efectivo");
				  }
				  
			  } catch (Exception e) {
				Log.i(TAG, "sh d Exception e=" + e);
			  }

			  
			TextView textViewAddress1;
			textViewAddress1 = (TextView) vi.findViewById(R.id.textViewAddress1);
			textViewAddress1.setText(booking.getAddress());
			
			TextView textViewName = (TextView) vi.findViewById(R.id.textViewName);
			textViewName.setText(booking.getPassenger());

			TextView textViewDate = (TextView) vi.findViewById(R.id.textViewDate);
			textViewDate.setText(booking.getText_date_pickup());

			
			TextView textViewHour = (TextView) vi.findViewById(R.id.textViewHour);
			TextView textViewHourTitle = (TextView) vi.findViewById(R.id.textView5);

			
			// Hours views are shown for per-hour bookings and hidden otherwise, so recycled rows
			// never keep another booking's hours.
			if(booking.isPer_hours ()){
				textViewHour.setText(booking.getHours() + " hora(s)");
				textViewHour.setVisibility(View.VISIBLE);
				textViewHourTitle.setVisibility(View.VISIBLE);

			}
			else{
				textViewHour.setVisibility(View.GONE);
				textViewHourTitle.setVisibility(View.GONE);
			}

			// The passenger count text is always set, even when service type 1 hides its layout.
			TextView textViewPax = (TextView) vi.findViewById(R.id.textView6);
			textViewPax.setText(booking.getPax() + " persona(s)");




			// Captured as final for the listener; setting the listener on every getView call
			// replaces the one left from the row's previous booking.
			final String booking_id = booking.getId();

			Button btnNewService = (Button) vi.findViewById(R.id.btnNewService);
			
		      btnNewService.setOnClickListener(new View.OnClickListener() {
		         public void onClick(View v) {
						new AcceptBookingAsyncTask(activityWeakRef).execute(booking_id, session);

		         }
		     });
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return vi;
	}
	/**
	 * Runs the accept request off the UI thread behind a modal spinner, then reports the result
	 * and schedules the pickup reminder through the outer adapter's fields and
	 * generateNotification.
	 */
	private class AcceptBookingAsyncTask extends AsyncTask<String, Void, JSONObject> {

		private ProgressDialog 	pd;
		String					error = "";
		private final WeakReference<ReservedAvailableActivity>		activityWeakRef;

		public AcceptBookingAsyncTask(WeakReference<ReservedAvailableActivity>	activityWeakRef) {
			this.activityWeakRef = activityWeakRef;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog shows a bare ProgressBar as content and cannot be dismissed by the user,
			// so only hideProgress removes it.
			pd = ProgressDialog.show(activityWeakRef.get(), null, null);
			pd.setContentView(new ProgressBar(activityWeakRef.get()));
			pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pd.setCanceledOnTouchOutside(false);
			pd.setCancelable(false);
			pd.setMessage("");
			pd.show();
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			ArrayList<String> args = new ArrayList<String>();
			// params[0] is the booking id and params[1] the session token, in the order the row's
			// click listener passes them. The list given to ServerHelper.poster has the URL first
			// and the token as a session_token:value entry second.
			args.add(Constants.SERVER + "bookings/" + params[0]+ "/accept");
			args.add("session_token:" + params[1]);
			return ServerHelper.poster(args.get(0), args, activityWeakRef.get(), true);
		}

		@Override
		protected void onCancelled(){

			Log.d("cancel", String.format("mAsyncTask - onCancelled: isCancelled = %b, FlagCancelled = %b",isCancelled(),1));
			super.onCancelled();
			hideProgress();

		}

		/**
		 * Dismisses only while the activity is alive and not finishing; errors from dismiss are
		 * swallowed.
		 */
		private void hideProgress() {
			if(	activityWeakRef.get() != null && !activityWeakRef.get().isFinishing()	) {
				try{
					if(pd!=null && pd.isShowing()) {
						pd.dismiss();
					}
				}catch(Exception ex){

				}
			}
		}

		@Override
		protected void onPostExecute(JSONObject object) {
			hideProgress();
			if (object == null) {
				Toast.makeText(activityWeakRef.get(), activityWeakRef.get().getResources().getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
			}else {
				try {
					String messageError = object.getString("error");
					if (!messageError.equals(""))
					{
						Toast.makeText(activityWeakRef.get(),messageError, Toast.LENGTH_SHORT).show();
						return;
					}
				} catch (JSONException e) {
					// ignore
				}

				Log.i(TAG, "sh obj accept object=" + object);
				String desired_pickup_time = "";

				try {
					desired_pickup_time = object.getString("desired_pickup_time");
				} catch (JSONException e) {
					// ignore
				}

				try{
					passengerName = object.getString("name");
				} catch (JSONException e) {
					// ignore
				}

				try{
					pickupAddress = object.getString("address");
				} catch (JSONException e) {
					// ignore
				}

				Log.i(TAG, "sh 1 desired_pickup_time2=" + desired_pickup_time);

                // Parses in the device's default time zone; a value ending in T14:05:00 yields
                // pickupTime "14:05". On a parse failure pickupDate stays null, which suppresses
                // the reminder below.
                SimpleDateFormat sourceFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

				pickupDate = null;
				try{

					Log.i(TAG, "sh 0 desired_pickup_time2=" + desired_pickup_time);
					pickupDate = sourceFormat.parse(desired_pickup_time);
					SimpleDateFormat postFormater = new SimpleDateFormat("HH:mm");
					pickupTime = postFormater.format(pickupDate).toUpperCase();

					Log.i(TAG, "sh 1 newDateStr=" + pickupTime);
				} catch (ParseException e) {
					Log.i(TAG, "sh 2 e=" + e);
				}


				Date currentDate = new Date(System.currentTimeMillis());
				// Time until five minutes before pickup
				final long reminderDelay = pickupDate == null ? 0L : pickupDate.getTime() - currentDate.getTime()  - 300000l;

				Log.i(TAG, "sh timer diff2=" + reminderDelay);
				// Built now as a final local, so the timer later shows and speaks this text
				// regardless of later changes to the fields.
				final String message =  "Le recordamos que a las " + pickupTime + " horas, tiene un servicio agendado a nombre de " + passengerName+ ", en " + pickupAddress;

				// The reminder is scheduled only if more than five minutes remain before the point
				// five minutes ahead of pickup, which means pickup must be over ten minutes away.
				// For example, pickup 20 minutes out gives reminderDelay = 1,200,000 - 300,000 = 900,000
				// ms, so the reminder fires in 15 minutes. An unparsable time leaves pickupDate null
				// and reminderDelay at 0, so no timer is set.
				if(reminderDelay > 300000l) {
					// The interval equals the whole duration, so there are no repeated ticks; the
					// timer serves only to run onFinish once after reminderDelay ms.
					new CountDownTimer(reminderDelay, reminderDelay) {

						@Override
						public void onTick(long millisuntil) {
							Log.i(TAG, "sh timer tick");
						}
						@Override
						public void onFinish() {
							DateFormat df = DateFormat.getTimeInstance();
							df.format(new Date());

							// The application context posts the notification; false makes its tap
							// open MainActivity.
							generateNotification(mContext.getApplicationContext(), message, false);

							MainActivity.speakMessage( mContext, message, 1);

						}
					}.start() ;

				}

				// Shown on every success, whether or not a reminder was scheduled; updateBookings
				// is then called on the activity.
				Toast.makeText(activityWeakRef.get(), "Este servicio se ha confirmado exitosamente. Puedes reportar ir en camino solo cuando estas a 30minutos del servicio.", Toast.LENGTH_SHORT).show();
				activityWeakRef.get().updateBookings();
			}

		}
	}
}
