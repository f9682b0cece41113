/*
 * Loads the bookings that are reserved and available from the server each time the screen resumes,
 * and shows them in a list. The session token is read once in onCreate from the "stx.driver"
 * preferences and goes into the request path. A new background task shows a non-cancelable spinner
 * dialog, fetches a JSON array, hides the dialog, and then either shows a connection-error toast
 * or binds a new ReservedAvailableAdapter to the list.
 */
package com.quadaren.driverone;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.quadaren.driverone.adapters.ReservedAvailableAdapter;
import com.quadaren.driverone.util.Constants;
import com.quadaren.driverone.util.ServerHelper;

import java.lang.ref.WeakReference;

import org.json.JSONArray;

public class ReservedAvailableActivity extends Activity {

    String session = "";
    Context mContext;
    SharedPreferences pf;
    private String pass;
    private int city;
    private String cedula;
    ReservedAvailableAdapter adapter;
    MixpanelAPI mixpanel;
    ListView listView;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("ReservedAvailableActivity","sh in ReservedAvailableActivity");
        setContentView(R.layout.activity_reserved_available);
        Log.i("ReservedAvailableActivity","sh in ReservedAvailableActivity");
        mContext = this;

        pf = getSharedPreferences("stx.driver", MODE_PRIVATE);
        // When no token is stored, the literal "nokey" is sent as the session token.
        session = pf.getString("token", "nokey");
        mixpanel = MixpanelAPI.getInstance(this, Constants.MIXPANEL_TOKEN);
        listView = (ListView)findViewById(R.id.listMessage);

    }
    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including right after onCreate, so coming back to the screen
        // reloads the list.
        updateBookings();
    }

    public void updateBookings(){
        // An AsyncTask can run only once, so each refresh builds a new task.
        new ReservedAvailableActivity.ReservedAvailableBookingsAsyncTask(this).execute("bookings/reserved_available?session_token="+session);
    }


    @Override
    protected void onDestroy() {
        if(mixpanel != null) {
            mixpanel.flush();
        }
        super.onDestroy();
    }

    private class ReservedAvailableBookingsAsyncTask extends AsyncTask<String, Void, JSONArray> {
        private ProgressDialog pd;
        /**
         * The task keeps the activity only through this reference, so it does not hold the
         * activity alive while the request runs.
         */
        private final WeakReference<ReservedAvailableActivity> activityWeakRef;
        String error = "";

        public ReservedAvailableBookingsAsyncTask(ReservedAvailableActivity acitivty){
            activityWeakRef = new WeakReference<ReservedAvailableActivity>(acitivty);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = ProgressDialog.show(activityWeakRef.get(), null, null);
            pd.setContentView(new ProgressBar(activityWeakRef.get()));
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // The dialog cannot be dismissed by touch or back, so the user waits until
            // hideProgress runs.
            pd.setCanceledOnTouchOutside(false);
            pd.setCancelable(false);
            pd.setMessage("");
            pd.show();
        }

        @Override
        protected void onCancelled() {
            Log.d("cancel", String.format("mAsyncTask - onCancelled: isCancelled = %b, FlagCancelled = %b", isCancelled(), 1));

            super.onCancelled();
            hideProgress();
        }

        private void hideProgress() {
            // Dismissal is skipped once the activity is gone or finishing, and any error from
            // dismiss is ignored.
            if (activityWeakRef.get() != null && !activityWeakRef.get().isFinishing()) {
                try {
                    if (pd != null && pd.isShowing()) {
                        pd.dismiss();
                    }
                }catch(Exception e){}
            }
        }

        @Override
        protected JSONArray doInBackground(String... params) {
            JSONArray response = null;
            try {
                // Any exception during the request leaves response null, and onPostExecute treats
                // that as a connection error.
                response = ServerHelper.get(params[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(JSONArray array) {
            hideProgress();
            if(array == null){
                Toast.makeText(mContext,getResources().getString(R.string.connection_error),Toast.LENGTH_LONG).show();
            } else {
                // Each successful load replaces the list's adapter with a new one built from the
                // returned array.
                adapter = new ReservedAvailableAdapter(activityWeakRef,array,session);
                listView.setAdapter(adapter);
            }
        }
    }

}
