/*
 * Shows a driver's reserved bookings, held as a JSON array, as list rows. Each getView call parses
 * one array element into a Booking and fills that row's destinations, service and payment icons,
 * pickup details and three buttons. The map and detail buttons call methods on the MainActivity
 * held through a weak reference. The cancel button starts a background task that posts a problem
 * report with the session token, shows a spinner meanwhile, and on success asks the activity to
 * reload its bookings. A second task uses the same dialog and response handling to post an accept
 * request.
 */
package com.quadaren.driverone.adapters;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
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
import com.quadaren.driverone.model.Booking;
import com.quadaren.driverone.util.Constants;
import com.quadaren.driverone.util.ServerHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rows map one-to-one onto the indexes of the JSON array given to the constructor; the shown code
 * never replaces that array or the token.
 */
public class ReservedBookingAdapter extends BaseAdapter{
    private Context mContext;
    // Declare Variables
    JSONArray arrayServices;
    private SharedPreferences.Editor editor;
    private LayoutInflater inflater = null;
    /**
     * Session token sent with every cancel request started from a row.
     */
    String session;
    private static final String TAG = "ReservedBookingAdapter";
    private SharedPreferences pf;
    /**
     * Weak reference to the hosting activity; click handlers and tasks call get() only when they
     * run, so they see whether the activity is still referenced at that moment.
     */
    private final WeakReference<MainActivity> mainActivityWeakRef;


