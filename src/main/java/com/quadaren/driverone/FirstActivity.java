/*
 * Startup screen that decides where a driver goes when the app opens. With a session token stored
 * in the "stx.driver" preferences, a background task posts a checkin carrying the push
 * registration id, the app version and that token. The reply's tuning values, banner data and
 * update flags are saved back into the same preferences. handleStatus then offers or forces a
 * store update, or hands off to routeByStatus, which opens the screen for the driver's status and
 * finishes. Without a token the registration screen is opened instead, and the button opens a
 * store listing at any time.
 */
package com.quadaren.driverone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.quadaren.driverone.managers.CitiesManager;
import com.quadaren.driverone.model.Driver;
import com.quadaren.driverone.util.Constants;
import com.quadaren.driverone.util.ServerHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FirstActivity extends Activity {

	private String TAG = "FirstActivity";

	private Driver driver;

	Context mContext;

	private CitiesManager citiesManager;

	SharedPreferences pf;

	private ProgressDialog progress;

	
	/**
	 * Does nothing on receipt; onDestroy unregisters it inside a try, because unregisterReceiver
	 * throws IllegalArgumentException for a receiver that is not registered.
	 */
	private final BroadcastReceiver mHandleMessageReceiver = 
				new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					
					}};

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "sh in FirstActivity");
		
		setContentView(R.layout.activity_splash);
		Button button_downloadapp=(Button)findViewById(R.id.button_downloadapp);
		button_downloadapp.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens the store listing through the market scheme, or on the web without a store
				// app.
				Intent in = new Intent("android.intent.action.VIEW",
						Uri.parse("market://details?id=" + "com.quadaren.driver.android"));
				
				try {
					startActivity(in);
				} catch (ActivityNotFoundException anfe) {
					startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse("http://play.google.com/store/apps/details?id=" + "com.quadaren.driver.android")));
				}
			}
		});
		
		// The same preferences file is read and written by the checkin task, handleStatus,
		// routeByStatus and GCMIntentService, so key names here must match theirs.
		pf = getSharedPreferences("stx.driver", MODE_PRIVATE);
		mContext = this;
		String token = pf.getString("token", null);
		if (token != null) {
			// Argument order matters: doInBackground reads args[0] as the push registration id and
			// args[1] as the session token.
			new CheckinAsyncTask(this).execute(GCMRegistrar.getRegistrationId(this), token);
		} else {
			// In this branch the splash is not finished, so it stays on the back stack under the
			// registration screen.
			citiesManager = new CitiesManager(this);
			startActivity(new Intent(this, RegisterActivity.class));
		}
	}
	

	

	
	/**
	 * onPostExecute runs on the UI thread and reads and writes the outer activity's pf and driver
	 * fields directly; the weak reference is only used as the Context for toasts.
	 */
	private class CheckinAsyncTask extends AsyncTask<String, Void, JSONObject> { //enviar token al server

		private ProgressDialog pd;
		String error = "";
		private final WeakReference<FirstActivity> activityWeakRef;

		public CheckinAsyncTask(FirstActivity acitivty) {
			activityWeakRef = new WeakReference<FirstActivity>(acitivty);
		}

		protected void onPreExecute() {
			super.onPreExecute();
			
		}

		protected JSONObject doInBackground(String... args) {
			Log.i(TAG, "sh CheckinAsyncTask");

			// Sets the static status shared with GCMIntentService before posting;
			// GCMIntentService.onCreate overwrites it with the stored "status" preference when the
			// service is created.
			GCMIntentService.setStatus(1); 

			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("driver_device[push_token]", args[0]));
			Log.i(TAG, "sh driver_device[push_token]="+args[0]);
			params.add(new BasicNameValuePair("driver_device[app_version]",
					pf.getString("version", "")));
			params.add(new BasicNameValuePair("session_token", args[1]));
			// A null result is treated as a connection failure by onPostExecute.
			return ServerHelper.poster(Constants.SERVER + "stx/checkin",
					params, getApplicationContext(), true);
		}

		protected void onPostExecute(JSONObject json) {
			
			// On a null reply only a toast is shown, and the splash stays open with nothing
			// further started.
			if (json == null) {
				Toast.makeText(activityWeakRef.get(),
						getResources().getString(R.string.connection_error),
						Toast.LENGTH_SHORT).show();
			} else {

				// A non-empty "error" stops handling after the toast. A missing key makes
				// getString throw, and that exception is swallowed so processing goes on.
				try {
					String messageError = json.getString("error");
					if (!messageError.equals("")) {
						Toast.makeText(activityWeakRef.get(),
								messageError, Toast.LENGTH_SHORT).show();
						return;
					}
				} catch (JSONException e) {

				}

				try {

					// A missing or non-integer driver_status throws here, which skips every save
					// below and lands in the outer catch that finishes the activity.
					int driver_status = json.getInt("driver_status");
					
					boolean update = false, mandatory = false;
					String central_phone="",plates="";
					String photo="";
					
					// reps is never taken from the reply, so "Reports" is saved as 30 on every
					// successful checkin.
					int reps = 30,
					    tn = 30,
					    tp = 20,
					    dn = 100,
					    dp = 50;

					// handleStatus and routeByStatus read the driver's status, message, plates and
					// contact data from this field, so it must be assigned before handleStatus
					// runs.
					driver = new Driver(json);
					Log.d(TAG, "sh getName="+driver.getName());
					// This opens the same file as pf through a second editor; its commit lands
					// before the main editor's.
					SharedPreferences pf2 = getSharedPreferences("stx.driver", MODE_PRIVATE);

					// get cysato appid here
					SharedPreferences.Editor editor2 = pf2.edit();
					// cysato_appid is optional; the commit runs even when it is absent.
					try {
						String cysato_appid=json.getString("cysato_appid");
						editor2.putString("cysato_appid", cysato_appid);
					}catch(Exception e2){}
					editor2.commit();
					
					// Each optional field the reply lacks keeps its default on its own.
					try {
						// The opt calls return the given fallback when a key is absent or cannot
						// be converted. For example, a reply without "time_pickup" leaves tp at
						// 20, and 20 is what gets stored under "tp".
						update    = json.optBoolean("update", update);
						mandatory = json.optBoolean("mandatory", mandatory);
						central_phone = json.optString("central_phone", central_phone);
						tn = json.optInt("time_normal", tn);
						tp = json.optInt("time_pickup", tp);
						dn = json.optInt("distance_normal", dn);
						dp = json.optInt("distance_pickup", dp);
						photo = json.optString("photo", photo);	
						plates = json.optString("plates", plates);	
						
					} catch (Exception e) {
						e.printStackTrace();
					}

					SharedPreferences.Editor editor = pf.edit();


					editor.putInt("tp", tp);
					editor.putInt("dp", dp);
					editor.putInt("tn", tn);
					editor.putInt("dn", dn);
					editor.putInt("Reports", reps);
					editor.putBoolean("update", update);
					editor.putBoolean("mandatory", mandatory);
					editor.putString("id", driver.getConsecutive());
					editor.putBoolean("migrating", false);
					

					//llenar la info del banner
					try {
						// If "a" or "u" is missing, the keys put before the failure stay in the
						// editor and are still committed below, so the banner entries can be
						// partly updated.
						JSONObject home_banner=json.getJSONObject("home_banner");
						editor.putString("home_banner_html_view", home_banner.getString("v"));
						editor.putString("home_banner_action", home_banner.getString("a"));
						editor.putString("home_banner_url", home_banner.getString("u"));
					}catch(Exception e){}

					
										
					editor.putBoolean("reservas_avalible", true);
					// Must commit before handleStatus, which reads "update" and "mandatory" back
					// from pf rather than from the reply.
					editor.commit();

					handleStatus();

				} catch (Exception e) {
					// Reached when Driver construction or any other step after the error check
					// throws; the splash is finished after the toast.
					Toast.makeText(getApplicationContext(),
							R.string.connection_error, Toast.LENGTH_LONG).show();
					finish();
				}
			}

		}

	}
	
	/**
	 * Three outcomes. With no update it routes at once. With an optional update a dialog appears:
	 * Yes opens the store and neither routes nor finishes, while No routes as usual. With a
	 * mandatory update "pending" is set to 1, then Yes opens the store and No finishes.
	 */
	private void handleStatus() {
		Log.i(TAG, "sh in handleStatus");

		
		
		SharedPreferences.Editor editor = pf.edit();
		boolean update = pf.getBoolean("update", false);
		boolean mandatory = pf.getBoolean("mandatory", false);
		// Read once here so the No listener of the optional-update dialog can route with the same
		// value.
		final int status = driver.getDriver_status();
		
		// ------------------ NO NECESITA ACTUALIZAR LA APP -------------
		if (!update) { 
			
			routeByStatus(editor, status);
		} 
		// ----------------- NECESITA ACTUALIZAR LA APP -------------------
		else {
			if (!mandatory) {
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setCancelable(false);
				builder.setMessage("Hay actualizaciones disponibles, ¿Deseas Actualizar?")
						.setPositiveButton("Si",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int id) {
										
										String appName = "com.quadaren.driverone.android";
										// mandar a playstore
										try {
											startActivity(new Intent(
													Intent.ACTION_VIEW,
													Uri.parse("market://details?id="
															+ appName)));
										} catch (ActivityNotFoundException anfe) {
											startActivity(new Intent(
													Intent.ACTION_VIEW,
													Uri.parse("http://play.google.com/store/apps/details?id="
															+ appName)));
										}

									}
								});
				builder.setNegativeButton("No",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								routeByStatus(editor, status);
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
				
			} else {
				// Committed before the dialog appears, so "pending" stays 1 whether the driver
				// proceeds to the store or declines.
				editor.putInt("pending", 1);
				editor.commit();

				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setCancelable(false);
				builder.setMessage("Es necesario actualizar la aplicación, ¿Proceder?")
						.setPositiveButton("Si",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int id) {
										String appName = "com.quadaren.driverone.android";
										// mandar a playstore
										try {
											startActivity(new Intent(
													Intent.ACTION_VIEW,
													Uri.parse("market://details?id="
															+ appName)));
										} catch (ActivityNotFoundException anfe) {
											startActivity(new Intent(
													Intent.ACTION_VIEW,
													Uri.parse("http://play.google.com/store/apps/details?id="
															+ appName)));
										}

									}
								});
				builder.setNegativeButton("No",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int id) {
								finish();
							}
						});

				AlertDialog alert = builder.create();
				alert.show();

			}
		}
	}



	/**
	 * Opens the screen of the driver status, with or without an update offered.
	 */
	private void routeByStatus(SharedPreferences.Editor editor, int status) {
		// Status maps to the stored "pending" value and screen as follows: 3 saves 1, 2 saves 2, 4
		// saves 4, and each of these opens PendingActivity with the driver message. 5 saves 5 and
		// opens DocumentActivity. Every other value saves 0 and opens MainActivity. Every branch
		// finishes the splash so Back does not return to it.
		if (status == 3) {
			editor.putInt("pending", 1);
			editor.commit();

			
			Intent myIntent = new Intent(getApplicationContext(), PendingActivity.class);
			myIntent.putExtra("display", driver.getMessage());
			startActivity(myIntent);
			finish();
		}
		else if (status == 2) {
			
			editor.putInt("pending", 2);
			editor.commit();

			Intent myIntent = new Intent(getApplicationContext(), PendingActivity.class);
			myIntent.putExtra("display", driver.getMessage());
			startActivity(myIntent);
			finish();
			
		} 
		// documentos faltantes
		else if (status == 5) {
			
			editor.putInt("pending", 5);
			editor.commit();

			// The document screen gets the driver's identity data plus the parameter and name of
			// the next document from the checkin reply.
			Intent myIntent = new Intent(mContext,	DocumentActivity.class);
			myIntent.putExtra("name", driver.getName());
			myIntent.putExtra("phone", driver.getMobile_phone());
			myIntent.putExtra("plates", driver.getPlates());
			myIntent.putExtra("param", driver.getNext_document_param());
			myIntent.putExtra("docName", driver.getNext_document_name());

			startActivity(myIntent);
			finish();
				
		} 
		// documentos actualizando
		else if (status == 4) {
			editor.putInt("pending", 4);
			editor.commit();

			Intent myIntent = new Intent(getApplicationContext(), PendingActivity.class);
			myIntent.putExtra("display", driver.getMessage());
			startActivity(myIntent);
			finish();

		} else {
			// Plates are persisted only on this path, alongside the reset of "pending" to 0.
			editor.putInt("pending", 0);
			editor.putString("plates", driver.getPlates());
			editor.commit();
			Intent myIntent = new Intent(getApplicationContext(), MainActivity.class);
			myIntent.putExtra("phone", driver.getMobile_phone());
			myIntent.putExtra("photo", driver.getPhoto());
			myIntent.putExtra("plates", driver.getPlates());
			startActivity(myIntent);
			finish();

		}
	}

	@Override
	protected void onDestroy() {

		// The catch only logs, so super.onDestroy still runs when unregistering fails.
		try {
	        unregisterReceiver(mHandleMessageReceiver);
	      } catch (Exception e) {
	        Log.e("UnRegister Receiver Error", "> " + e.getMessage());
	      }
	    super.onDestroy();
	  }

	public void onReceiveResult(int resultCode, JSONArray result) {
		
	}
	

}
