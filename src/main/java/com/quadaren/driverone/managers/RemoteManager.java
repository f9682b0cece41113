/*
 * Builds the server URL for one resource and talks to it in two ways. show and index each run a
 * GetData or GetDataArray task on a short-lived executor, block until its JSON arrives, and return
 * null on failure. destroy, create and customPatch instead pass an argument list to SmartService
 * through an Intent and return at once. That list has the target URL as its first element.
 * Subclasses supply only the resource name.
 */
package com.quadaren.driverone.managers;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.quadaren.driverone.SmartService;
import com.quadaren.driverone.util.Constants;
import com.quadaren.driverone.util.MyReceiver;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

public class RemoteManager {

    private static final String TAG = "RM";


	String BASE_URL = "";

	/**
	 * Constants.SERVER is joined directly to stx/, so any separator before stx must come from
	 * SERVER. For example, "bookings" gives SERVER + "stx/bookings".
	 */
	public RemoteManager(String RESOURCE_URL) {
        BASE_URL = Constants.SERVER + "stx/" + RESOURCE_URL;
    }

    public JSONObject show(Activity context, String id) {

        // A new pool is made for each call and shut down right after submit. shutdown still lets
        // the one submitted task run, and f.get then blocks the calling thread until the HTTP
        // request ends.
        ExecutorService es = Executors.newFixedThreadPool(3);
        GetData s = new GetData();

        s.id = id;
        s.context = context;
        s.BASE_URL = BASE_URL;

        Future<JSONObject> f = es.submit(s);
        es.shutdown();

        try {
            return f.get();

        } catch (InterruptedException e) {
            e.printStackTrace();

        } catch (ExecutionException e) {
            e.printStackTrace();
        }

        // Reached when the wait is interrupted or the task throws. A null that GetData returns
        // itself is passed back through f.get above.
        return  null;
    }

    /**
     * Same blocking pattern as show, with GetDataArray fetching the whole collection.
     */
    public JSONArray index(Activity context) {

    	ExecutorService es = Executors.newFixedThreadPool(3);
		GetDataArray s = new GetDataArray();
		
		s.context = context;
		s.BASE_URL = BASE_URL;

		Future<JSONArray> f = es.submit(s);
		es.shutdown();
		try {
			return f.get();
			
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}

        return null;
    }

    public void destroy(Activity context, String id, MyReceiver.Receiver receiver){
    	
    	Log.d(TAG, "sh Entro al destroy BASE_URL="+BASE_URL);
    	
    	// new Handler() binds to the calling thread's Looper, so these service calls must come
    	// from a thread that has one, such as the main thread.
    	MyReceiver mReceiver = new MyReceiver(new Handler());
		mReceiver.setReceiver( receiver );
    	
    	Intent in = new Intent(context, SmartService.class);
    	ArrayList<String> args = new ArrayList<String>();
    	
    	SharedPreferences settings = context.getSharedPreferences("stx.driver", Activity.MODE_PRIVATE); 
		String token = settings.getString("token", "nokey");
    	
    	// The list holds the item URL first, then a _method:DELETE entry and the session token as
    	// name:value strings. The retry extra is requested as well.
    	args.add(BASE_URL+"/"+id);
    	args.add("_method:DELETE");
    	args.add("session_token:"+token);
    	
    	in.putExtra("receiver", mReceiver);
    	in.putExtra("retry", true);
    	
    	in.putStringArrayListExtra("args", args);
    	
    	context.startService(in);

    }

    public void create(Activity context, ArrayList<String> args, MyReceiver.Receiver receiver) {
    	
    	Log.d(TAG, "sh Entro al create BASE_URL="+BASE_URL);
    	Log.d(TAG, "sh Params args="+args);
    	
    	MyReceiver mReceiver = new MyReceiver(new Handler());
		mReceiver.setReceiver( receiver );
    	
    	Intent in = new Intent(context, SmartService.class);
    	
    	// Inserts the collection URL at the front of the caller's own list. The list passed in is
    	// therefore changed and should not be reused. No retry extra is set here.
    	args.add(0, BASE_URL);
    	
    	in.putExtra("receiver", mReceiver);
    	
    	in.putStringArrayListExtra("args", args);
    	
    	context.startService(in);

    }


	public void customPatch(Activity context, String action, ArrayList<String> args, MyReceiver.Receiver receiver, boolean retry) {
    	
    	Log.d(TAG, "sh Entro al custom BASE_URL="+BASE_URL);
    	
    	MyReceiver mReceiver = new MyReceiver(new Handler());
		mReceiver.setReceiver( receiver );
    	
    	Intent in = new Intent(context, SmartService.class);
    	
    	// action is appended directly, so "/destroy" on SessionManager gives
    	// .../stx/sessions/destroy. The retry extra is added only when retry is true.
    	args.add(0, BASE_URL+action);
    	
    	in.putExtra("receiver", mReceiver);
    	
    	in.putStringArrayListExtra("args", args);
    	
    	if(retry){
    		in.putExtra("retry", true);
    	}
    	
    	context.startService(in);
    }
}
