/*
 * Static helpers for blocking calls to the dispatch API. The public methods build a GET or a POST
 * body, and all of them reach execute. execute adds the auth header, runs the request with its own
 * retry loop, and returns the body of a 2xx reply or throws. The JSON wrappers turn any throw or
 * parse failure into null; post and execute let the throw through to callers such as SmartService.
 */
package com.quadaren.driverone.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Blocking requests to the dispatch API with the Basic auth header. Every call gives the parsed
 * reply, or null when the reply is not 2xx, is not the expected JSON, or the connection fails.
 * With retry set, a failed connection is tried again up to RETRIES times, a second apart.
 */
public class ServerHelper {

	private static final String TAG = "ServerHelper";
	/**
	 * Counts retries after the first try, so with retry set there are at most four attempts.
	 */
	private static final int RETRIES = 3;
	private static final Charset UTF8 = Charset.forName("UTF-8");

	/**
	 * The registration PhotoActivity saves for register(), in the "stx.driver" preferences:
	 * key "registration" holds a JSON object of RegisterActivity's extras under the same names
	 * (name, pax, cedula, phone, email, pass, plates, brand, model, api, device_id, city, and type
	 * and ref when they were sent), key "photo_path" the driver's photo file. Each pair below is
	 * the extra's name and the form field the server gets it in; missing extras are not sent.
	 */
	private static final String[][] REGISTRATION_FIELDS = {
		{"name", "driver[name]"}, {"email", "driver[email]"}, {"phone", "driver[mobile_phone]"},
		{"pass", "driver[password]"}, {"cedula", "driver[identification]"},
		{"plates", "driver[plates]"}, {"pax", "driver[pax]"}, {"city", "driver[city_id]"},
		{"type", "driver[taxi_type]"}, {"ref", "driver[referral_code]"},
		{"brand", "driver_device[brand]"}, {"model", "driver_device[model]"},
		{"api", "driver_device[api]"}, {"device_id", "driver_device[device_id]"}};

	public static JSONObject poster(String url, List<BasicNameValuePair> params, Context c, boolean retry) {
		try {
			// Any failure, including a body that is not a JSON object, is logged and turned into
			// null. The Context parameter is not read.
			return new JSONObject(post(url, new UrlEncodedFormEntity(params), retry));
		} catch (Exception e) {
			Log.i(TAG, "sh poster " + url + " e=" + e);
			return null;
		}
	}

	/**
	 * args as SmartService takes them: args[0] is the URL (url is used), the rest "name:value".
	 */
	public static JSONObject poster(String url, ArrayList<String> args, Context c, boolean retry) {
		// args.get(0) is skipped by fields(), so the url argument decides where the request goes.
		return poster(url, fields(args), c, retry);
	}

	public static JSONArray posterArr(String url, List<BasicNameValuePair> params, Context c, boolean retry) {
		try {
			// Same as poster, but the body must be a JSON array.
			return new JSONArray(post(url, new UrlEncodedFormEntity(params), retry));
		} catch (Exception e) {
			Log.i(TAG, "sh posterArr " + url + " e=" + e);
			return null;
		}
	}

	/**
	 * GET Constants.SERVER + "stx/" + path, e.g. "bookings/reserved?session_token=…".
	 */
	public static JSONArray get(String path) {
		try {
			// Never retried, and built on Constants.SERVER as it stands at call time.
			return new JSONArray(execute(new HttpGet(Constants.SERVER + "stx/" + path), false));
		} catch (Exception e) {
			Log.i(TAG, "sh get " + path + " e=" + e);
			return null;
		}
	}

	/**
	 * Posts the saved registration (see REGISTRATION_FIELDS), the push token as
	 * driver_device[push_token] and the photo as driver[photo], multipart, to "drivers".
	 */
	public static JSONObject register(Context context, String regId) {
		SharedPreferences pf = context.getSharedPreferences("stx.driver", Context.MODE_PRIVATE);
		try {
			// With no saved registration, "{}" means only the push token and photo parts are sent.
			JSONObject registration = new JSONObject(pf.getString("registration", "{}"));
			MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null, UTF8);
			for (String[] field : REGISTRATION_FIELDS) {
				if (registration.has(field[0]))
					entity.addPart(field[1], new StringBody(registration.getString(field[0]), UTF8));
			}
			entity.addPart("driver_device[push_token]", new StringBody(regId, UTF8));
			entity.addPart("driver[photo]", new FileBody(new File(pf.getString("photo_path", ""))));
			// Sent with retry on, so a connection failure is tried up to four times before null is
			// returned.
			return new JSONObject(post(Constants.SERVER + "drivers", entity, true));
		} catch (Exception e) {
			Log.i(TAG, "sh register e=" + e);
			return null;
		}
	}

	/**
	 * The "name:value" entries after the URL, split at the first colon.
	 */
	public static List<BasicNameValuePair> fields(List<String> args) {
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		// Precondition: args holds at least the URL. Each later entry needs a colon, or
		// substring(0, -1) throws StringIndexOutOfBoundsException. Example: "note:a:b" gives the
		// name "note" and the value "a:b".
		for (String arg : args.subList(1, args.size())) {
			int colon = arg.indexOf(':');
			params.add(new BasicNameValuePair(arg.substring(0, colon), arg.substring(colon + 1)));
		}
		return params;
	}

	public static String post(String url, HttpEntity entity, boolean retry) throws IOException {
		// The entity is sent as given, so its content type (form or multipart) decides how the
		// server reads it.
		HttpPost post = new HttpPost(url);
		post.setEntity(entity);
		return execute(post, retry);
	}

	/**
	 * The body of a 2xx reply. Another status throws an HttpResponseException whose message is
	 * "(status)"; a connection that still fails after the retries throws its IOException.
	 */
	private static String execute(HttpUriRequest request, boolean retry) throws IOException {
		// Set on every call, because each request object is new to execute.
		request.setHeader("Authorization", "Basic "
				+ Base64.encodeToString("API_USER:API_SECRET".getBytes(), Base64.NO_WRAP));
		// A new client per call, so no connection or cookie state carries over between calls.
		DefaultHttpClient client = new DefaultHttpClient();
		// The retries are counted here only.
		client.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(0, false));
		// Example with retry set: attempts 0 to 3 each throw IOException. Three one-second sleeps
		// happen in between, and the fourth exception is thrown.
		for (int attempt = 0; ; attempt++) {
			try {
				HttpResponse response = client.execute(request);
				int status = response.getStatusLine().getStatusCode();
				// The body is read before the status check, which also consumes the entity on
				// error replies.
				String body = EntityUtils.toString(response.getEntity(), "UTF-8");
				if (status / 100 != 2)
					throw new HttpResponseException(status, "(" + status + ")");
				return body;
			} catch (HttpResponseException e) {
				throw e;
			} catch (IOException e) {
				if (!retry || attempt == RETRIES)
					throw e;
				Log.i(TAG, "sh retry " + request.getURI() + " e=" + e);
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ie) {
					throw e;
				}
			}
		}
	}
}
