/*
 * Fetches the Taxicard statement from the server in one authenticated GET and shows it. onCreate
 * starts GetTransactionsAsyncTask. Its doInBackground stores the balance and last-update text in
 * activity fields and returns the items array. Its onPostExecute, on the UI thread, fills those
 * two views and turns each item into a map of strings appended to list. The same list backs both
 * the adapter and the item-click handler, which forwards a tapped row's map as extras to
 * ViewTransactionsDetailActivity.
 */
package com.quadaren.driverone;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.costum.android.widget.LoadMoreListView;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.quadaren.driverone.adapters.listviewTransactionAdapter;
import com.quadaren.driverone.util.Constants;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the Taxicard statement: the balance, the time of its last update and a list of
 * transactions, fetched in one request by GetTransactionsAsyncTask.
 */
public class ViewTransactionsActivity extends ActionBarActivity {
    
    listviewTransactionAdapter adapter;
    LoadMoreListView lview;
    Context mContext;
    /**
     * Rows in display order. Each map holds raw JSON values under the detail screen's extra names,
     * plus the formatted First, Second and Third columns. The adapter and the click handler share
     * this list, so a click position indexes both.
     */
    public ArrayList<HashMap<String, String>> list;
    MixpanelAPI mixpanel;
    private ProgressDialog pd;
    String token = "";
    public int paymetMethodSelected = 0;
    /**
     * Starts at 1 and rises by one after each response that parses. Only page 1 shows the blocking
     * dialog, and the request itself carries no page number.
     */
    public int currentPage = 1;

    private SharedPreferences pf;

    private Spinner spinner1;
    public int spinner_old = 10;

