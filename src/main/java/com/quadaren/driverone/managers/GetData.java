/*
 * Performs one blocking HTTP GET for a single resource item and parses the body as a JSON object.
 * RemoteManager.show sets BASE_URL, context and id before it submits the task to an executor. call
 * adds the stored session token as a query parameter and sends a Basic Authorization header. It
 * returns null on a non-200 status, a network error or a parse error.
 */
package com.quadaren.driverone.managers;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.Callable;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

class GetData implements Callable<JSONObject> {
	
	private static final String TAG = "RM GetData";
	String BASE_URL="";
	Activity context;
	String id;

	@Override
	public JSONObject call() {
	    // A new client is made for each call. Its connection manager is shut down in the finally
	    // block, whether the request succeeds or fails.
	    HttpClient client = new DefaultHttpClient();
	    HttpGet getRequest = new HttpGet();
	    
	    SharedPreferences settings = context.getSharedPreferences("stx.driver", Activity.MODE_PRIVATE); 
		String token = settings.getString("token", "nokey");
	    
	    Log.i(TAG, "sh call");
	    
	    try {
	    	
	    	// For example, a BASE_URL ending in stx/bookings with id 42 gives
	    	// .../stx/bookings/42?session_token= followed by the token. When no token is stored,
	    	// the text nokey is sent instead.
	    	getRequest.setURI(new URI(BASE_URL+"/"+id+"?session_token="+token));
	    	
	    	// Basic auth with the API credentials
	    	getRequest.setHeader("Authorization", "Basic "+
	    			Base64.encodeToString(("API_USER:API_SECRET").getBytes(), Base64.NO_WRAP));

	        HttpResponse getResponse = client.execute(getRequest);
	        final int statusCode = getResponse.getStatusLine().getStatusCode();
	        HttpEntity responseEntity = getResponse.getEntity();

	        // Only 200 counts as success, so a 201 or 204 also ends in the shared catch and
	        // returns null.
	        if (statusCode !=  HttpStatus.SC_OK) {
	            throw new Exception("("+statusCode+")");
	        }

	        return new JSONObject(
	        			EntityUtils.toString(responseEntity));

	    } catch (URISyntaxException e) {
			e.printStackTrace();
	    } catch (ClientProtocolException e) {
			e.printStackTrace();
	    } catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			client.getConnectionManager().shutdown();
		}
		return null;
	}

}
