/*
 * Shows a driver's paid-plan screens, built entirely from JSON the server returns. onCreate reads
 * the session token and starts GetPlusInfoAsyncTask, whose GET result goes to showScreen: "view" 0
 * builds the plan list and 1 builds the checkout screen. Choosing a plan or a checkout button
 * starts RequestPayAsyncTask with a plan id. Its response appears in a dialog and, unless flagged
 * as an error, is passed back to showScreen, so each server reply decides the next screen. Both
 * tasks share the pd progress dialog field and the token read once in onCreate.
 */
package com.quadaren.driverone;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.quadaren.driverone.util.Constants;
import com.quadaren.driverone.util.ServerHelper;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StxPlus1Activity extends ActionBarActivity {
	
	/**
	 * Log tag used by every Log.i call in the activity, including those inside the inner tasks.
	 */
	private String TAG="StxPlus1Activity";
		
	private SharedPreferences pf;
	
	/**
	 * Session token sent with both the info GET and the checkout POST, filled once in onCreate.
	 */
	String token="";
	
	/**
	 * Shared by both inner tasks: each onPreExecute replaces it, and whichever task finishes
	 * dismisses the dialog it currently holds.
	 */
	private ProgressDialog pd;
	
	private WebView infoWebView;
	private WebView payDialogWebView;
	private WebView payResponseWebView;
	
	private Button btnUpdate;
	
	Context mContext;
	
	ScrollView plus_screen2;
	
	LinearLayout plus_screen1;
	LinearLayout plus_screen3;
	
	LinearLayout plus_packages;
	
	TextView smart_plus_plans_text;	

	TextView textviewHeader_html;	
	TextView textviewSecond_plan_text;
	
	Button checkout_button;
	TextView textviewCheckout_text;
	
	/**
	 * The following fields are reset to 0 or "" at the start of every view-1 render, so a key
	 * missing from a later response never leaves the earlier value behind.
	 */
	private int viewResponse=0;
	private String center_html;
	private String header_html;
	private String second_plan_text;
	private String checkout_text;	
	private String checkout_button_text;

	MixpanelAPI mixpanel;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stx_plus1);
		
		mixpanel=MixpanelAPI.getInstance(this, Constants.MIXPANEL_TOKEN);
		
		pf=getSharedPreferences("stx.driver",MODE_PRIVATE);
	    // With no stored token the literal "nokey" is used and sent to the server as-is.
	    token=pf.getString("token", "nokey");
		
        mContext=this;
		
		ActionBar bar=getSupportActionBar();
        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        bar.setDisplayHomeAsUpEnabled(true);
		
        btnUpdate = (Button) findViewById(R.id.btnUpdate);    
        // The listener reads the screen fields when clicked, so it works even though they are
        // assigned only after this line.
        btnUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	plus_screen2.setVisibility(View.VISIBLE);
            	plus_screen1.setVisibility(View.GONE);
            	plus_screen3.setVisibility(View.GONE);
            }
        });
        // INVISIBLE keeps the button's space in the layout. showScreen later switches it to
        // VISIBLE or GONE from "show_upgrade_button".
        btnUpdate.setVisibility(View.INVISIBLE);
        
        infoWebView = (WebView) findViewById(R.id.webView1);
        
        plus_screen2 = (ScrollView) findViewById(R.id.plus_screen2); 
        plus_screen1 = (LinearLayout) findViewById(R.id.plus_screen1); 
        plus_screen3 = (LinearLayout) findViewById(R.id.plus_screen3);
        plus_packages = (LinearLayout) findViewById(R.id.plus_packages);
        smart_plus_plans_text = (TextView)findViewById(R.id.smart_plus_plans_text);
        
        // Screen 1 stays visible, with empty content, while the info request runs. It is what
        // remains if that request fails, since nothing else is shown then.
        plus_screen3.setVisibility(View.GONE);
        plus_screen2.setVisibility(View.GONE);        
        plus_screen1.setVisibility(View.VISIBLE);
        
        // Must run after every view lookup above, because its onPostExecute calls showScreen,
        // which uses those fields.
        new GetPlusInfoAsyncTask(mContext).execute();
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
        	// The up button and the back key behave alike: both set status 1 on GCMIntentService
        	// before finishing.
        	GCMIntentService.setStatus(1);
            this.finish();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }
	
	@Override
    public void onBackPressed() {
		 GCMIntentService.setStatus(1);
		 this.finish();
    }
	
	/**
	 * Renders a server response. viewPlus 0 builds the plan list on screen 1, and 1 fills screen 3
	 * from the same object. Any other value changes nothing. obj is final because the click
	 * listeners created here read plan ids from it later, when clicked.
	 */
	public void showScreen(int viewPlus,final JSONObject obj)
	{
		if(viewPlus==0)
		{
			plus_screen3.setVisibility(View.GONE);
			plus_screen2.setVisibility(View.GONE);
			plus_screen1.setVisibility(View.VISIBLE);
			//Check if Show Upgrade Button
			try {
				// A missing or non-boolean "show_upgrade_button" is only logged, so the button
				// keeps its previous visibility.
				boolean show_upgrade_button = obj.getBoolean("show_upgrade_button");
				if(show_upgrade_button==true)
				{
					btnUpdate.setVisibility(View.VISIBLE);
				}
				else
				{
					btnUpdate.setVisibility(View.GONE);
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			
			try {
				String info_html_view = obj.getString("info_html_view");
				infoWebView.getSettings().setJavaScriptEnabled(true);    		
	    		infoWebView.loadDataWithBaseURL("", info_html_view, "text/html", "UTF-8", "");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			try {
				String tx_smart_plus_plans_text = obj.getString("plans_text");
				smart_plus_plans_text.setText(tx_smart_plus_plans_text);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Starts empty so a missing "driver_payment_plans" key produces no packages instead of
			// aborting the render.
			JSONArray arrayPa=new JSONArray();
			try {
				 arrayPa = obj.getJSONArray("driver_payment_plans");
			} catch (JSONException e) {				
				e.printStackTrace();
			}
			
			
			
			// Plans from an earlier response are replaced, not added to.
			plus_packages.removeAllViews();
			LayoutInflater inflater = LayoutInflater.from(mContext);
			// A package missing "plan_tittle", "pay_dialog_html" or "_id" throws inside this try
			// and is skipped entirely. "plan_tittle_2" and "plan_tittle_3" are optional, and when
			// absent those views keep their layout text.
			for(int i=0;i<arrayPa.length();i++)
		     {
		        try {
		            JSONObject paquete=(JSONObject) arrayPa.get(i);
		            System.out.println(paquete.getString("plan_tittle"));
		           
		            LinearLayout layout_pa = (LinearLayout) inflater.inflate(R.layout.plus_package, null,false);
		            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		            layoutParams.setMargins(0, 15, 0, 0);
		            layout_pa.setLayoutParams(layoutParams);
		            
		            TextView paquete_tex1 = (TextView) layout_pa.findViewById(R.id.textView_servicetype);
		            paquete_tex1.setText(paquete.getString("plan_tittle"));
		            
		            try
		            {
		            	TextView paquete_tex2 = (TextView) layout_pa.findViewById(R.id.textView2);
		            	paquete_tex2.setText(paquete.getString("plan_tittle_2"));
		            }
		            catch (JSONException e)
		            {
		            }
		            try
		            {
		            	TextView paquete_tex3 = (TextView) layout_pa.findViewById(R.id.textView3);
		            	paquete_tex3.setText(paquete.getString("plan_tittle_3"));
		            }
		            catch (JSONException e)
		            {
		            }
		           
		            // Copied into final locals so each package's listener keeps its own dialog
		            // HTML and plan id. Otherwise every button would share the loop's last values.
		            final String pay_dialog_html=paquete.getString("pay_dialog_html");
		            final String driver_payment_plan_id=paquete.getString("_id");
		            // The button inside this package's inflated view, not the upgrade button.
		            Button packageButton = (Button) layout_pa.findViewById(R.id.btnUpdate);    
		            packageButton.setOnClickListener(new View.OnClickListener() {
		                @Override
		                public void onClick(View v) {		                	
		                	// requestWindowFeature must run before setContentView, which is why
		                	// the two calls are in this order.
		                	final Dialog dialog_pay = new Dialog(mContext);
		        			dialog_pay.setTitle("Smart Plus");
		        			dialog_pay.requestWindowFeature(Window.FEATURE_NO_TITLE);		        			
		        			dialog_pay.setContentView(R.layout.dialog_pay);
		        			//Determinamos el tamaño del WebView
		        			DisplayMetrics metrics=new DisplayMetrics();
		        			getWindowManager().getDefaultDisplay().getMetrics(metrics);
		        			int wwidth=metrics.widthPixels;
		        			Log.i(TAG,"sh wwidth="+wwidth);
		        			// Rebuilds the screen's dpi from its density factor: density 2.0 × 160
		        			// gives 320.
		        			int densityDpi = (int)(metrics.density * DisplayMetrics.DENSITY_DEFAULT);
		        			Log.i(TAG,"sh densityDpi="+densityDpi);
		        			// Integer division, so the factor is 2 at 160 dpi (and at 120 dpi,
		        			// since 320/120 rounds down), 1 at 213–320 dpi, and 0 above 320.
		        			int s_densitytemp=320/densityDpi;
		        			Log.i(TAG,"sh s_densitytemp="+s_densitytemp);
		        			Log.i(TAG,"sh wwidth*s_densitytemp="+wwidth*s_densitytemp);
		        			// Widens the dialog only on large screens. At 1080 px and 160 dpi:
		        			// 1080×2 = 2160 > 1400, so the width becomes 1300/2 = 650. At 320 dpi,
		        			// 1080×1 is not above 1400 and the default width stays. A factor of 0
		        			// always fails this test, so the division below never sees 0 here.
		        			if (wwidth*s_densitytemp>1400)
		        			{
		        				
		        				WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		        				lp.copyFrom(dialog_pay.getWindow().getAttributes());
		        				lp.width = 1300/s_densitytemp;
		        				dialog_pay.getWindow().setAttributes(lp);
		        			}
		        			payDialogWebView = (WebView) dialog_pay.findViewById(R.id.webviewPayDialog);
		        			payDialogWebView.loadDataWithBaseURL("", pay_dialog_html, "text/html", "UTF-8", "");
		        			payDialogWebView.setVerticalScrollBarEnabled(false);
		        			Button okBtn = (Button) dialog_pay.findViewById(R.id.btnOk);
		        			okBtn.setOnClickListener(new View.OnClickListener() {
		        				@Override
		        				public void onClick(View v) {
		        					
		        					// Starts the checkout for the package whose button opened this
		        					// dialog. The dialog closes right away, and the task's own
		        					// progress and result dialogs take over.
		        					new RequestPayAsyncTask(mContext).execute(driver_payment_plan_id);
		        					
		        					dialog_pay.dismiss();
		        				}
		        			});

		        			Button cancelBtn = (Button) dialog_pay.findViewById(R.id.btnCancel);
		        			cancelBtn.setOnClickListener(new View.OnClickListener() {
		        				@Override
		        				public void onClick(View v) {
		        					dialog_pay.dismiss();
		        					
		        				}
		        			});

		        			dialog_pay.show();
		        			
		            		
		                }
		            });		            
		            plus_packages.addView(layout_pa);
		        } catch (JSONException e) {
		            e.printStackTrace();
		        }
		     }
		}
		else if(viewPlus==1)
		{			
			plus_screen3.setVisibility(View.VISIBLE);
			plus_screen2.setVisibility(View.GONE);	        
	        plus_screen1.setVisibility(View.GONE);
		     // Defaults for every screen-3 value. An absent key leaves its WebView or button text
		     // empty and leaves "view" at 0.
		     viewResponse=0;
		     center_html="";
		     header_html="";
		     second_plan_text="";
		     checkout_text="";
		     checkout_button_text="";
		    try {
		     obj.getString("message");
		    } catch (JSONException e) {
              } 
		    try {
		     viewResponse=obj.getInt("view");
		    } catch (JSONException e) {
              } 
		    try {
		     center_html=obj.getString("center_html");
		    } catch (JSONException e) {
            }
		    try {
		     header_html=obj.getString("header_html");
		    } catch (JSONException e) {
            }
		    try {
		     second_plan_text=obj.getString("second_plan_html");
		    } catch (JSONException e) {
            }
		    
		    
		    try {
		     checkout_text=obj.getString("checkout_text");
		    } catch (JSONException e) {
            }
		    try {
		     checkout_button_text=obj.getString("checkout_button_text");
		    } catch (JSONException e) {
            }
		    
		    
		    // The views are looked up on each call. Reassigning the button listeners below
		    // replaces the earlier ones, so repeated renders do not stack requests.
		    WebView secondPlanWebView = (WebView) findViewById(R.id.webviewSecond_plan_html);	        
	        secondPlanWebView.loadDataWithBaseURL("", second_plan_text, "text/html", "UTF-8", "");

	        

		    
		    WebView headerWebView = (WebView) findViewById(R.id.webviewHeader_html);	        
	        headerWebView.loadDataWithBaseURL("", header_html, "text/html", "UTF-8", "");
	        
	        WebView centerWebView = (WebView) findViewById(R.id.webviewCenter_html);	        
	        centerWebView.loadDataWithBaseURL("", center_html, "text/html", "UTF-8", "");
			
			Button btnUsandoSaldo = (Button) findViewById(R.id.btnUsandoSaldo);
			btnUsandoSaldo.setText(checkout_button_text);
			
			btnUsandoSaldo.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {	            	
		            try {
		            	// The id is read only when the button is pressed. If the key is absent the
		            	// exception is logged and no request is sent.
		            	String current_driver_plus_payment_plan_id=obj.getString("current_driver_payment_plan_id");
		            	Log.i(TAG,"sh current plan_id="+current_driver_plus_payment_plan_id);
		    			new RequestPayAsyncTask(mContext).execute(current_driver_plus_payment_plan_id);
		            	
		            } catch (JSONException e) {
			              e.printStackTrace();
			        } 
	            }
	        });
			
			Button btnCambiarPlan = (Button) findViewById(R.id.btnCambiarPlan);
			btnCambiarPlan.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	try {
		            	// Same pattern as the current-plan button, but it checks out the
		            	// alternative plan id from the response.
		            	String second_driver_payment_plan_id=obj.getString("second_driver_payment_plan_id");
		            	Log.i(TAG,"sh second plan_id="+second_driver_payment_plan_id);
		            	new RequestPayAsyncTask(mContext).execute(second_driver_payment_plan_id);
	            	
		            } catch (JSONException e) {
			              e.printStackTrace();
			        } 
	            }
	        });

		}
						
	}
	
	/**
	 * Pins the orientation the device is in now. RequestPayAsyncTask calls this in onPreExecute,
	 * and onPostExecute releases it through unlockScreenOrientation.
	 */
	private void lockScreenOrientation() {
	    int currentOrientation = getResources().getConfiguration().orientation;
	    if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
	        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    } else {
	       setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	    }
	}

	private void unlockScreenOrientation() {
	    // Hands orientation back to the sensor.
	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	}

	/**
	 * Posts a checkout for one plan id, passed as the single execute argument, together with the
	 * session token. It shows the server's "message" HTML in a result dialog.
	 */
	private class RequestPayAsyncTask extends AsyncTask<String, Void, JSONObject>{
		
		Context context;
		
		String error="";
		
		public RequestPayAsyncTask(Context context){
			this.context=context;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();			
			lockScreenOrientation();
			// show() creates and displays the dialog. The style, cancel and message settings
			// follow, and show() is called again once they are set.
			pd=ProgressDialog.show(mContext, null, null);			
			pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pd.setCanceledOnTouchOutside(false);
			// Not cancelable by back or by touching outside, so the spinner stays until
			// onPostExecute or onCancelled dismisses it.
			pd.setCancelable(false);
			pd.setMessage("Autorizando Compra");
			pd.show();
		}
		
		@Override
		protected JSONObject doInBackground(String ... arr) {
			List<BasicNameValuePair> serverparams = new ArrayList<BasicNameValuePair>();
			// Only arr[0] is used, so each execute call must pass exactly one plan id.
			serverparams.add(new BasicNameValuePair("driver_payment_plan_id",arr[0]));
			serverparams.add(new BasicNameValuePair("session_token",token));
			// Any exception from the request yields null. onPostExecute then shows the connection
			// error instead of the result dialog.
			JSONObject json =null;
			try {
				System.out.println("driver_payment_plan_id:"+arr[0]);		
			 json = ServerHelper.poster(Constants.SERVER + "stx/checkout/", serverparams, getApplicationContext(),true);
			 Log.i(TAG,"sh from doInBackground json="+json);
			} catch (Exception e) {
				Log.i(TAG,"sh from doInBackground e="+e);
				e.printStackTrace();				
		    	Log.i(TAG,"sh json from doInBackground null");
		    	json=null;
			}
			return json;
		}
		
		@Override
		protected void onCancelled() {
			hideProgress();
		}
		
		/**
		 * Dismisses only a dialog that is still showing. Any exception from dismiss is swallowed,
		 * so a dialog that is already gone does not crash the callback.
		 */
		private void hideProgress(){
				try{
				if (pd!=null && pd.isShowing()){
					pd.dismiss();
					
				}				
			}catch(Exception e){}
		}
		@Override
		protected void onPostExecute(final JSONObject object) {
			Log.i(TAG,"sh onPostExecute with object="+ object);
			unlockScreenOrientation();			
			// null means the request threw in doInBackground. In that case only the
			// connection-error toast appears.
			if (object!=null){				
			
			  String message="";
			  // If "message" is absent, the result dialog loads an empty string.
			  try {
	              message=object.getString("message");
	            } catch (JSONException e) {
	              e.printStackTrace();
	            }
			  
		  
		  	  final Dialog dialog_pay = new Dialog(mContext);
	    			dialog_pay.setTitle("Smart Plus");
	    			dialog_pay.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    			dialog_pay.setContentView(R.layout.dialog_pay_response);
	    			payResponseWebView = (WebView) dialog_pay.findViewById(R.id.webviewPayDialogResponse);
	    			payResponseWebView.loadDataWithBaseURL("", message, "text/html", "UTF-8", "");
	    			Button okBtn = (Button) dialog_pay.findViewById(R.id.btnOk);
	    			okBtn.setOnClickListener(new View.OnClickListener() {
	    				@Override
	    				public void onClick(View v) {
	    										
	    					dialog_pay.dismiss();
	    					// If "error" is missing it counts as false, so the response is
	    					// rendered. Only an explicit true keeps the current screen.
	    					boolean is_error=false;
	    					try {
	    						is_error=object.getBoolean("error");
	    			        } catch (JSONException e1) {
	    			    	}
	    					if (is_error==false)
	    					{
	    						// A response without "view" falls back to 0, the plan list.
	    						int view_response=0;
	    				        try {
	    				         view_response=object.getInt("view");
	    				        } catch (JSONException e) {
	                              e.printStackTrace();
	                             } 
	    				      showScreen(view_response,object);
	    					}
	    				}
	    			});

	    			
	    			dialog_pay.show();
			}else{
				Toast.makeText(mContext, R.string.connection_error, Toast.LENGTH_LONG).show();
			}
			// Runs on both branches, so the spinner is removed after the result dialog or toast is
			// shown.
			hideProgress();
		}
	}
	/**
	 * Fetches the plan information once from onCreate and hands the parsed JSON to showScreen.
	 */
	private class GetPlusInfoAsyncTask extends AsyncTask<Void, Void, JSONObject>{
		
		Context context;
		
		String error="";
		
		public GetPlusInfoAsyncTask(Context context){
			this.context=context;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd=ProgressDialog.show(mContext, null, null);
			// Replaces the dialog's content with a bare ProgressBar, so only a spinner is visible.
			pd.setContentView(new ProgressBar(mContext));
			pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pd.setCanceledOnTouchOutside(false);
			pd.setCancelable(false);
			pd.setMessage("");
			pd.show();
		}
		
		@Override
		protected JSONObject doInBackground(Void... unused) {
			HttpClient httpclient = new DefaultHttpClient();
			
			HttpGet httpget = new HttpGet();
			
			try {
				Log.i(TAG,"sh server=https://api.driverapp.example/api/v2/stx/plus_info");
				// The token is appended to the query string as-is, with no URL encoding.
				httpget.setURI(new URI(Constants.SERVER + "stx/plus_info?session_token="+token));
				
				//Basic Auth
				String basic_auth="Basic "+android.util.Base64.encodeToString("API_USER:API_PASSWORD".getBytes(),Base64.NO_WRAP );
				httpget.setHeader("Authorization",basic_auth); 
				
				HttpResponse response = httpclient.execute(httpget);				
				HttpEntity entity=response.getEntity();
				
				// Any status other than 200 is turned into an exception, caught below, and the
				// method returns null. A body that is not valid JSON also ends as null through the
				// generic catch.
				if (response.getStatusLine().getStatusCode()==HttpStatus.SC_OK) {
					
					return new JSONObject(EntityUtils.toString(entity));
				}
				else{
					throw new Exception("("+response.getStatusLine().getStatusCode()+")");
				}
				
			} catch (URISyntaxException e1) {
				e1.printStackTrace();
			} catch (ClientProtocolException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Runs on success and on failure, releasing the client's connections after every
				// request.
				httpclient.getConnectionManager().shutdown();
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(JSONObject obj) {
			try{
				if (pd!=null && pd.isShowing()){
					pd.dismiss();
				}
			}catch(Exception e){}
			
			// On failure the spinner is dismissed and nothing else happens: the plain screen 1
			// from onCreate stays.
			if (obj!=null){
				int viewPlus=0;
				try {
					// A missing "view" leaves 0, so the plan list is rendered.
					viewPlus=obj.getInt("view");
				} catch (JSONException e) {					
					e.printStackTrace();
				}
				showScreen(viewPlus,obj);				
			
			}
		}
	} 
}
