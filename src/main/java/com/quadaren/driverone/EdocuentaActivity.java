/*
 * Shows a driver's account statement: the current and pending balances plus a paged list of
 * transactions fetched from the server, and lets the driver send part or all of the balance to a
 * card. GetHistoryAsyncTask loads one page per run and appends the rows to the shared list.
 * RequestPayAsyncTask submits a transfer and rebuilds the list from the first page that comes back
 * in its response. Both tasks write the balance fields in the background and read them on the UI
 * thread, and both share the progress dialog in pd. The transfer dialogs are chained: amount
 * entry, then confirmation, then the result or an error.
 */
package com.quadaren.driverone;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.costum.android.widget.LoadMoreListView;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.quadaren.driverone.adapters.listviewEdocuentaAdapter;
import com.quadaren.driverone.util.Constants;
import com.quadaren.driverone.util.NumberTextWatcher;
import com.quadaren.driverone.util.ServerHelper;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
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
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An activity that keeps its list, page counter and balances in instance fields, so every task and
 * click handler works on the same state.
 */
public class EdocuentaActivity extends ActionBarActivity {

	private static String TAG= "Edocuenta";
	Context mContext;
	MixpanelAPI mixpanel;
	LoadMoreListView lview;
    listviewEdocuentaAdapter adapter;
    public static String drivercountry;
    private WebView web,web2,dialogWebView;
    private SharedPreferences pf;
    String token="";
    private ProgressDialog pd;
    /**
     * Backing rows for the list adapter, one map per transaction, keyed by the EDOCUENTA_* display
     * keys plus the booking detail keys. The list is appended by paging and cleared after a
     * transfer.
     */
    public ArrayList<HashMap<String, String>> list;
    /**
     * Next page to request. It starts at 1 and rises by one only after a response whose
     * transaction array could be read, so a failed load retries the same page.
     */
    public int currentPage=1;
    /**
     * Raw balance string from the server. It stays null until the first response arrives, so any
     * parse of it before then throws.
     */
    private String current_balance;
    private String pending_balance="0";
    /**
     * Server flags that decide whether the transfer and plus buttons are made visible. Both stay
     * false until a response sets them.
     */
    private Boolean send_to_taxicard_btn=false;
    private Boolean stx_plus_available=false;
    /**
     * True when the whole balance is to be transferred and false when the typed amount is used.
     * The radio group sets it, and it is reset to true each time the amount dialog opens.
     */
    private Boolean allin=true;
    /**
     * Static so the nested click handlers can reach the dialogs that are currently open. Each open
     * of the amount dialog or confirmation replaces them.
     */
    private static Dialog dialog_pay,dialog_pay_confirm;
    private static EditText editAmount;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edocuenta);
		setTitle(R.string.title_activity_edocuenta);
		mixpanel = MixpanelAPI.getInstance(this, Constants.MIXPANEL_TOKEN);
		pf = getSharedPreferences("stx.driver", MODE_PRIVATE);
		// Falls back to "nokey" when no token is stored, and that value is then sent as
		// session_token unchanged.
		token =pf.getString("token", "nokey");
		mContext=this;
		ActionBar bar = getSupportActionBar();
        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        bar.setDisplayHomeAsUpEnabled(true);
        list = new ArrayList<HashMap<String, String>>();
        
        lview = (LoadMoreListView) findViewById(R.id.listview);
        // Each scroll to the end starts another history task, which requests the page held in
        // currentPage at that moment.
        lview.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
                @Override
                public void onLoadMore() {
                    new GetHistoryAsyncTask(mContext).execute();
				}
			});
        
        Button btnSmartplus = (Button) findViewById(R.id.btnSmartplus);
    	btnSmartplus.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), StxPlus1Activity.class));
    		}
    	});
    	
    	Button btnTaxicard = (Button) findViewById(R.id.btnTaxicard);
    	btnTaxicard.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			// A new amount dialog is built on every tap, so the entered amount and radio
    			// choice never carry over from an earlier tap.
    			dialog_pay = new Dialog(mContext);
    		        
    			dialog_pay.setTitle("Enviar a Taxi Card");
    			dialog_pay.setContentView(R.layout.dialog_payedocuenta);
    	        
    	        editAmount = (EditText) dialog_pay.findViewById(R.id.amount);
    	        editAmount.addTextChangedListener( new NumberTextWatcher(editAmount,'.',',') );
    	        
    	        DecimalFormatSymbols simbolo = new DecimalFormatSymbols();
    	        simbolo.setDecimalSeparator('.');
    	        simbolo.setGroupingSeparator(',');
    	        // With '.' as the decimal separator and ',' for grouping, 1234567.891 formats as
    	        // "1,234,567.89" and 1234.0 as "1,234", because '#' drops zero digits.
    	        DecimalFormat formateador = new DecimalFormat("###,###.##",simbolo);
    	        try{
    	        	TextView amountTotal = (TextView) dialog_pay.findViewById(R.id.amountTotal);
    	        	// Throws while current_balance is still null or not numeric, and the empty
    	        	// catch then leaves the total label unchanged.
    	        	double value = Double.parseDouble(current_balance);
    	        	amountTotal.setText("$"+formateador.format(value));
    	        }catch(Exception e){}
    	        
    	        RadioGroup rgroup=(RadioGroup)dialog_pay.findViewById(R.id.payment_methodedocuenta);
    	        rgroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
    	    	    public void onCheckedChanged(RadioGroup group, int checkedId) {
    	    	    	
    	    	    	switch (checkedId) {
						case R.id.saldototal_option:
							allin = true;
							editAmount.setText("");
				            // Calling setFocusable(false) also turns off focus in touch mode,
				            // which keeps the keyboard away. The other option restores focus with
				            // setFocusableInTouchMode(true), which makes the view focusable again
				            // as well.
				            editAmount.setFocusable(false);
				            Log.i(TAG, "sh saldototal_option and allin="+String.valueOf(allin));
						break;
						case R.id.otrovalor_option:
							allin = false;
							editAmount.setFocusableInTouchMode(true);
							Log.i(TAG, "sh otrovalor_option and allin="+String.valueOf(allin));
						break;
						case -1:
							Log.i(TAG, "sh Choices cleared!");
						break;
						default:
							Log.i(TAG, "sh You Selected... ");
						break;
    	    	    	}
    	              
    	    	    }

    	    	});
    	        
    			Button okBtn = (Button)dialog_pay.findViewById(R.id.btnOk);
    	        okBtn.setOnClickListener(new View.OnClickListener() {
	    	 		public void onClick(View v) {
	    	 			
	    				dialog_pay_confirm = new Dialog(mContext);
	    			    dialog_pay_confirm.setTitle("Confirmar");
	    			    // requestWindowFeature has to run before setContentView, or Android
	    			    // throws. This call hides the title set just above.
	    			    dialog_pay_confirm.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    			    dialog_pay_confirm.setContentView(R.layout.dialog_pay_confirm);
	    			    
	    			    String stringAmountConfirm="";
	    			    // In whole-balance mode the confirmation shows the formatted balance, for
	    			    // example "$1,234.5". If the balance cannot be parsed, the amount shown is
	    			    // an empty string.
	    			    if(allin){
	    			    	DecimalFormatSymbols simbolo = new DecimalFormatSymbols();
	        		        simbolo.setDecimalSeparator('.');
	        		        simbolo.setGroupingSeparator(',');
	        		        DecimalFormat formateador = new DecimalFormat("###,###.##",simbolo);
	        		        try{
	        			    	double value = Double.parseDouble(current_balance);
	        			    	stringAmountConfirm="$"+formateador.format(value);
	        		        }catch(Exception e){}
	    			    }else{
	    			    	// The text is shown exactly as typed, with any grouping and symbol
	    			    	// that NumberTextWatcher inserted.
	    			    	stringAmountConfirm=editAmount.getText().toString();
	    			    }
    			        dialogWebView = (WebView) dialog_pay_confirm.findViewById(R.id.webviewPayDialogConfirm);
    			        dialogWebView.loadDataWithBaseURL("", "<div style='text-align:center; font-size:14px;'>¿Estás seguro de realizar la transacción de "+stringAmountConfirm+" a tu Taxi Card?</div><div style='text-align:left; color:#828387; font-size:12px; margin-top:10px;'>- No puedes cancelar esta operación<br>- El saldo lo verás reflejado en máximo 3 días hábiles en tu taxicard.</div>", "text/html", "UTF-8", "");
    			        
    			        Button okBtn = (Button)dialog_pay_confirm.findViewById(R.id.btnOk);
    			        okBtn.setOnClickListener(new View.OnClickListener() {
    			     		public void onClick(View v) {
    			     			
    			     			dialog_pay_confirm.dismiss();
    			     			
    			     			// The cast truncates toward zero, so a balance of 150.75 becomes
    			     			// 150. The whole-balance transfer therefore sends the integer part
    			     			// only.
    			     			int saldoaFavor=(int) Double.parseDouble(current_balance);
    			     			if(allin){
    			     				Log.i(TAG, "sh allin");
    			     				String driverAmount=saldoaFavor+"";
    						        new RequestPayAsyncTask(mContext).execute(driverAmount);
    			     			}else{
	    			     			// Removes the grouping separator and the currency symbol of
	    			     			// NumberTextWatcher's shared format before parsing, so
	    			     			// "$1,500" becomes "1500".
	    			     			String stringAmount=editAmount.getText().toString().trim().replace(String.valueOf(NumberTextWatcher.decimal_format.getDecimalFormatSymbols().getGroupingSeparator()), "").replace(NumberTextWatcher.currency_symbol, "");
	    			     			// An empty field counts as 0, which then fails the range check
	    			     			// below and leads to the error dialog.
	    			     			int intAmount=stringAmount.isEmpty() ? 0 : Integer.parseInt(stringAmount);
	    							Log.i(TAG, "sh saldoaFavor="+saldoaFavor);
	    							Log.i(TAG, "sh stringAmount="+stringAmount);
	    							Log.i(TAG, "sh intAmount="+intAmount);
	    							
	    							// The amount must be between 1 and the truncated balance. With
	    							// a balance of 150, an amount of 200 or 0 shows the
	    							// insufficient-funds dialog, and 150 is sent.
	    							if(saldoaFavor>=intAmount&&intAmount>0){
	    								Log.i(TAG, "sh cifra correcta");
	    								String driverAmount=intAmount+"";
	    						        new RequestPayAsyncTask(mContext).execute(driverAmount);
	    						    
	    							}else{			
	    								// Custom Dialog
	    								final Dialog dialog_pay_response = new Dialog(mContext);
	    								dialog_pay_response.setTitle("Error");
	    								dialog_pay_response.setContentView(R.layout.dialog_pay_response);
	    								
	    						        dialogWebView = (WebView) dialog_pay_response.findViewById(R.id.webviewPayDialogResponse);
	    						        dialogWebView.loadDataWithBaseURL("", "<span style='color:red;'>Fondos insuficientes</span>", "text/html", "UTF-8", "");
		    							
		    						    Button okBtn = (Button)dialog_pay_response.findViewById(R.id.btnOk);
		    						    okBtn.setOnClickListener(new View.OnClickListener() {
		    						 		public void onClick(View v) {
		    						 			
		    						 			dialog_pay_response.dismiss();
		    						 		}
		    						    });
		    							dialog_pay_response.show();
	    						    
	    							}
    			     			}
    			     			
    			     		}
    			        });
    			        
    			        Button cancelBtn = (Button)dialog_pay_confirm.findViewById(R.id.btnCancel);
    			        cancelBtn.setOnClickListener(new View.OnClickListener() {
    			     		public void onClick(View v) {
    			     			
    			     			dialog_pay_confirm.dismiss();
    			     			// The amount dialog was only dismissed, not discarded, so showing
    			     			// it again brings back the typed amount and the selected option.
    			     			dialog_pay.show();
    			     		}
    			        });
    			        
    			        // The amount dialog is hidden, not destroyed, which is what lets Cancel on
    			        // the confirmation return to it.
    			        dialog_pay.dismiss();
    			        dialog_pay_confirm.show();
	    	 			
	    	 		}
    	        });
    	        
    	        Button cancelBtn = (Button)dialog_pay.findViewById(R.id.btnCancel);
    	        cancelBtn.setOnClickListener(new View.OnClickListener() {
    	     		public void onClick(View v) {
    	     			
    	     			dialog_pay.dismiss();
    	     		}
    	        });
    	        
    	        // Forces whole-balance mode when the dialog opens, whatever the previous dialog's
    	        // choice was, until the user picks the other option.
    	        allin = true;
    	        dialog_pay.show();
    		}
    	});
    	    	
       	// Loads page 1 when the activity is created. The same task later serves every load-more
       	// request.
       	new GetHistoryAsyncTask(mContext).execute();
        
	}

	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // The action-bar up arrow closes this screen. Every other item goes to the default
        // handling.
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            handled = true;
            break;
        default:
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
    
	/**
	 * Fetches one page of the statement, updates the balances and flags, and appends that page's
	 * rows to list. A null result means the request or the parse failed.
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
	            // Only the first page blocks the screen with a dialog. Later pages rely on the
	            // list's own load-more indicator.
	            if(currentPage==1){
	            	pd = ProgressDialog.show(mContext, null, null);
	            	// Swaps the dialog's content for a bare ProgressBar, so only a spinner is
	            	// shown.
	            	pd.setContentView(new ProgressBar(mContext));
	            	pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	            	pd.setCanceledOnTouchOutside(false);
	            	pd.setCancelable(false);
	            	pd.setMessage("");
	            	pd.show();
	            }
          
	    }
	   
	    protected JSONArray doInBackground(Void... unused) {
	        
			final HttpClient client = new DefaultHttpClient();
			final HttpGet req = new HttpGet();

			try {
				// The page number and session token travel as query parameters, with no URL
				// encoding applied.
				req.setURI(new URI(Constants.SERVER + "stx/account?page="+currentPage+"&session_token="+token));
				
				// NO_WRAP keeps Base64 from appending a newline, which would break the header
				// value.
				req.setHeader("Authorization", "Basic " + Base64.encodeToString("API_USER:API_SECRET".getBytes(), Base64.NO_WRAP));
				
				HttpResponse response = client.execute(req);
				final HttpEntity entity = response.getEntity();
				
				// Any status other than 200 is raised as an exception, which the generic catch
				// turns into a null result.
				if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					throw new Exception("(" + response.getStatusLine().getStatusCode() + ")");
				}
				
				String json = EntityUtils.toString(entity);
				Log.i(TAG, "sh jsonnnnnn=" + json);
				JSONObject mainObject = new JSONObject(json);

				// The balance fields are set before the array is read, so a response with a
				// missing or malformed array still updates the header values.
				current_balance = mainObject.getString("current_balance");
				pending_balance = mainObject.getString("pending_bookings");
				send_to_taxicard_btn = mainObject.getBoolean("send_to_taxicard_btn");
				stx_plus_available = mainObject.getBoolean("stx_plus_available");
				
				// Throws if the field is absent or is not an array, and the task then returns
				// null.
				return (JSONArray) mainObject.get("driver_balance_transactions");

			} catch (URISyntaxException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
		     	e.printStackTrace();
			} finally {
				// Shuts down a new client on every run, whether the request succeeded or failed.
				client.getConnectionManager().shutdown();
			}
			return null;

	    }
	    
	    /**
	     * Runs on the UI thread, where it reads the fields that doInBackground wrote. AsyncTask
	     * makes those writes visible here.
	     */
	    protected void onPostExecute(JSONArray arrayresponse) {
	    	
	    	try {
	            if (pd != null && pd.isShowing()) {
		                pd.dismiss();
	            }

	    	} catch (Exception e) {
	    	
	    	}
	    	
	    	// The buttons are only ever shown here, never hidden again, so one true flag keeps
	    	// them visible for the life of the screen.
	    	if(send_to_taxicard_btn){
	        	Button btnTaxicard =(Button) findViewById(R.id.btnTaxicard);
	    	    btnTaxicard.setVisibility(View.VISIBLE);
	    	}
	    	
	    	if(stx_plus_available){
	        	Button btnSmartplus =(Button) findViewById(R.id.btnSmartplus);
	    	    btnSmartplus.setVisibility(View.VISIBLE);
	    	}
	    	
	    	DecimalFormatSymbols simbolo = new DecimalFormatSymbols();
	        simbolo.setDecimalSeparator('.');
	        simbolo.setGroupingSeparator(',');
	        DecimalFormat formateador = new DecimalFormat("###,###.##",simbolo);

	        try{
		    	double value = Double.parseDouble(current_balance);
		    	TextView textSaldoafavor =(TextView) findViewById(R.id.textSaldoafavor);
		    	textSaldoafavor.setText("$"+formateador.format(value));
	        }catch(Exception e){}

	    	TextView textSaldoencanje =(TextView) findViewById(R.id.textSaldoencanje);
	    	textSaldoencanje.setText(pending_balance);

	    	// On null the page counter and the list are left alone, but the adapter is still set
	    	// up and the load-more state is still cleared below.
	    	if(arrayresponse!=null){
	        	currentPage++;
		    	for (int i = 0; i < arrayresponse.length(); i++) {
		        try {
		            JSONObject obj = arrayresponse.getJSONObject(i);
		            // The value is discarded, but getString throws when "_id" is missing, so such
		            // an entry is skipped by the catch below.
		            obj.getString("_id");
		            String amount = obj.getString("amount");
		            String driver_balance_after_transaction = obj.getString("driver_balance_after_transaction");
		            String _type = obj.getString("_type");
		            
		            HashMap<String, String> temp = new HashMap<String, String>();
		            temp.put("transaction",_type);
		            
		            // Booking rows keep the booking fields for the detail screen. Every other row
		            // only takes its icon key from "type".
		            if(_type.equals("DriverBalanceTransactionBooking")){
		            	String jsonBooking = obj.getString("booking");
		            	Log.i(TAG, "sh booking jsonnnnnn=" + jsonBooking);
		            	JSONObject objBooking = new JSONObject(jsonBooking);
		            	temp.put("address", objBooking.getString("address"));
		            	temp.put("desired_pickup_time", objBooking.getString("desired_pickup_time"));
		            	temp.put("payment_method", objBooking.getString("payment_method"));
		            	// Only payment_method "2" or "3" sets an icon. Any other value leaves
		            	// EDOCUENTA_ICON unset for that row.
		            	if(objBooking.getString("payment_method").equals("2"))
			        		temp.put("EDOCUENTA_ICON", "vale");
		            	else if(objBooking.getString("payment_method").equals("3"))
		            		temp.put("EDOCUENTA_ICON", "creditcard");
		            	temp.put("final_cost", objBooking.getString("final_cost"));
		            	temp.put("paid_to_driver_at", objBooking.getString("paid_to_driver_at"));
		            	temp.put("payment_to_driver_method", objBooking.getString("payment_to_driver_method"));
		            }else{
		            	temp.put("EDOCUENTA_ICON", obj.getString("type"));
		            }
		            
		        	String created_at = obj.getString("created_at");
		        	// Z in this pattern expects an RFC 822 offset such as +0000, which is why a
		        	// trailing literal Z is rewritten before parsing.
		        	final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
		        	try {
						Date date = format.parse(created_at.replaceAll("Z$", "+0000")); // a UTC suffix as its offset
						SimpleDateFormat postFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm");    	        	
						// Output uses the device's default time zone. If parsing fails, the raw
						// server string is kept as the date.
						created_at = postFormater.format(date).toUpperCase();
					}catch (Exception e) {
						Log.i(TAG, "sh Exception eeeeee format="+e);
					}
		        	temp.put("EDOCUENTA_ADDRESS", obj.getString("description"));
		        	temp.put("EDOCUENTA_DATE", created_at);
		        	// Rows are labeled by sign and shown unsigned. An amount of -50 becomes
		        	// EDOCUENTA_TYPE "negative" with value "$50", and a non-numeric amount leaves
		        	// both keys unset.
		        	try{
				    	double value = Double.parseDouble(amount);
				    	if(value<0){
				    		value=value*-1;
				    		temp.put("EDOCUENTA_TYPE","negative");
				    	}else{
				    		temp.put("EDOCUENTA_TYPE","positive");
				    	}
				    	temp.put("EDOCUENTA_VALOR", "$"+formateador.format(value));
			        }catch(Exception e){}
		        	try{
				    	double value = Double.parseDouble(driver_balance_after_transaction);
		        		temp.put("EDOCUENTA_SALDO", "$"+formateador.format(value));
			        }catch(Exception e){}

		            list.add(temp);
		        } catch (JSONException e) {
		            e.printStackTrace();
		        }
		    	}
	    	}
	    	
	    	// The adapter is created on the first response only. After that the same list
	    	// reference is passed back and the adapter is told to refresh.
	    	if(lview.getAdapter()==null){
				adapter = new listviewEdocuentaAdapter(mContext, list);
				lview.setAdapter(adapter);
			}else{
				adapter.setList(list);
				adapter.notifyDataSetChanged();
			}
	    	
	    	// Clears the list's loading state so it can ask for the next page.
	    	lview.onLoadMoreComplete();
    	    
    		// The listener is replaced on every load. It looks up list by position, and only
    		// booking rows open the detail screen, with desired_pickup_time passed as "closed_at".
    		lview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    		    @Override
    		    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
    		    	
    		    	HashMap<String, String> item = list.get(position);
    		    	if(item.get("transaction").equals("DriverBalanceTransactionBooking")){
	    		    	Intent i = new Intent(getApplicationContext(), ViewHistoryDetailActivity.class);
	    		    	
		            	String address=item.get("address");
		            	String closed_at=item.get("desired_pickup_time");
		            	String payment_method=item.get("payment_method");
		            	String final_cost=item.get("final_cost");
		            	String paid_to_driver_at=item.get("paid_to_driver_at");
		            	String payment_to_driver_method=item.get("payment_to_driver_method");
		            	
		    			Log.i(TAG, "sh closed_atclosed_at="+closed_at);
		    			Log.i(TAG, "sh paid_to_driver_atpaid_to_driver_at="+paid_to_driver_at);
		            	
		    	    	i.putExtra("address", address);
		    	    	i.putExtra("closed_at", closed_at);
		    	    	i.putExtra("payment_method", payment_method);
		    	    	i.putExtra("final_cost", final_cost);
		    	    	i.putExtra("paid_to_driver_at", paid_to_driver_at);
		    	    	i.putExtra("payment_to_driver_method", payment_to_driver_method);
    		    		
	    		    	startActivity(i); 
    		        }
    		    }
    		});
    	
        }
	}
	
	/**
	 * Submits a transfer of the amount in arr[0], then shows the server's message. On success it
	 * also refreshes the balances and resets the list to the first page of transactions returned
	 * with the response.
	 */
	private class RequestPayAsyncTask extends AsyncTask<String, Void, JSONObject> {
    	String error="";
        Context context;

        public RequestPayAsyncTask(Context context) {
            this.context = context;
        }

        protected void onPreExecute() {
                super.onPreExecute();
                // Pinning the current orientation keeps a rotation from recreating the activity
                // while the request and its dialog are active. onPostExecute releases it.
                lockScreenOrientation();
                pd = ProgressDialog.show(mContext, null, null);
                pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                pd.setCanceledOnTouchOutside(false);
                pd.setCancelable(false);
                pd.setMessage("Procesando, por favor espere.");
                pd.show();
        }
        
		protected JSONObject doInBackground(String... arr) {
			JSONObject json=null;
			List<BasicNameValuePair> serverparams=new ArrayList<BasicNameValuePair>();
			serverparams.add(new BasicNameValuePair("amount", arr[0]));
    	    serverparams.add(new BasicNameValuePair("session_token", token));
			try{
				Log.i(TAG, "sh amount="+arr[0]);
			    // Hands the amount and session token to ServerHelper.poster as name/value pairs
			    // together with the endpoint URL. Any exception leaves json null.
			    json = ServerHelper.poster(Constants.SERVER + "stx/account/to_taxicard", serverparams, getApplicationContext(),true);
			    Log.i(TAG, "sh from doInBackground json="+json);									
			}catch(Exception e){
				Log.i(TAG, "sh from doInBackground e="+e);
				e.printStackTrace();
				Log.i(TAG, "sh json from doInBackground null");									
			}
			return json;
        }
        
       @Override
		protected void onCancelled() {
			hideProgress();
		}

		/**
		 * Dismisses pd if it is showing and ignores any exception from the dismiss.
		 */
		private void hideProgress() {
			try{
		        if (pd != null && pd.isShowing()) {
		            pd.dismiss();
		        }
			}catch(Exception e){
				
			}
		}
        
        protected void onPostExecute(JSONObject result) {
        	Log.i(TAG, "sh onPostExecute with object=" + result);
        	unlockScreenOrientation();
            
			// A null result (any failure in doInBackground) leaves the list untouched and shows the
			// connection error instead of the result dialog.
			if(result!=null){
				
				// The message starts as "allok", becomes "error" if the balance or array fields
				// are missing, and is then replaced by the server's "message" whenever one is
				// present.
				String resultMessage="allok";
				
				DecimalFormatSymbols simbolo = new DecimalFormatSymbols();
		        simbolo.setDecimalSeparator('.');
		        simbolo.setGroupingSeparator(',');
		        DecimalFormat formateador = new DecimalFormat("###,###.##",simbolo);
		        JSONArray arrayresponse = null;
				try{
					current_balance = result.getString("current_balance");
					pending_balance = result.getString("pending_bookings");
					arrayresponse = (JSONArray) result.get("driver_balance_transactions");
				}catch(Exception e){
					Log.i(TAG, "sh 1Exception e="+e);
					resultMessage="error";
				}
				try{
					resultMessage = result.getString("message");
				}catch(Exception e){
					Log.i(TAG, "sh 2Exception e="+e);
				}
				
				
				// The response carries the first page of transactions, so the old rows are dropped
				// and paging restarts. After this batch is added, currentPage becomes 2.
				list.clear();
				adapter.notifyDataSetChanged();
				currentPage=1;

				if(arrayresponse!=null){
		        	currentPage++;
			    	for (int i = 0; i < arrayresponse.length(); i++) {
			        try {
			            JSONObject obj = arrayresponse.getJSONObject(i);
			            obj.getString("_id");
			            String amount = obj.getString("amount");
			            String driver_balance_after_transaction = obj.getString("driver_balance_after_transaction");
			            String _type = obj.getString("_type");
			            
			            HashMap<String, String> temp = new HashMap<String, String>();
			            temp.put("transaction",_type);
			            
			            // Row building here follows the same rules as in
			            // GetHistoryAsyncTask.onPostExecute, so a change to the row keys must be
			            // made in both places.
			            if(_type.equals("DriverBalanceTransactionBooking")){
			            	String jsonBooking = obj.getString("booking");
			            	JSONObject objBooking = new JSONObject(jsonBooking);
			            	temp.put("address", objBooking.getString("address"));
			            	temp.put("desired_pickup_time", objBooking.getString("desired_pickup_time"));
			            	temp.put("payment_method", objBooking.getString("payment_method"));
			            	if(objBooking.getString("payment_method").equals("2"))
				        		temp.put("EDOCUENTA_ICON", "vale");
			            	else if(objBooking.getString("payment_method").equals("3"))
			            		temp.put("EDOCUENTA_ICON", "creditcard");
			            	temp.put("final_cost", objBooking.getString("final_cost"));
			            	temp.put("paid_to_driver_at", objBooking.getString("paid_to_driver_at"));
			            	temp.put("payment_to_driver_method", objBooking.getString("payment_to_driver_method"));
			            }else{
			            	Log.i(TAG, "sh edo type="+obj.getString("type"));
			            	temp.put("EDOCUENTA_ICON", obj.getString("type"));
			            }
			            
			        	String created_at = obj.getString("created_at");
			        	final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
			        	try {
							Date date = format.parse(created_at.replaceAll("Z$", "+0000")); // a UTC suffix as its offset
							SimpleDateFormat postFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm");    	        	
							created_at = postFormater.format(date).toUpperCase();
						}catch (Exception e) {
							Log.i(TAG, "sh Exception eeeeee format="+e);
						}
			        	temp.put("EDOCUENTA_ADDRESS", obj.getString("description"));
			        	temp.put("EDOCUENTA_DATE", created_at);
			        	try{
					    	double value = Double.parseDouble(amount);
					    	if(value<0){
					    		value=value*-1;
					    		temp.put("EDOCUENTA_TYPE","negative");
					    	}else{
					    		temp.put("EDOCUENTA_TYPE","positive");
					    	}
					    	temp.put("EDOCUENTA_VALOR", "$"+formateador.format(value));
				        }catch(Exception e){}
			        	try{
					    	double value = Double.parseDouble(driver_balance_after_transaction);
			        		temp.put("EDOCUENTA_SALDO", "$"+formateador.format(value));
				        }catch(Exception e){}

			            list.add(temp);
			        } catch (JSONException e) {
			            e.printStackTrace();
			        }
			    	}
				}
				
				
				// The same reuse-or-create step as in the history task, which keeps the single
				// adapter bound to the shared list.
				if(lview.getAdapter()==null){
					adapter = new listviewEdocuentaAdapter(mContext, list);
					lview.setAdapter(adapter);
				}else{
					adapter.setList(list);
					adapter.notifyDataSetChanged();
				}
		    	
		    	lview.onLoadMoreComplete();
		    	
		    	lview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        		    @Override
        		    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
        		    	
        		    	HashMap<String, String> item = list.get(position);
        		    	if(item.get("transaction").equals("DriverBalanceTransactionBooking")){
    	    		    	Intent i = new Intent(getApplicationContext(), ViewHistoryDetailActivity.class);
    	    		    	
    		            	String address=item.get("address");
    		            	String closed_at=item.get("desired_pickup_time");
    		            	String payment_method=item.get("payment_method");
    		            	String final_cost=item.get("final_cost");
    		            	String paid_to_driver_at=item.get("paid_to_driver_at");
    		            	String payment_to_driver_method=item.get("payment_to_driver_method");
    		            	
    		    			Log.i(TAG, "sh closed_atclosed_at="+closed_at);
    		    			Log.i(TAG, "sh paid_to_driver_atpaid_to_driver_at="+paid_to_driver_at);
    		            	
    		    	    	i.putExtra("address", address);
    		    	    	i.putExtra("closed_at", closed_at);
    		    	    	i.putExtra("payment_method", payment_method);
    		    	    	i.putExtra("final_cost", final_cost);
    		    	    	i.putExtra("paid_to_driver_at", paid_to_driver_at);
    		    	    	i.putExtra("payment_to_driver_method", payment_to_driver_method);
        		    		
    	    		    	startActivity(i); 
        		        }
        		    }
        		});
				
				// Custom Dialog
		        final Dialog dialog_pay_result = new Dialog(mContext);
			    dialog_pay_result.setTitle("CabWallet");
			    dialog_pay_result.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog_pay_result.setContentView(R.layout.dialog_pay_response);
				
				// A missing or non-boolean "error" field counts as success.
				boolean is_error=false;
				try{
					is_error=result.getBoolean("error");
				}catch(JSONException e){
			    }
				
				// Only a successful response updates the balance labels. Both branches show
				// resultMessage as HTML in the dialog's WebView.
				if(!is_error){
			       	try{
			    	   	double value = Double.parseDouble(current_balance);
			    	   	TextView textSaldoafavor =(TextView) findViewById(R.id.textSaldoafavor);
			    	   	textSaldoafavor.setText("$"+formateador.format(value));
			       	}catch(Exception e){
			    	   	Log.i(TAG, "sh 2 Exception e="+e);
			       	}
					
					TextView textSaldoencanje =(TextView) findViewById(R.id.textSaldoencanje);
			    	textSaldoencanje.setText(pending_balance);
			    	
			    	
					dialogWebView = (WebView) dialog_pay_result.findViewById(R.id.webviewPayDialogResponse);
			        dialogWebView.loadDataWithBaseURL("", resultMessage, "text/html", "UTF-8", "");
		        }else{
		        	dialogWebView = (WebView) dialog_pay_result.findViewById(R.id.webviewPayDialogResponse);
		        	dialogWebView.loadDataWithBaseURL("", resultMessage, "text/html", "UTF-8", "");
		        }
			        	
			    Button okBtn = (Button)dialog_pay_result.findViewById(R.id.btnOk);
				okBtn.setOnClickListener(new View.OnClickListener() {
			        public void onClick(View v) {
			        	dialog_pay_result.dismiss();
			        }
				});
				
				dialog_pay_result.show();
			}else{
				// A null result, meaning any failure in doInBackground, gets only a toast. The
				// balances, list and paging stay as they were.
				Toast.makeText(mContext, R.string.connection_error, Toast.LENGTH_LONG).show();
			}
			
        	// The progress dialog is dismissed after the result dialog or the toast has been
        	// shown, on both paths.
        	hideProgress();
        }
    }
	
    /**
     * Any orientation that is not portrait, including undefined ones, is pinned as landscape.
     * Reverse orientations are pinned to their standard form.
     */
    private void lockScreenOrientation() {
        int currentOrientation = getResources().getConfiguration().orientation;
        if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }
    
    /**
     * SENSOR hands orientation back to the device sensor rather than to any orientation set in the
     * manifest.
     */
    private void unlockScreenOrientation() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }
	
}
