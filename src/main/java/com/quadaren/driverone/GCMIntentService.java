/*
 * Push-messaging callback service that shares the "stx.driver" preferences with the activities.
 * onRegistered and onError use the "renewGCM" and "login" flags to pick which broadcast action
 * reports the outcome (END_REGISTER, END_LOGIN or RENEW_GCM) and remove the flag they acted on.
 * onMessage parses the "m" extra as JSON and dispatches on its "t" type to LocationUtils handlers
 * or Constants display helpers. A static status, loaded from preferences in onCreate and also set
 * by FirstActivity, is exposed through static accessors.
 */
package com.quadaren.driverone;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.quadaren.driverone.util.Constants;
import com.quadaren.driverone.util.LocationUtils;
import com.quadaren.driverone.util.ServerHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMIntentService extends GCMBaseIntentService {
	
	private static final String TAG = "GCMIntentService";
	
	public static boolean enabled;
	/**
	 * Static, so it is shared by all instances and by callers that never hold a service instance.
	 */
	private static int status;
	
	/**
	 * Self reference set in onCreate and passed to LocationUtils.handleInvitation.
	 */
	GCMIntentService gcmintent;
	
	Handler handler;
	
	public GCMIntentService() {
		super("YOUR_GCM_SENDER_ID");
	}

	/**
	 * The handler is only created in onCreate, so this must not be called before then.
	 */
	public void runOnUiThread(Runnable r) {
		handler.post(r);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		SharedPreferences pf = getSharedPreferences("stx.driver", MODE_PRIVATE);
		
		status = pf.getInt("status", 1);
		
		// Created on the thread that runs onCreate, so posted Runnables run on that thread's
		// Looper.
		handler=new Handler();
		
		this.gcmintent=this;
	}
	
	public static void setStatus(int status) {
		GCMIntentService.status = status;
	}

	public static int getStatus() {
		return status;
	}
	
	/**
	 * Method called on device registered
	 * */
	@Override
	protected void onRegistered(Context context, String registrationId) {
		Log.i(TAG, "Device registered: regId = " + registrationId);
		
		SharedPreferences pf = getSharedPreferences("stx.driver", MODE_PRIVATE);
		
		boolean renewGCM=pf.getBoolean("renewGCM", false);
		boolean login=pf.getBoolean("login", false);
		
		// With neither flag set this is a plain registration. The new id is sent to the server,
		// and END_REGISTER carries "success" with the reply JSON, or "fail" when the reply is
		// null.
		if (!renewGCM && !login){
			
			JSONObject json = ServerHelper.register(getApplicationContext(),
					registrationId);

			try {

				// A null reply is turned into a JSONException so the single catch below sends the
				// "fail" broadcast.
				if (json == null)
					throw new JSONException("json null");

				Intent intent = new Intent("com.quadaren.driverone.END_REGISTER");

				if (json.equals("(422)")) {

					intent.putExtra("answer", json.toString());

				} else {
					
					intent.putExtra("answer", "success");
					intent.putExtra("json", json.toString());

				}

				context.sendBroadcast(intent);

			} catch (JSONException e) {

				Intent intent = new Intent("com.quadaren.driverone.END_REGISTER");
				intent.putExtra("answer", "fail");
				context.sendBroadcast(intent);
			}	
				
		}else{
			
			// si llega aqui es porque se necesita renovar o hacer un login
			
			// es porque se va a hacer el login
			if(login){
				Intent intent = new Intent("com.quadaren.driverone.END_LOGIN");
				intent.putExtra("answer", "success");
				pf.edit().remove("login").commit();

				context.sendBroadcast(intent);
			}
			// es porque se va a renovar el token de gcm
			else{
				Intent intent = new Intent("com.quadaren.driverone.RENEW_GCM");
				intent.putExtra("answer", "success");

				context.sendBroadcast(intent);
				
				pf.edit().remove("renewGCM").commit();
				
			}


		}		
		
	}

	/**
	 * Method called on device unregistred
	 * */
	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.i(TAG, "Device unregistered");
	}

	/**
	 * Method called on Receiving a new message
	 * */
	@Override
	protected void onMessage(Context context, Intent intent) {
		Log.i(TAG, "sh messagePush ---------------messagePush----------------");
		Log.i(TAG, "Received message");
		
		SharedPreferences pf = context.getSharedPreferences("stx.driver", MODE_PRIVATE);
		
		
		String token = pf.getString("token", "nokey");
		
		int pending = pf.getInt("pending", -1);
		
		String message = "";
		
		try{
			
			// If the intent has no extras, the exception is caught and message stays empty.
			// Parsing that empty text then throws a JSONException, which is caught at the end
			// without dispatching anything.
			message=intent.getExtras().getString("m");
			
			Log.i("MyLocation:json:", message);
		}catch(Exception e){
			e.printStackTrace();
		}
		
		
		try {
			JSONObject obj = new JSONObject(message);

			if (obj != null) {
				Log.i(TAG, "sh from location obj="+obj);
			
				// A missing or non-integer "t" throws and ends handling through the outer catch.
				int driver_message_type = obj.getInt("t");
				Log.i(TAG, "sh driver_message_type="+driver_message_type);
				
				if(driver_message_type  ==  Constants.DRIVER_MESSAGE_TYPE_on_demand_invitation) {

					LocationUtils.handleInvitation(getApplicationContext(), obj, null, gcmintent);
				}	

				else if(driver_message_type  ==  Constants.DRIVER_MESSAGE_TYPE_booking_canceled) {
					String cancellation = obj.getString("bi");
					Constants.displayMessagePickup(getApplicationContext(), Constants.DRIVER_MESSAGE_TYPE_booking_canceled + ";" + cancellation);
					
				}else if(driver_message_type  ==  Constants.DRIVER_MESSAGE_TYPE_new_reserved_booking_available){
					String reserved = obj.getString("t");
					Constants.displayMessage(getApplicationContext(), Constants.DRIVER_MESSAGE_TYPE_info_message + ";" + reserved);

					
				}else if(driver_message_type  ==  Constants.DRIVER_MESSAGE_TYPE_new_chat_message) {
					
					LocationUtils.handleMessageChat(getApplicationContext(), obj);
					
				}else if(driver_message_type  ==  Constants.DRIVER_MESSAGE_TYPE_current_booking) {
					LocationUtils.handleCurrentBooking(getApplicationContext(), obj);
				}		
				
				// This chain is checked independently of the one above, so info and banner types
				// are handled here after the first chain matched nothing.
				if(driver_message_type  ==  Constants.DRIVER_MESSAGE_TYPE_info_message){
					
					LocationUtils.handleInfoMessage(getApplicationContext(), obj);
					
				} else if (driver_message_type == Constants.DRIVER_MESSAGE_TYPE_banner_home_update){
					LocationUtils.handleBannerHomeUpdate(getApplicationContext(), obj);

				}

				
			}
			
			
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}
	

	/**
	 * Method called on receiving a deleted message
	 * */
	@Override
	protected void onDeletedMessages(Context context, int total) {
		Log.i(TAG, "Received deleted messages notification");
	}
	
	/**
	 * Method called on Error
	 * */
	@Override
	public void onError(Context context, String errorId) {
		SharedPreferences pf = getSharedPreferences("stx.driver", MODE_PRIVATE);
		
		String action;
		
		// The default action is END_REGISTER. If "renewGCM" is set it becomes RENEW_GCM, and
		// "login" then overrides either. For example, with both flags set the action is END_LOGIN
		// and both flags are removed.
		boolean renewGCM=pf.getBoolean("renewGCM", false);
		if(!renewGCM){
			action="com.quadaren.driverone.END_REGISTER";
		}else{
			action="com.quadaren.driverone.RENEW_GCM";
			SharedPreferences.Editor editor=pf.edit();
			editor.remove("renewGCM");
			editor.commit();
		}
		
		boolean login=pf.getBoolean("login", false);
		
		if(login){
			action="com.quadaren.driverone.END_LOGIN";
			SharedPreferences.Editor editor=pf.edit();
			editor.remove("login");
			editor.commit();
		}
		
		// The error id is mapped to the "answer" extra: service unavailable gives "fail", account
		// or sender problems give "account", and phone or parameter errors give "support". Any
		// other id sends no broadcast, though the flags above are still cleared.
		if (errorId.equals("SERVICE_NOT_AVAILABLE")){
			
			Intent intent = new Intent(action);
			intent.putExtra("answer", "fail");
			context.sendBroadcast(intent);
			
		}
		if (errorId.equals("ACCOUNT_MISSING") || errorId.equals("AUTHENTICATION_FAILED") || errorId.equals("INVALID_SENDER")){
			
			Intent intent = new Intent(action);
			intent.putExtra("answer", "account");
			context.sendBroadcast(intent);
			
		}
		if (errorId.equals("PHONE_REGISTRATION_ERROR") || errorId.equals("INVALID_PARAMETERS")){
			
			Intent intent = new Intent(action);
			intent.putExtra("answer", "support");
			context.sendBroadcast(intent);
			
		}
		
	}
	
	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		Log.i(TAG, "Received recoverable error: " + errorId);
        // The base class's return value decides whether the library retries.
        return super.onRecoverableError(context, errorId);
	}


	
	

}