    public ReservedBookingAdapter(WeakReference<MainActivity> mainActivityWeakRef, JSONArray services, String token) {
        this.mainActivityWeakRef = mainActivityWeakRef;
        // The activity must still be referenced here, since the inflater lookup below calls
        // getSystemService on this context.
        mContext = mainActivityWeakRef.get();
        session = token;
        arrayServices = services;
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // The count is the JSON array length, so an empty array gives an empty list.
        return arrayServices.length();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position as an Integer rather than the booking, so callers of getItem get
        // only the index back.
        return position;
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so an id identifies a row only until the data is reloaded.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        if (convertView == null) {
            // Inflation happens only when no recycled view is offered; a recycled view keeps every
            // setting from the row it showed before, so each field below has to be set again on
            // every pass.
            vi = inflater.inflate(R.layout.list_myservice_item, parent, false);
        }
        JSONObject obj;
        try {
            // If the element at this index is not a JSON object, the JSONException goes to the
            // outer catch and the view is returned as it was.
            obj = arrayServices.getJSONObject(position);
            // A new Booking is parsed on every bind, including re-binds while scrolling.
            final Booking booking=new Booking(obj);

            LinearLayout layout_destination=(LinearLayout)vi.findViewById(R.id.layout_destination);
            // Clears the destination rows that a recycled view still holds before adding this
            // booking's destinations.
            layout_destination.removeAllViews();
            ArrayList<TextView> destinaions = new ArrayList<>();
            if(booking!=null) {

                // Adds one horizontal row per destination, numbered from 1, so the first address
                // is labelled "Destino 1:" and an empty destination list adds no rows.
                for (int i = 0; i < booking.destination_addresses.size(); i++) {

                    LinearLayout layout = new LinearLayout(mContext);
                    layout.setOrientation(LinearLayout.HORIZONTAL);
                    layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                    TextView titleView = new TextView(mContext);

                    ViewGroup.LayoutParams lparams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    titleView.setLayoutParams(lparams);
                    titleView.setTextAppearance(mContext, android.R.style.TextAppearance_Small);
                    titleView.setText("Destino " + (i + 1) + ":");
                    titleView.setTypeface(null, Typeface.BOLD);
                    layout.addView(titleView);
                    TextView addressView = new TextView(mContext);

                    LinearLayout.LayoutParams addressParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // setMargins takes pixels, so this 5 is a pixel gap between the label and the
                    // address.
                    addressParams.setMargins(5, 0, 0, 0);
                    addressView.setLayoutParams(addressParams);
                    addressView.setTextAppearance(mContext, android.R.style.TextAppearance_Small);
                    addressView.setText(booking.destination_addresses.get(i).getAddress());
                    layout.addView(addressView);
                    layout_destination.addView(layout);
                }

                // Failures while setting the service type are only logged, and the rest of the row
                // is still filled.
                try{
                    ImageView imageView_servicetype=(ImageView)vi.findViewById(R.id.imageViewServicetype);
                    TextView textView_servicetype=(TextView)vi.findViewById(R.id.textViewServicetype);
                    // Type 2 shows the passenger icon and the pax section, and type 1 shows the
                    // messaging icon and hides that section. Any other value leaves the icon,
                    // label and pax visibility as the layout or the recycled row had them.
                    if(booking.getService_type()==2){
                        imageView_servicetype.setImageResource(R.drawable.perosna);
                        textView_servicetype.setText("Pasajero");
                        vi.findViewById(R.id.linearLayoutPax).setVisibility(View.VISIBLE);}
                    else
                    if(booking.getService_type()==1){
                        imageView_servicetype.setImageResource(R.drawable.mensajeria);
                        textView_servicetype.setText("Mensajeria");
                        LinearLayout linearLayoutPax=(LinearLayout)vi.findViewById(R.id.linearLayoutPax);
                        linearLayoutPax.setVisibility(View.GONE);
                    }
                }catch(Exception e){
                    Log.i("ReservedBookingAdapter","sh d Exception e="+e);
                }

                // Failures here are also only logged, so the payment section cannot stop the
                // fields below from being filled.
                try{
                    ImageView imageView_paymenttype=(ImageView)vi.findViewById(R.id.imageViewPaymenttype);
                    TextView textView_paymenttype=(TextView)vi.findViewById(R.id.textViewPaymenttype);
                    // Payment types 2 and 3 have their icon and label; other values show the
                    // layout's "Efectivo" with no icon, also on a recycled row.
                    if(booking.getPayment()==Booking.VOUCHER){
                        imageView_paymenttype.setImageResource(R.drawable.vale);
                        textView_paymenttype.setText("Vale");}
                    else
                    if(booking.getPayment()==Booking.CARD){
                        imageView_paymenttype.setImageResource(R.drawable.tarjeta);
                        textView_paymenttype.setText("Tarjeta de crédito");
                    }
                    else{
                        imageView_paymenttype.setImageDrawable(null);
                        textView_paymenttype.setText("Efectivo");
                    }
                }catch(Exception e){
                    Log.i("ReservedBookingAdapter","sh d Exception e="+e);
                }

            // These lookups are outside the inner try blocks, and getView catches only
            // JSONException, so any other failure here leaves getView.
            TextView textViewAddress1=(TextView)vi.findViewById(R.id.textViewAddress1);
            textViewAddress1.setText(booking.getAddress());
            TextView textViewName=(TextView)vi.findViewById(R.id.textViewName);
            textViewName.setText(booking.getPassenger());
            TextView textViewDate=(TextView)vi.findViewById(R.id.textViewDate);
            textViewDate.setText(booking.getText_date_pickup());
            TextView textViewHour=(TextView)vi.findViewById(R.id.textViewHour);
                TextView textViewHourTitle=(TextView)vi.findViewById(R.id.textView5);
                // Hour-based bookings show the hour count and its title. Other bookings hide both,
                // so a recycled row never shows a previous booking's hours.
                if(booking.isPer_hours())
                {   textViewHour.setText(booking.getHours()+" hora(s)");
                    textViewHour.setVisibility(View.VISIBLE);
                    textViewHourTitle.setVisibility(View.VISIBLE);
                }
                else
                {
                    textViewHour.setVisibility(View.GONE);
                    textViewHourTitle.setVisibility(View.GONE);}

                TextView textViewPax=(TextView)vi.findViewById(R.id.textView6);
                // The pax text is set for every service type, even when a messaging booking has
                // the pax section hidden.
                textViewPax.setText(booking.getPax() + " persona(s)");

            Button btnCancel=(Button)vi.findViewById(R.id.btnCancel);
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The three arguments must stay in this order, because doInBackground reads
                    // them as params[0] booking id, params[1] session token and params[2] problem
                    // code, here 201.
                    new CancelBookingAsyncTask(mainActivityWeakRef).execute(booking.getId(), session, "201");

                }
            });

