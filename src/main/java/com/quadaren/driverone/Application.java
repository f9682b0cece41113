/*
 * Sets up process-wide services once when the app process starts: a Mixpanel instance, a
 * crash-reporting session, and an image loader whose default options cache images in memory and on
 * disk. It then reads the installed version name, stores it in Constants and under "version" in
 * the "stx.driver" preferences, and registers it as the Mixpanel super property "App version"
 * before tracking "App start". The version must be read before that registration.
 */
package com.quadaren.driverone;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.bugsense.trace.BugSenseHandler;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.quadaren.driverone.util.Constants;

import org.json.JSONException;
import org.json.JSONObject;

public class Application extends android.app.Application {
	
	
	public void onCreate(){
		String mixpanelAppToken = Constants.MIXPANEL_TOKEN;
		super.onCreate();
		com.mixpanel.android.mpmetrics.MixpanelAPI
		.getInstance(this, mixpanelAppToken);
		
		BugSenseHandler.initAndStartSession(this, Constants.BUGSENSE_APIKEY);
		// Fetched again with the same token to keep a local reference for the super property and
		// the tracking call below.
		com.mixpanel.android.mpmetrics.MixpanelAPI mixpanel = com.mixpanel.android.mpmetrics.MixpanelAPI
		.getInstance(this, mixpanelAppToken);
		
		 ImageLoaderConfiguration config = null;
		
		    DisplayImageOptions options = new DisplayImageOptions.Builder()
	        .cacheInMemory(true)
	        .cacheOnDisk(true)
	        .build();
		config = new ImageLoaderConfiguration.Builder(getApplicationContext())
		.defaultDisplayImageOptions(options)
		.build();
		 
		 // This runs in Application.onCreate, before any activity starts, so the loader is
		 // initialised before any screen uses it.
		 ImageLoader.getInstance().init(config);	
	// If the package lookup throws, this initial value is registered, and Constants and
	// preferences are left unchanged.
	String version="";
	SharedPreferences pf = getSharedPreferences("stx.driver", Context.MODE_PRIVATE);
	try {
	    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
	    version = pInfo.versionName;
	    Constants.setVersion(version);
	    SharedPreferences.Editor ed = pf.edit();
	    ed.putString("version", version);
	    ed.commit();
	 } catch (PackageManager.NameNotFoundException e) {
	    
	 }
	
	JSONObject superProperties = new JSONObject();
	try {
		superProperties.put("App version", version);
	} catch (JSONException e) {
		
		e.printStackTrace();
	}
	mixpanel.registerSuperProperties(superProperties);
	
	mixpanel.track("App start", new JSONObject());
		
		
	}

}
