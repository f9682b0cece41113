/*
 * Performs one blocking HTTP GET on a whole resource collection and parses the body as a JSON
 * array. RemoteManager.index sets BASE_URL and context before it submits the task. call sends a
 * Basic Authorization header and requests BASE_URL itself, with no id or query string. It logs the
 * raw body and returns null on a non-200 status, a network error or a parse error.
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
import org.json.JSONArray;

class GetDataArray implements Callable<JSONArray> {
	
	private static final String TAG = "RM GetDataArray";
	String BASE_URL="";
	Activity context;

	@Override
	public JSONArray call() {
	    // A new client is made for each call and is shut down in the finally block on every path.
	    HttpClient client = new DefaultHttpClient();
	    HttpGet getRequest = new HttpGet();
	    
	    SharedPreferences settings = context.getSharedPreferences("stx.driver", Activity.MODE_PRIVATE); 
		String token = settings.getString("token", "nokey");
	    
	    Log.i(TAG, "sh call");
	    
	    try {
	    	
	    	getRequest.setURI(new URI(BASE_URL));
	    	
	    	Log.i(TAG, "sh BASE_URL="+BASE_URL);
	    	
	    	// Basic auth with the API credentials
	    	getRequest.setHeader("Authorization", "Basic "+
	    			Base64.encodeToString(("API_USER:API_SECRET").getBytes(), Base64.NO_WRAP));

	        HttpResponse getResponse = client.execute(getRequest);
	        final int statusCode = getResponse.getStatusLine().getStatusCode();
	        HttpEntity responseEntity = getResponse.getEntity();

	        // Any status other than 200 becomes an exception, so it falls into the shared catch
	        // and the method returns null.
	        if (statusCode !=  HttpStatus.SC_OK) {
	            throw new Exception("("+statusCode+")");
	        }
	        
	        final String responseString = EntityUtils.toString(responseEntity);

            Log.i(TAG, responseString);

            // The body must be a top-level JSON array. A JSON object body makes JSONArray throw,
            // and the method returns null.
            return new JSONArray( responseString );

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
