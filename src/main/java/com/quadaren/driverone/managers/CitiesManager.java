/*
 * Reloads the shared CityList singleton from the server's stx/cities resource when this object is
 * constructed, and blocks until the request finishes. The list is cleared first. On a failed
 * request it stays empty and a long toast is shown. Otherwise each JSON entry that has a name and
 * an identification becomes a City.
 */
package com.quadaren.driverone.managers;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.quadaren.driverone.model.City;
import com.quadaren.driverone.util.CityList;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CitiesManager {

	private static final String TAG = "CitiesManager";
	
	static String RESOURCE_URL = "cities";
	private RemoteManager remoteManager = new RemoteManager(RESOURCE_URL);

	public CitiesManager(Activity context) {

    	
        JSONArray array = remoteManager.index(context);
        
        Log.d(TAG, "sh array="+array);
        
        CityList cities = CityList.getInstance();
        cities.clear();
        
        if (array == null) {

	    	Log.i(TAG, "sh array null");
	    	
	    	Toast.makeText(context, "Error en conexión", Toast.LENGTH_LONG).show();

			
		} else {

			for (int i = 0; i < array.length(); i++) {

				JSONObject obj;
				try {
					obj = array.getJSONObject(i);
	                String id = "NO_ID";
					try {
						id = obj.getString("_id");
					} catch (Exception e) {
					}
	                // name and identification are required. If either is missing, JSONException
	                // skips only this entry and the loop goes on.
	                String name = obj.getString("name");
	                String identification = obj.getString("identification");
	                
	                ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
	                // The second argument is the entry's position in the server array, so a
	                // skipped entry leaves a gap in the numbering, e.g. 0, 2.
	                City city = new City(name, (new Integer(i)).toString(), params, identification);
	                
					// Each optional URL or app id is set only when its key is present.
					try {
						city.setPrivacy_policy_url(obj.getString("privacy_policy_url"));
					} catch (Exception e) {
					}
					
					try {
						city.setCysato_appid(obj.getString("cysato_appid"));
					} catch (Exception e) {
					}

					try {
						city.setTerms_and_conditions_url(obj.getString("terms_and_conditions_url"));
					} catch (Exception e) {
					}
	                
	                cities.add(city);
	              
	                
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}
	}



	
}
