/*
 * Background service that receives high-accuracy location fixes from Google Play services, posts
 * qualifying ones to the server's stx/location endpoint, and acts on the messages the server
 * returns. onStartCommand creates the LocationClient once and connects. onConnected records the
 * last known location and registers locationListener, which feeds each fix into
 * updateWithNewLocation. That method filters by coordinates and accuracy, posts on a worker thread
 * through ServerHelper and dispatches each returned object by its "t" type to LocationUtils or
 * Constants helpers. Bound clients reach the instance through MyBinder.
 */
package com.quadaren.driverone;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.quadaren.driverone.util.Constants;
import com.quadaren.driverone.util.LocationUtils;
import com.quadaren.driverone.util.ServerHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.FROYO)
public class MyLocation  extends Service implements
GooglePlayServicesClient.ConnectionCallbacks,
GooglePlayServicesClient.OnConnectionFailedListener{

	/**
	 * Created in onCreate, which runs on the main thread, so runOnUiThread posts work onto that
	 * thread.
	 */
	Handler handler;
	/**
	 * Set only from getLastLocation in onConnected; updateWithNewLocation compares incoming
	 * accuracy against it, and forceLocation resends it.
	 */
	private Location currentLocation;
	/**
	 * Self reference passed to LocationUtils.handleInvitation from the posting thread.
	 */
	MyLocation mylocation;
    public Context mContext;
	private WindowManager windowManager;
	private LocationClient mLocationClient;
	private LocationRequest mLocationRequest;
	
	private final IBinder mBinder = new MyBinder();
	private static final String TAG = "MyLocation";

	@Override
	public void onCreate() {
		super.onCreate();				

		mContext = this;
		this.mylocation = this;
		
		handler = new Handler();
	}
	public void runOnUiThread(Runnable runnable) {
		handler.post(runnable);
	}

	@TargetApi(Build.VERSION_CODES.FROYO)
	@SuppressWarnings("deprecation")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Only the first start builds the request and client; later startService calls skip this,
		// so one client exists per service instance.
		if (mLocationRequest==null) {
			Log.i("MyLocation","1sh in location");
			mLocationRequest = LocationRequest.create();
			// Intervals come from LocationUtils; a smallest displacement of 0 means updates are
			// not held back by distance moved.
			mLocationRequest.setInterval(LocationUtils.UPDATE_INTERVAL_IN_MILLISECONDS);
			mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
			mLocationRequest.setFastestInterval(LocationUtils.FAST_INTERVAL_CEILING_IN_MILLISECONDS);
			mLocationRequest.setSmallestDisplacement(0);
			mLocationClient = new LocationClient(this, this, this);
			mLocationClient.connect();
		}
		
		// START_STICKY asks the system to recreate the service after it is killed; the new
		// instance has no request yet and so connects again.
		return START_STICKY;
	}
	
	/**
	 * Shows a long toast and returns false when Google Play services is not available; otherwise
	 * it logs and returns true.
	 */
	private boolean servicesConnected() {
		 // Check that Google Play services is available
		boolean available = true;
        int resultCode =
                GooglePlayServicesUtil.
                        isGooglePlayServicesAvailable(this);
        // If Google Play services is available
        if (ConnectionResult.SUCCESS == resultCode) {
            // Log the status
            Log.d("LocationSample",
                         getString(R.string.play_services_available));
        // Google Play services was not available for some reason
        } else {
            Toast t = Toast.makeText(this, "Tu dispositivo no soporta GPS, puede que no recibas carreras. Para mayor información, consulta con tu servicio técnico de confianza", Toast.LENGTH_LONG);
            t.show();
            available = false;
			
        }
        return available;
    }
	

	@Override
	public void onConnected(Bundle bundle) {
		// The last known fix is read only when Play services is available, but periodic updates
		// are requested either way; an exception from getLastLocation leaves currentLocation
		// unchanged.
		if (servicesConnected()) {
    		try {
    			currentLocation = mLocationClient.getLastLocation();
			} catch (Exception e) {
			}
		}
		startPeriodicUpdates();

	}

	@Override
	public void onDisconnected() {
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		// Only failures without a resolution reach showErrorDialog; resolvable ones are ignored
		// here.
		if (!connectionResult.hasResolution()) {
            // If no resolution is available, display a dialog to the
            // user with the error.
            showErrorDialog(connectionResult.getErrorCode());
        }
	}

	public static class ErrorDialogFragment extends DialogFragment {
        // Global field to contain the error dialog
        private Dialog mDialog;
        // Default constructor. Sets the dialog field to null
        public ErrorDialogFragment() {
            super();
            mDialog = null;
        }
        // Set the dialog to display
        public void setDialog(Dialog dialog) {
            mDialog = dialog;
        }
        // Return a Dialog to the DialogFragment.
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return mDialog;
        }
    }
	
	private void showErrorDialog(int errorCode) {
    }
	
	
	/**
	 * Removing before requesting keeps a reconnect from registering the listener twice; both calls
	 * swallow exceptions so a client failure does not stop the service.
	 */
	private void startPeriodicUpdates() {
		try {
			mLocationClient.removeLocationUpdates(locationListener);
		} catch (Exception e) {
		}
		try {
			mLocationClient.requestLocationUpdates(mLocationRequest, locationListener);
		} catch (Exception e) {
		}
	}
	
	private void stopPeriodicUpdates() {
		mLocationClient.removeLocationUpdates(locationListener);
	}

	/**
	 * When binding to the service, we return the local binder.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		
		return mBinder;
	}

	public void cancel() {
	}

	public void setUpdates(long meters, int seconds) {
	}

	/**
	 * Resends the fix stored at connect time; if it is null the coordinates stay 0 and nothing is
	 * sent.
	 */
	public void forceLocation() {
		updateWithNewLocation(currentLocation);
	}
	
	public void forcePendingLocation() {
    	Location l=new Location("");
    	l.setLatitude(0);
    	l.setLongitude(0);
		updateWithNewLocation(l);
	}

	/*
	 * sends an accurate enough location to the server and handles the messages it returns
	 */
    private void updateWithNewLocation(Location location) {
    	// A null location leaves lat and lng at 0, which fails the first test below, so location
    	// is never dereferenced when null.
    	final SharedPreferences pf=getSharedPreferences("stx.driver", MODE_PRIVATE);
    	double lat = 0.0;
		double lng = 0.0;
		if (location != null) {
			lat = location.getLatitude();
			lng = location.getLongitude();
		}
		// A fix is sent only if both coordinates are non-zero, accuracy is at most 3000 m, and it
		// is not a mid-range fix worse than the connect-time one. Example: accuracy 2000 with
		// currentLocation at 500 is dropped (2000 > 1000, 2000 < 3000, 500 < 2000); the same fix
		// with currentLocation null is sent; accuracy exactly 3000 is sent because it is not below
		// 3000.
		if (lat!=0&&lng!=0&&!(location.getAccuracy()>3000)&&(!(location.getAccuracy()>1000)||
				!(location.getAccuracy()<3000)||currentLocation==null ||
				!(currentLocation.getAccuracy()<location.getAccuracy()))){
    		final List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
    		parameters.add(new BasicNameValuePair("a", ""+lat));
    		parameters.add(new BasicNameValuePair("o", ""+lng));
    		// Without a stored token the parameters are built but no request is made.
    		final String token=pf.getString("token", null);
    		parameters.add(new BasicNameValuePair("t",token));
    		// Field b=1 is added whenever GCMIntentService.getStatus() returns anything other than
    		// 1.
    		if (GCMIntentService.getStatus()!=1)
    		parameters.add(new BasicNameValuePair("b","1"));
    		if (token!=null) {
	    		// Each qualifying fix gets its own thread; the response is read as an array of
	    		// message objects, each dispatched by its integer "t" field.
	    		Thread thread = new Thread(new Runnable() {
	    			@Override
	    			public void run() {
			    		JSONArray objArr = ServerHelper.posterArr(
			    				Constants.SERVER + "stx/location", parameters, 
			    				getApplicationContext(),false);
	        			Log.i("MyLocation",GCMIntentService.getStatus()+":sh params="+parameters);
	        			Log.i("MyLocation","sh from location objArr="+objArr);
	        			if (objArr != null) {
	        				for (int i=0; i<objArr.length(); i++) {
	        					// A malformed element is printed and skipped; the loop continues
	        					// with the next one.
	        					try {
	        						JSONObject obj = objArr.getJSONObject(i);
	        						String oldBookingId = pf.getString("booking_id","");
	        						Log.i("MyLocation","sh booking_id="+oldBookingId);
		        					Log.i("MyLocation","sh from location obj="+obj);
		        					int messageType = obj.getInt("t");
		        					Log.i("MyLocation","sh driver_message_type="+messageType);
		        					if (messageType==Constants.DRIVER_MESSAGE_TYPE_on_demand_invitation) {
	    	        					LocationUtils.handleInvitation(getApplicationContext(), obj,mylocation,null);
		        					} else if (messageType==Constants.DRIVER_MESSAGE_TYPE_booking_canceled) {
	        							String message = obj.getString("bi");
	        							Constants.displayMessagePickup(getApplicationContext(), Constants.DRIVER_MESSAGE_TYPE_booking_canceled + ";" + message);
		        					} else if (messageType==Constants.DRIVER_MESSAGE_TYPE_new_reserved_booking_available) {
	        							String message = obj.getString("t");
	        							Constants.displayMessage(getApplicationContext(), Constants.DRIVER_MESSAGE_TYPE_info_message + ";" + message);
		        					} else if (i==0 && messageType==Constants.DRIVER_MESSAGE_TYPE_new_chat_message) {
		            					LocationUtils.handleMessageChat(getApplicationContext(), obj);
		        					} else if (messageType==Constants.DRIVER_MESSAGE_TYPE_current_booking) {
		        						LocationUtils.handleCurrentBooking(getApplicationContext(), obj);
		        					} else if (messageType==Constants.DRIVER_MESSAGE_TYPE_info_message) {
	        							LocationUtils.handleInfoMessage(getApplicationContext(), obj);
		        					} else if (messageType==Constants.DRIVER_MESSAGE_TYPE_banner_home_update) {
		        						// Banner updates are skipped when the stored token is the
		        						// text nokey.
		        						if (!token.equals("nokey")) {
		        							LocationUtils.handleBannerHomeUpdate(getApplicationContext(), obj);
		        						}
		    						}
	        					} catch (JSONException e) {
	        						e.printStackTrace();
	        					}
	        				}
	        			}
	    			}
	    		});
	    		thread.start();
    		}
    	}
    }

	@Override
	public void onDestroy() {
		System.out.println("MyLocation-onDestroy");
		// If the service is destroyed before onStartCommand ran, mLocationClient is null and the
		// resulting exception is swallowed along with any client error.
		try {
			mLocationClient.removeLocationUpdates(locationListener);
			mLocationClient.disconnect();
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	/**
	 * Binder for in-process clients; getService hands back this service instance so callers can
	 * invoke methods such as forceLocation directly.
	 */
	public class MyBinder extends Binder {
		MyLocation getService() {
			return MyLocation.this;
		}
	}
    /*
     * Define the callback method that receives location updates
     */
	private final LocationListener locationListener = 
							new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			// Exceptions from processing a fix are swallowed so they do not escape the location
			// callback.
			try {
				updateWithNewLocation(location);	
			} catch (Exception e) {
			}
		}						
	};
}
