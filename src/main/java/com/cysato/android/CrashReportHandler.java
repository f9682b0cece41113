/*
 * Turns a Throwable into a JSON crash report, writes it to a private app file named after TAG, and
 * posts it on a background thread together with device and app details gathered in the
 * constructor. uncaughtException submits the report and then passes the throwable to the handler
 * that was the default when this object was built; the constructor does not install itself as
 * default. A report whose upload did not get an "ok" result stays on disk, and loadDebugReport,
 * also reached through run, reads it back and sends it again. The device id sent with each upload
 * comes from the DbAdapter property store.
 */
package com.cysato.android;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.Thread.UncaughtExceptionHandler;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CrashReportHandler implements UncaughtExceptionHandler, Runnable
{
	private Context mApp = null;
	private static final String TAG = "com.cysato.android.CrashReportHandler";
	private UncaughtExceptionHandler mDefaultUEH;
	private static String reportBaseUri() { return System.getProperty("cysato.crashreport", "https://crashreports.example/crashreport/"); }
    private static final int MIN_VERSION=1;
    private static final int MAX_VERSION=1;
    private String appId;
    private String deviceId;
    private JSONObject debugReport;

    public CrashReportHandler(Context aApp, String appid, String deviceid, String email)
	{
		this.mApp = aApp;
		// Captured at construction so uncaughtException can chain to it and finalize can put it
		// back.
		this.mDefaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        this.appId = appid;
        // The database is opened only for the device id lookup and is closed again before userData
        // is built.
        DbAdapter mDbHelper = new DbAdapter(mApp, appid);
        mDbHelper.open();
        loadDeviceInfo(mDbHelper);
        mDbHelper.close();
        // get additional device data
        userData = new JSONObject();
        // One try covers every put, so a failure such as getPackageInfo throwing keeps the keys
        // already added and silently skips the rest.
        try {
            userData.put("com.cysato.locale", mApp.getResources().getConfiguration().locale.getCountry());
            userData.put("com.cysato.model", Build.MODEL);
            userData.put("com.cysato.version", System.getProperty("os.version"));
            userData.put("com.cysato.version.incremental", String.valueOf(Build.VERSION.INCREMENTAL));
            userData.put("com.cysato.api", Build.VERSION.SDK_INT);
            userData.put("com.cysato.devicename", Build.DEVICE);
            userData.put("com.cysato.product", Build.PRODUCT);
            // The deviceid argument only goes into userData; the deviceid form field in send uses
            // the id from loadDeviceInfo instead.
            if(deviceid != null) {
                userData.put("com.cysato.deviceid", deviceid);
            }
            if(email != null) {
                userData.put("com.cysato.email", email);
            }
            String theName = mApp.getPackageName();
            PackageInfo info = mApp.getPackageManager().getPackageInfo(theName,
                            PackageManager.GET_META_DATA);
            userData.put("com.cysato.versionName", info.versionName);
            userData.put("com.cysato.versionCode", info.versionCode);
        } catch(Exception e) {}
	}

    @Override
	protected void finalize() throws Throwable {
    	// Restores the previous handler only while this object is still the default, so a handler
    	// installed later is left alone.
    	if(Thread.getDefaultUncaughtExceptionHandler().equals(this)) {
    		Thread.setDefaultUncaughtExceptionHandler(this.mDefaultUEH);
    	}
		super.finalize();
	}

	public void uncaughtException(Thread t, Throwable e) {
		// The report is built and saved before delegating, because the default handler may end the
		// process.
		submit(e);
		if (mDefaultUEH != null) {
			mDefaultUEH.uncaughtException(t, e);
		}
	}

	public void submit(Throwable e) {
		debugReport = getDebugReport(e);
		saveDebugReport(debugReport);
    }

	public JSONObject getDebugReport(Throwable aException){
		DecimalFormat dec = new DecimalFormat("#0.");
		JSONObject jsonDebugInfo = new JSONObject();

		try {
			jsonDebugInfo.put("packageName", mApp.getPackageName());
			jsonDebugInfo.put("exception", aException.toString());
			jsonDebugInfo.put("exceptionname", aException.getClass().getName());

			String message = aException.getMessage();
			// A null message is stored as the text "{null}" so the key is still written.
			if(message==null) message="{null}";
			jsonDebugInfo.put("exceptionmessage", message);

			StackTraceElement[] theStackTrace = aException.getStackTrace();
			JSONArray exceptionTrace = new JSONArray();
			if (theStackTrace.length>0)
			{

				for (int i = 0; i < theStackTrace.length; i++)
				{
					exceptionTrace.put(theStackTrace[i].toString());
				};

			}
			jsonDebugInfo.put("exceptiontrace", exceptionTrace);

			// Only the direct cause is recorded; deeper causes in the chain are not followed.
			Throwable theCause = aException.getCause();
			if (theCause != null)
			{
				JSONArray causeTrace = new JSONArray();

				jsonDebugInfo.put("cause", theCause.toString());
				jsonDebugInfo.put("causename", theCause.getClass().getName());
				message = theCause.getMessage();
				if(message==null) message="{null}";
				jsonDebugInfo.put("causemessage", message);

				theStackTrace = theCause.getStackTrace();
				for (int i = 0; i < theStackTrace.length; i++)
				{
					causeTrace.put(theStackTrace[i].toString());
				};
				jsonDebugInfo.put("causetrace", causeTrace);
			}

			Date theDate = new Date();
			// The pattern gives year.month.day_hour.minute.second_zone text, while timestamp holds
			// the same instant as epoch milliseconds.
			jsonDebugInfo.put("date", new SimpleDateFormat("yyyy.MM.dd_HH.mm.ss_zzz").format(theDate));
			jsonDebugInfo.put("timestamp", theDate.getTime());

			jsonDebugInfo.put("device", Build.FINGERPRINT);
			// If the field lookup fails, the error is ignored and the report simply has no make
			// key.
			try
			{
				// looked up by reflection since the field may be missing
				jsonDebugInfo.put("make", Build.class.getField("MANUFACTURER").get(null));
			}
			catch (SecurityException e) {
			}
			catch (NoSuchFieldException e) {
			}
			catch (IllegalArgumentException e) {
			}
			catch (IllegalAccessException e) {
			}

			jsonDebugInfo.put("model", Build.MODEL);
			jsonDebugInfo.put("product", Build.PRODUCT);

		} catch (Exception e) {
		}
		// Returns whatever keys were added before any exception, so the report may be partial.
		return jsonDebugInfo;
	}


	protected void saveDebugReport(JSONObject jsonDebugInfo) {
		try {
			// MODE_PRIVATE replaces any report already in the file, so only the latest crash is
			// kept on disk.
			FileOutputStream theFile = mApp.openFileOutput(TAG, Context.MODE_PRIVATE);
			try {
				theFile.write(jsonDebugInfo.toString().getBytes());
			} finally {
				theFile.close();
			}
			// Upload starts only after the file is closed; an IOException while writing skips the
			// upload.
			send(jsonDebugInfo, mApp.getFileStreamPath(TAG));
		} catch (IOException ioe) {
			// Can't save
		}

	}


 public void loadDebugReport()
 {
     File f=mApp.getFileStreamPath(TAG);
     if(f.exists()) {
             // Lines are joined without separators; JSONObject.toString writes no line breaks, so
             // the text reads back unchanged.
             StringBuilder theTrace = new StringBuilder(2048);
             try
             {
     BufferedReader theReader = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
     String theLine = null;
     while ((theLine = theReader.readLine()) != null)
     {
             theTrace.append(theLine);
     }
     theReader.close();
             Log.v(TAG, "-->["+theTrace+"]");
             debugReport = (JSONObject) new JSONTokener(theTrace.toString()).nextValue();
			// Passing the file lets send delete it once the server answers ok.
			send(debugReport, f);
     } catch (JSONException e) {
             // Ignore.
     } catch (FileNotFoundException e) {
             // Ignore.
     } catch (IOException e) {
             // Ignore
     }
     }
 }

public void run() {
        loadDebugReport();
 }

 /**
  * Drops the reference to the last report; the file on disk is untouched.
  */
 public void done() {
         debugReport=null;
 }

    void loadDeviceInfo(DbAdapter helper) {
        // A random UUID is created and saved the first time no stored id exists, so later runs
        // reuse the same id.
        deviceId = helper.getProperty("com.cysato.android.KEY_DEVICEID");
        if(deviceId == null) {
            // generate new deviceId and save it
            deviceId = UUID.randomUUID().toString();
            helper.saveProperty("com.cysato.android.KEY_DEVICEID", deviceId);
        }
    }

    private JSONObject userData;

    public void send(final JSONObject report, final File f) {
        // Each call starts its own thread and returns at once, so callers get no result; success
        // shows only as the file being deleted.
        new Thread(new Runnable() {
            public void run() {
                try {
                    StringBuilder bodyBuf = new StringBuilder(2048);
                    // Builds a body of key=value pairs joined by &, with every value URL-encoded,
                    // including the two JSON objects as text.
                    bodyBuf.append("appid=").append(URLEncoder.encode(appId));
                    bodyBuf.append("&deviceid=").append(URLEncoder.encode(deviceId));
                    bodyBuf.append("&platform=").append(URLEncoder.encode("android"));
                    bodyBuf.append("&version=").append(URLEncoder.encode(String.valueOf(Build.VERSION.SDK_INT)));
                    bodyBuf.append("&userdata=").append(URLEncoder.encode(userData.toString()));
                    bodyBuf.append("&crashdata=").append(URLEncoder.encode(report.toString()));
                    // This text, passed to URLClient, lists the OS version, API level, device,
                    // model and product.
                    StringBuilder uaBuf = new StringBuilder(1024);
                    uaBuf.append("Android Cysato 1.0; ");
                    uaBuf.append("OS Version: ").append(System.getProperty("os.version")).append("(");
                    uaBuf.append(Build.VERSION.INCREMENTAL).append(");");
                    uaBuf.append("OS API Level: ").append(Build.VERSION.SDK_INT);
                    uaBuf.append(";Device: ").append(Build.DEVICE);
                    uaBuf.append("; Model: ").append(Build.MODEL);
                    uaBuf.append(" (").append(Build.PRODUCT).append(")");
                    URLClient client = new URLClient(uaBuf.toString());
                    // The path ends with MAX_VERSION, so with 1 the target is reportBaseUri() +
                    // "1".
                    String jsonResp = client.executePost(reportBaseUri() + String.valueOf(MAX_VERSION), bodyBuf.toString());
                    // Any other response, a null one, or an exception leaves the file in place for
                    // loadDebugReport to send again.
                    if (jsonResp!=null) {
                        JSONObject detail = (JSONObject) new JSONTokener(jsonResp).nextValue();
                        if (detail.has("result") && "ok".equals(detail.getString("result"))) {
                            // we've been successful... delete the file...
                            f.delete();
                        }
                    }
                } catch (Exception e) {
                    // Failures are only logged at verbose level; nothing is retried here.
                    Log.v(TAG, "Exception submitting report:"+e.getMessage(), e);
                }
            }
        }).start();
    }



}