                Button btnMap=(Button)vi.findViewById(R.id.btnMap);
                // Map button state by minutes until pickup: 3 or less, negatives included, is red
                // and enabled; exactly 4 is blue and disabled; 5 or more is grey and disabled.
                long minutes=booking.getMinutesUntilPickup();
                if(minutes<=3){
                    btnMap.setBackgroundResource(R.drawable.red_button);
                    btnMap.setEnabled(true);
                    Log.i("ReservedBookingAdapter","sh minutes="+minutes + " red_button");
                }
                else
                if(minutes>3 && minutes<5){
                    btnMap.setBackgroundResource(R.drawable.blue_button);
                    btnMap.setEnabled(false);
                    Log.i("ReservedBookingAdapter","sh minutes="+minutes + " blue_button");
                }
                else
                if(minutes>=5){
                    btnMap.setBackgroundResource(R.drawable.grey_button);
                    btnMap.setEnabled(false);
                    Log.i("ReservedBookingAdapter","sh minutes="+minutes + " grey_button");
                }
                else{
                    btnMap.setBackgroundResource(R.drawable.grey_button);
                    btnMap.setEnabled(true);
                    Log.i("ReservedBookingAdapter","sh minutes="+minutes + " grey_button");
                }

                // The listener is replaced on every bind, so a recycled button always acts on the
                // booking it now shows. get() is called at click time, so the activity must still
                // be referenced then.
                btnMap.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.i("ReservedBookingAdapter","sh btnMap booking_id="+ booking.getId());
                        mainActivityWeakRef.get().onTheWay(booking);

                    }
                });

                // Like the map button, this listener captures this row's booking and is replaced
                // on each bind.
                Button btnDetail=(Button)vi.findViewById(R.id.btnDetail);
                btnDetail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Log.i("ReservedBookingActivity","sh in btnDetail create booking_id=" + booking.getId());
                        mainActivityWeakRef.get().AssignDetailScreen(booking);

                    }
                });

            }

        } catch (JSONException e) {
            // On a JSON error only the stack trace is printed, and the inflated or recycled view
            // is still returned.
            e.printStackTrace();
        }
        return vi;
    }

    /**
     * Runs in order: onPreExecute shows a blocking spinner, doInBackground posts the problem
     * report off the UI thread, and onPostExecute or onCancelled closes the spinner. Only
     * onPostExecute reports the result.
     */
    private class CancelBookingAsyncTask extends AsyncTask<String, Void, JSONObject> {
        /**
         * Created in onPreExecute and closed only through hideProgress.
         */
        private ProgressDialog pd;
        private final WeakReference<MainActivity> mainActivityWeakRef;
        String error="";

        public CancelBookingAsyncTask(WeakReference<MainActivity>mainActivityWeakRef){
            this.mainActivityWeakRef = mainActivityWeakRef;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is shown with no title or message and its content is swapped for a bare
            // ProgressBar. Because it is not cancelable, the user cannot dismiss it while the
            // request runs.
            pd = ProgressDialog.show(mainActivityWeakRef.get(), null, null);
            pd.setContentView(new ProgressBar(mainActivityWeakRef.get()));
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setCanceledOnTouchOutside(false);
            pd.setCancelable(false);
            pd.setMessage("");
            pd.show();
        }
        /**
         * The first list entry is the endpoint URL, built from the booking id. The following
         * entries are "key:value" strings for the session token and the problem code, and the URL
         * is also passed separately as the first argument.
         */
        protected JSONObject doInBackground(String... params) {
            JSONObject json;
            ArrayList<String> args=new ArrayList<String>();
            args.add(Constants.SERVER + "stx/bookings/"+params[0] +"/problem");
            args.add("session_token:"+params[1]);
            args.add("problem:"+params[2]);
            // Whatever poster returns goes to onPostExecute, which treats null as a connection
            // failure.
            json = ServerHelper.poster(args.get(0), args, mainActivityWeakRef.get(), true);

            return json;

        }//do in background

        @Override
        protected void onCancelled() {
            Log.d("cancel", String.format("mAsyncTask - onCancelled: isCancelled = %b, FlagCancelled = %b", isCancelled(), 1));
            super.onCancelled();
            hideProgress();
        }

        /**
         * The dialog is closed only while the activity is referenced and not finishing. Any
         * exception thrown by dismiss is ignored, so closing the spinner can never fail the
         * callback.
         */
        private void hideProgress() {
            if (mainActivityWeakRef.get() != null && !mainActivityWeakRef.get().isFinishing()) {
                try {
                    if (pd != null) { if (pd.isShowing()) {pd.dismiss();}}
                } catch (Exception e) {
                }
            }
        }
        @Override
        protected void onPostExecute(JSONObject object) {
            hideProgress();
            // A null response shows the app's connection error string and ends handling without a
            // reload.
            if(object==null){
                Toast.makeText(mainActivityWeakRef.get(), mainActivityWeakRef.get().getResources().getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
            }
            else{
                try {
                    // A non-empty "error" value is shown and ends handling. A missing key throws
                    // JSONException, which is ignored so the check goes on to "failcode".
                    String messageError =object.getString("error");
                    if(!messageError.equals("")){
                        Toast.makeText(mainActivityWeakRef.get(), messageError, Toast.LENGTH_SHORT).show();
                        return;
                    }
                } catch (JSONException e) {
                }

                try {
                    // Same rule for "failcode". For example, {"error":"","failcode":"X"} shows "X"
                    // and skips the reload, while a response with neither key counts as success.
                    String messageError =object.getString("failcode");
                    if(!messageError.equals("")){
                        Toast.makeText(mainActivityWeakRef.get(), messageError, Toast.LENGTH_SHORT).show();
                        return;
                    }
                } catch (JSONException e) {
                }
                Toast.makeText(mainActivityWeakRef.get(), "Servicio cancelado con éxito.", Toast.LENGTH_SHORT).show();
                // The reload runs only after both checks pass, and it calls get() again, so the
                // activity must still be referenced when the task finishes.
                mainActivityWeakRef.get().updateBookings();
            }

        }
    }
    /**
     * Same spinner, lifecycle and null handling as the cancel task. The request sends only the
     * booking id and session token, and only the "error" key is checked before success.
     */
    private class AcceptBookingAsyncTask extends AsyncTask<String, Void, JSONObject> {
        private ProgressDialog pd;
        private final WeakReference<MainActivity> mainActivityWeakRef;
        String error="";

        public AcceptBookingAsyncTask(WeakReference<MainActivity>mainActivityWeakRef){
            this.mainActivityWeakRef = mainActivityWeakRef;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = ProgressDialog.show(mainActivityWeakRef.get(), null, null);
            pd.setContentView(new ProgressBar(mainActivityWeakRef.get()));
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setCanceledOnTouchOutside(false);
            pd.setCancelable(false);
            pd.setMessage("");
            pd.show();
        }
        protected JSONObject doInBackground(String... params) {
            JSONObject json;
            ArrayList<String> args=new ArrayList<String>();
            // params[0] is the booking id for the accept URL and params[1] is the session token;
            // no third parameter is read.
            args.add(Constants.SERVER + "stx/bookings/"+params[0] +"/accept");
            args.add("session_token:"+params[1]);
            json = ServerHelper.poster(args.get(0), args, mainActivityWeakRef.get(), true);

            return json;

        }//do in background

        @Override
        protected void onCancelled() {
            Log.d("cancel", String.format("mAsyncTask - onCancelled: isCancelled = %b, FlagCancelled = %b", isCancelled(), 1));
            super.onCancelled();
            hideProgress();
        }

        private void hideProgress() {
            if (mainActivityWeakRef.get() != null && !mainActivityWeakRef.get().isFinishing()) {
                try {
                    if (pd != null) { if (pd.isShowing()) {pd.dismiss();}}
                } catch (Exception e) {
                }
            }
        }
        @Override
        protected void onPostExecute(JSONObject object) {
            hideProgress();
            if(object==null){
                Toast.makeText(mainActivityWeakRef.get(), mainActivityWeakRef.get().getResources().getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
            }
            else{
                try {
                    String messageError =object.getString("error");
                    if(!messageError.equals("")){
                        Toast.makeText(mainActivityWeakRef.get(), messageError, Toast.LENGTH_SHORT).show();
                        return;
                    }
                } catch (JSONException e) {
                }

                // Any response without a non-empty "error", including one that has a failcode, is
                // reported as confirmed and triggers a booking reload.
                Toast.makeText(mainActivityWeakRef.get(), "Este servicio se ha confirmado exitosamente.", Toast.LENGTH_SHORT).show();
                mainActivityWeakRef.get().updateBookings();
            }

        }
    }
}
