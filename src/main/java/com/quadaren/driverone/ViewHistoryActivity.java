/*
 * Shows the driver's past bookings as a list that grows page by page as the user scrolls, filtered
 * by a payment-method spinner. onCreate reads the session token from the "stx.driver" preferences
 * and hooks the list's load-more callback. That callback and a filter change both start
 * GetHistoryAsyncTask, which builds a GET URL from the shared fields currentPage,
 * paymetMethodSelected and token, and yields the bookings as a JSON array or null. onPostExecute
 * turns each booking into a string map in the shared list, advances currentPage and refreshes the
 * adapter. It also wires item taps to open ViewHistoryDetailActivity with that booking's raw
 * fields as extras.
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
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import com.costum.android.widget.LoadMoreListView;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.quadaren.driverone.adapters.listviewAdapter;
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
import java.util.List;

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

public class ViewHistoryActivity extends ActionBarActivity {

	LoadMoreListView lview;
    Context mContext;
    MixpanelAPI mixpanel;

    
    /**
     * Rows shown by the list view, one map per booking. The adapter and the item-click handler use
     * this same object, so position n in the view is list.get(n).
     */
    public ArrayList<HashMap<String,String>> list;
    
	private SharedPreferences pf;
	/**
	 * Sent as session_token in every request; it is "nokey" when no token has been stored.
	 */
	String token="";
	
	listviewAdapter adapter;
	
    private ProgressDialog pd;
    
    private Spinner spinner1;
    
    /**
     * Holds the spinner position, used as the filter code: 0 requests all bookings, 1 cash only, 2
     * payment methods 2 and 3, and any other value falls back to the unfiltered URL.
     */
    public int paymetMethodSelected = 0; //All by default
    /**
     * Next page to request, starting at 1. It advances only after a non-null response, so a failed
     * load asks for the same page again next time. Page 1 is also what makes onPreExecute show the
     * blocking dialog.
     */
    public int currentPage = 1;
    /**
     * Last filter that triggered a reload. Starting at 10, outside the spinner positions 0–2,
     * makes the first selection the spinner reports differ from it, so that selection loads the
     * first page.
     */
    public int spinner_old = 10;
    /** The last page load started; a filter change cancels it so its rows are not added. */
    private AsyncTask<Void, Void, JSONArray> task;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history);

        mixpanel = MixpanelAPI.getInstance(this, Constants.MIXPANEL_TOKEN);
		pf = getSharedPreferences("stx.driver", Context.MODE_PRIVATE);
		token = pf.getString("token", "nokey");

        mContext = this;
        
        ActionBar bar = getSupportActionBar();
        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        bar.setDisplayHomeAsUpEnabled(true);

        list = new ArrayList<HashMap<String, String>>();
        lview = (LoadMoreListView) findViewById(R.id.listview);


        
        // Runs when the list asks for more rows. Each call starts a new task and stores it in
        // task, so a later filter change can cancel the most recent load.
        lview.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
	        public void onLoadMore() {
	    		task = new GetHistoryAsyncTask(mContext).execute();
	        }
        });

		addItemsOnSpinner1();

    }

	// add items into spinner dynamically
	public void addItemsOnSpinner1() {
 
		// Spinner labels in position order: all, cash, and vouchers plus credit card. The order
		// must match the filter codes used in doInBackground.
		spinner1 = (Spinner) findViewById(R.id.spinner1);
		List<String> listSpinner = new ArrayList<String>();
		listSpinner.add("Todos");
		listSpinner.add("Efectivo");
		listSpinner.add("Vales y Tarjeta de Crédito");
		 
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
			android.R.layout.simple_spinner_item, listSpinner);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner1.setAdapter(dataAdapter);
 
		spinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
 
		  @Override
		  public void onItemSelected(AdapterView<?> parent, View view,
		    int position, long id) {
			// ArrayAdapter item ids equal positions, so id is 0, 1 or 2, in the same order as the
			// labels.
			paymetMethodSelected = (int) id;
			// Reload from the first page only when the filter changes
			if (spinner_old != paymetMethodSelected) {
				spinner_old = paymetMethodSelected;
				
				if (task != null) task.cancel(true);
				// Back to page 1, which also makes the new task show the progress dialog again.
				currentPage = 1;
				list.clear();
				// Scrolls back to the top before the first page of the new filter arrives.
				lview.setSelection(0);
				
	    		task = new GetHistoryAsyncTask(mContext).execute();
			}
		  }
		 
		  @Override
		  public void onNothingSelected(AdapterView<?> parent) {
		 
		  }
		});
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

           case android.R.id.home:
               finish();
               return true;

           default:
               return super.onOptionsItemSelected(item);
       }
    }
    
    /**
     * Fetches one page of bookings off the UI thread and appends them to list on the UI thread. It
     * reads currentPage, paymetMethodSelected and token when it runs, not when it is constructed.
     */
    private class GetHistoryAsyncTask extends AsyncTask<Void, Void, JSONArray> {
    	Context context;
    	String error="";

    	public GetHistoryAsyncTask(Context context) {
    		this.context = context;
    	}
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

       		// The dialog is shown only for a first page. It is non-cancelable and stays up until
       		// onPostExecute dismisses it.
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
        @Override
        protected JSONArray doInBackground(Void... param) {

            HttpClient httpclient = new DefaultHttpClient();
            HttpGet httpget = new HttpGet();

            try {
            	// Example: filter 2 on page 3 requests
            	// stx/bookings?page=3&session_token=<token>&payment_method_in=2,3 under
            	// Constants.SERVER.
            	if (paymetMethodSelected == 0) {
            		httpget.setURI(new URI(Constants.SERVER + "stx/bookings?page=" + currentPage + "&session_token=" + token ));
            		} else if (paymetMethodSelected == 1) {  //Filter by Cash
                      httpget.setURI(new URI(Constants.SERVER + "stx/bookings?page=" + currentPage + "&session_token=" + token + "&payment_method_in=1"));
                    } else if (paymetMethodSelected == 2) {  //Filter by Vales y Tarjetas
                      httpget.setURI(new URI(Constants.SERVER + "stx/bookings?page=" + currentPage + "&session_token=" + token + "&payment_method_in=2,3"));
                    } else {  //Default show all
                      httpget.setURI(new URI(Constants.SERVER + "stx/bookings?page=" + currentPage + "&session_token=" + token ));
                    }


                String userCredentials = "API_USER:API_SECRET";
                // NO_WRAP keeps Base64 from adding line breaks, which would break the header
                // value.
                String basicAuth = "Basic " + Base64.encodeToString(userCredentials.getBytes(), Base64.NO_WRAP);
                httpget.setHeader("Authorization", basicAuth);

                HttpResponse response = httpclient.execute(httpget);
                HttpEntity entity = response.getEntity();
                
               	// Any status other than 200 is thrown and caught below, so it ends as a null
               	// result and the connection error is shown.
               	if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
               	   	// The body must be a JSON array at the top level; anything else throws
               	   	// JSONException, which is caught below.
               	   	return new JSONArray(EntityUtils.toString(entity));
               	} else {
               		throw new Exception("("+response.getStatusLine().getStatusCode()+")");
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
                // Runs on every path, including the return from the try block. Each task builds
                // and closes its own client.
                httpclient.getConnectionManager().shutdown();
            }
            // Reached after any exception: a bad URI, a network failure, a non-200 status or a
            // body that is not a JSON array. The null result makes onPostExecute show the
            // connection-error toast.
            return null;
        }
        @Override
        protected void onPostExecute(JSONArray response) {
            try{
                // pd holds the dialog from the last first-page load. The isShowing check makes
                // this a no-op for later pages, and exceptions from dismiss are ignored.
                if( pd != null && pd.isShowing() ){
                    pd.dismiss();
                }
            }catch(Exception e){
            }
                if(response != null) {
                    // The page counts as loaded before its items are parsed, so a page whose
                    // bookings all fail to parse is still skipped next time.
                    currentPage = currentPage + 1;

                    for(int i=0;i<response.length();i++){
                        try {
                            JSONObject obj = response.getJSONObject(i);
                            HashMap<String,String> temp = new HashMap<String, String>();

                            String address = obj.getString("address");
                            String Second  = obj.getString("desired_pickup_time");


							try
							{
								// 2014-12-06T18:08:17 -> 2014-12-06 18:08
								SimpleDateFormat postFormater = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
								// If parsing fails, Second keeps the raw server string.
								Date newDate = postFormater.parse( Second );
								postFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm");
								String newDateStr = postFormater.format(newDate);
								newDateStr = newDateStr.toUpperCase();

								Second = newDateStr;

							}
							catch (ParseException e)
							{
							}


                                String payment_method  = obj.getString("payment_method");

                                String finalCost = "";
                                // Falls back to driver_cost when final_cost is missing or empty.
                                // If final_cost is missing and driver_cost too, the JSONException
                                // thrown from the catch below skips the whole booking.
                                try {
                                  // Si `final_cost` no existe o está vacío se usa `driver_cost`
                                  finalCost = obj.getString("final_cost");
                                  // optString yields "" when driver_cost is missing, so an empty
                                  // final_cost with no driver_cost leaves finalCost empty.
                                  String driver_cost = obj.optString("driver_cost");
                                  Log.i("ViewHistoryAct", "final_cost=" + finalCost);
                                  if ( finalCost.length() < 1) {
                                    finalCost = driver_cost;

                                    Log.i("ViewHistoryAct", "final_cost= driver_cost=" + finalCost);
                                  }
                                }

                                catch (Exception e)
                                {
                                  finalCost = obj.getString("driver_cost");

                                  Log.i("ViewHistoryAct", "final_cost= driver_cost=" + finalCost + " Exception final_cost e=" + e);
                                }


                            // Each getString from here on throws JSONException when its key is
                            // missing. The catch below then drops the whole booking, and the other
                            // bookings are still added.
                            String payment_to_driver_method  = obj.getString("payment_to_driver_method");
                            // Raw fields under their API names, read back by the item-click
                            // handler for the detail screen.
                            temp.put("address",obj.getString("address"));
                            temp.put("closed_at",obj.getString("desired_pickup_time"));
                            temp.put("passenger_name",obj.getString("passenger_name"));
                            temp.put("payment_method",obj.getString("payment_method"));
                            temp.put("final_cost",finalCost);
                            temp.put("paid_to_driver_at",obj.getString("paid_to_driver_at"));
                            temp.put("payment_to_driver_method",obj.getString("payment_to_driver_method"));

                            // First to Fourth and Paymetmethod hold the display values: the
                            // address, the reformatted pickup time, the cost and the payment
                            // labels.
                            temp.put("First",address);
                            temp.put("Second",Second);
                            
        	                 DecimalFormatSymbols simbolo = new DecimalFormatSymbols();
        	                 simbolo.setDecimalSeparator('.');
        	                 simbolo.setGroupingSeparator(',');
        	                 // With '.' as the decimal point and ',' for grouping: "1234.5" gives
        	                 // "1,234.5", "1234567.891" gives "1,234,567.89", and "80.00" gives
        	                 // "80" because ## drops trailing zeros.
        	                 DecimalFormat formateador = new DecimalFormat("###,###.##",simbolo);

        	                try
        	                    {
				                  // Añadimos miles
				                  double d = Double.parseDouble(finalCost);
				                  temp.put("Third","$" + formateador.format(d));   
        	                    }
        	                    catch (Exception e)
					{
        	                    	 // A cost that is not a number, including an empty one, is
        	                    	 // shown as "$" plus the raw text, so "" becomes "$".
        	                    	 temp.put("Third","$" + finalCost);
					}
                            
        	                 
                            // Codes other than 1, 2 and 3 leave Fourth unset.
                            if(payment_method.equals("1"))
                            	temp.put("Fourth","Efectivo");
                            else if (payment_method.equals("2"))
                            	temp.put("Fourth","Vale");
                            else if (payment_method.equals("3"))
                            	temp.put("Fourth","Tarjeta");
                            
                            // An empty code maps to a single space. Codes outside 0–3 leave
                            // Paymetmethod unset.
                            if(payment_to_driver_method.equals(""))
                            	temp.put("Paymetmethod"," "); 
                            else if(payment_to_driver_method.equals("0"))
                             	temp.put("Paymetmethod","En cuenta");
                            else if (payment_to_driver_method.equals("1"))
                            	temp.put("Paymetmethod","TaxiCard");
                            else if (payment_to_driver_method.equals("2"))
                            	temp.put("Paymetmethod","Efectivo");
                            else if (payment_to_driver_method.equals("3"))
                            	temp.put("Paymetmethod","Banco");

    	                    list.add(temp);
                            
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        
                    }
                } else {
                    // On failure the rows already in list stay, and currentPage is unchanged.
                    Toast.makeText(mContext, R.string.connection_error, Toast.LENGTH_SHORT).show();
                }
                    // The first completed load creates the adapter over list. Later loads hand it
                    // the same list and notify, which also redraws after list.clear() on a filter
                    // change.
                    if (lview.getAdapter() == null) {
                    	adapter = new listviewAdapter(mContext, list);
                   	lview.setAdapter(adapter);
            } else {
        		adapter.setList(list);
            	adapter.notifyDataSetChanged();
            }
            	
            // Tells the list that this load has ended, so it can ask for the next page.
            lview.onLoadMoreComplete();
            
            // The listener is replaced after every load. It sends the raw values stored under the
            // API names, not the display strings, so the detail screen formats them itself.
            lview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, final View view,
                    int position, final long id) {

                                Intent i = new Intent(getApplicationContext(), ViewHistoryDetailActivity.class);
                                HashMap<String, String> map =list.get(position);
                                String address = map.get("address");
                                String closed_at = map.get("closed_at");
                                String passenger_name = map.get("passenger_name");
                                String payment_method = map.get("payment_method");
                                String final_cost = map.get("final_cost");
                                String paid_to_driver_at = map.get("paid_to_driver_at");
                                String payment_to_driver_method = map.get("payment_to_driver_method");
                                        
                                i.putExtra("address", address);
                                i.putExtra("closed_at", closed_at);
                                i.putExtra("passenger_name", passenger_name);
                                i.putExtra("payment_method", payment_method);
                                i.putExtra("final_cost", final_cost);
                                i.putExtra("paid_to_driver_at", paid_to_driver_at);
                                i.putExtra("payment_to_driver_method", payment_to_driver_method);

                                startActivity(i);
                        }
            });

        }

    }
    
}