    /**
     * Written on the background thread in doInBackground and read in onPostExecute, which
     * AsyncTask runs after doInBackground returns.
     */
    public String current_balance;
    public String last_update_balance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_transactions);

        setTitle("Extracto Taxicard");

        final ActionBar actionBar = getSupportActionBar();

        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayHomeAsUpEnabled(true);

        mixpanel = MixpanelAPI.getInstance(this, Constants.MIXPANEL_TOKEN);

        pf = ViewTransactionsActivity.this.getSharedPreferences("stx.driver", MODE_PRIVATE);

        // Falls back to "nokey" when no session token is stored, and that value is still sent in
        // the query string.
        token = pf.getString("token", "nokey");
        
        mContext = this;
        list = new ArrayList<HashMap<String, String>>();

        lview = (LoadMoreListView) findViewById(R.id.listview);

        // A tap opens the detail with the row's raw values, under the extras' names.
        lview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i = new Intent(ViewTransactionsActivity.this, ViewTransactionsDetailActivity.class);
                for (String key : list.get(position).keySet()) {
                    i.putExtra(key, list.get(position).get(key));
                }
                startActivity(i);
            }
        });

        // Started only after list and lview are set, since onPostExecute appends to list and
        // attaches the adapter to lview.
        new GetTransactionsAsyncTask(mContext).execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        
        return super.onOptionsItemSelected(item);
    }

    /**
     * Loads the statement off the UI thread. It returns the items array, or null on any failure;
     * on null no rows are added, but the adapter is still attached and the load state is cleared.
     */
    private class GetTransactionsAsyncTask extends AsyncTask<Void, Void, JSONArray> {
        Context context;
        String error = "";

        public GetTransactionsAsyncTask(Context context) {
            this.context = context;
        }

        protected void onPreExecute() {
            super.onPreExecute();

            // Only the first load blocks the screen with a spinner that cannot be cancelled or
            // dismissed by touch.
            if (currentPage == 1) {
                pd = ProgressDialog.show(mContext, null, null);
                pd.setContentView(new ProgressBar(mContext));
                pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                pd.setCanceledOnTouchOutside(false);
                pd.setCancelable(false);
                pd.setMessage("");
                pd.show();
            }
        }

        protected JSONArray doInBackground(Void... voids) {
            HttpClient httpclient = new DefaultHttpClient();
            HttpGet httpget = new HttpGet();

            // Every failure below, including a non-200 status, is caught and printed, and ends in
            // the null return.
            try {
                httpget.setURI(new URI(Constants.SERVER + "stx/taxicard_transactions?session_token="
                    + token));

                // HTTP Basic auth: the user:password pair is Base64 encoded with NO_WRAP so the
                // header value stays on one line.
                String credentials = "API_USER:API_PASSWORD";
                String base64 = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);

                httpget.setHeader("Authorization", "Basic " + base64);

                HttpResponse response = httpclient.execute(httpget);
                HttpEntity entity = response.getEntity();

                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    JSONObject objResponse = new JSONObject(EntityUtils.toString(entity));

                    // The balance gets a "$" prefix here, while the update time is shown exactly
                    // as sent.
                    current_balance = "$" + objResponse.getString("current_balance");
                    last_update_balance = objResponse.getString("last_update_balance");

                    // The cast throws ClassCastException if items is not an array, and the general
                    // catch turns that into null.
                    return (JSONArray) objResponse.get("items");
                } else {
                    // A non-200 status becomes an exception so it shares the null return path; the
                    // status code appears only in the printed trace.
                    throw new Exception("(" + response.getStatusLine().getStatusCode() + ")");
                }
            } catch (URISyntaxException e) {
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs on every path and shuts down the connections of this per-call client.
                httpclient.getConnectionManager().shutdown();
            }

            return null;
        }

        protected void onPostExecute(JSONArray transactions) {
            try {
                // Any exception from dismissing the dialog is ignored, so the rows are still
                // added.
                if (pd != null && pd.isShowing()) {
                    pd.dismiss();
                }
            } catch (Exception e2) {
            }

            if (transactions != null) {
                currentPage += 1;

                TextView textviewSaldo = (TextView) findViewById(R.id.textView_servicetype);
                TextView textviewActualizacion = (TextView) findViewById(R.id.textView2);

                textviewSaldo.setText(current_balance);
                textviewActualizacion.setText(last_update_balance);

                // Each item is read on its own, so a missing field throws JSONException that skips
                // only that item.
                for (int i = 0; i < transactions.length(); i++) {
                    try {
                        JSONObject transaction = transactions.getJSONObject(i);

                        String description = transaction.getString("description");
                        String transactionDate = transaction.getString("transaction_date");

                        // Trims the seconds for the list column, so 18:07:59 shows as 18:07. If
                        // parsing fails, Second keeps the raw string.
                        SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                        try{
                            Date parsedDate = formater.parse(transactionDate);
                                    
                            SimpleDateFormat postFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                            String newDateStr = postFormater.format(parsedDate).toUpperCase();

                            transactionDate= newDateStr;

                        }catch(ParseException pe){
                        }

                        String amount = transaction.getString("amount");
                        String passenger = transaction.getString("description");
                        String passenger_id = transaction.getString("description");

                        HashMap<String, String> map = new HashMap<String, String>();

                        // These keys match the extras the detail activity reads. Several are
                        // filled from description, and closed_at and paid_to_driver_at both carry
                        // the unformatted transaction_date.
                        map.put("address", transaction.getString("description"));
                        map.put("closed_at", transaction.getString("transaction_date"));
                        map.put("passenger_name", transaction.getString("description"));
                        map.put("payment_method", transaction.getString("description"));
                        map.put("final_cost", transaction.getString("amount"));
                        map.put("paid_to_driver_at", transaction.getString("transaction_date"));
                        map.put("payment_to_driver_method", transaction.getString("description"));
                        map.put("First", description);
                        map.put("Second", transactionDate);

                        DecimalFormatSymbols simbolo = new DecimalFormatSymbols();
                        
                        simbolo.setDecimalSeparator('.');
                        simbolo.setGroupingSeparator(',');
                        
                        // Groups thousands with commas, uses a dot for decimals, keeps at most two
                        // decimals and drops trailing zeros. For example, 1234.5 gives "1,234.5"
                        // and 3 gives "3".
                        DecimalFormat formateador = new DecimalFormat("###,###.##", simbolo);

                        try{
                                double valuedouble = Double.parseDouble(amount);
                                String valuepre = formateador.format(valuedouble);

                                // Moves the sign before the currency symbol: -1500.25 formats as
                                // "-1,500.25" and is stored as "-$1,500.25". The regex also strips
                                // any + or ^ characters.
                                if (valuepre.indexOf("-") != -1) {
                                    String result = valuepre.replaceAll("[\\-\\+\\^]","");

                                    map.put("Third", "-$" + result);
                                }else{
                                     map.put("Third", "$" + valuepre);
                                }
                        }catch (Exception e) {
                            // An amount that does not parse as a number is shown as sent, with
                            // only a "$" prefix.
                            map.put("Third", "$" + amount);
                        }

                        map.put("Paymetmethod", "---");

                        list.add(map);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            
            // The adapter is created on the first result, and later results hand it the same list
            // and refresh it.
            if (lview.getAdapter() == null) {
                adapter = new listviewTransactionAdapter(mContext, list);
                lview.setAdapter(adapter);
            } else {
                adapter.setList(list); 
                adapter.notifyDataSetChanged();
            }

            // Clears the list view's loading state whether or not the request succeeded.
            lview.onLoadMoreComplete();
        }
    }
}
