/*
 * Turns an intent's extras into one HTTP POST on the IntentService worker thread and reports
 * progress and outcome through the caller's ResultReceiver. ServerHelper.fields turns the args
 * after the URL into form fields. Without "files" they are URL-encoded; with it, they and the
 * files share one multipart body. ServerHelper.post either returns the reply body or throws, and
 * the two catch blocks turn those throws into result code 3.
 */
package com.quadaren.driverone;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.quadaren.driverone.util.ServerHelper;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;

/**
 * Posts one request off the UI thread. Extras: "args" (the URL, then "name:value" form fields;
 * "_method:DELETE" or "_method:put" is such a field, which the server honours as the method),
 * "files" ("field:path" pairs; they make the request multipart), "receiver" and "retry" (a failed
 * connection is tried again before giving up). The receiver gets 1 when the request starts, then
 * 2 with "json" = the body of a 2xx reply, or 3 with "error" = "(status)" for another status or
 * the failure's text.
 */
public class SmartService extends IntentService {

	private static final String TAG = "SmartService";
	private static final Charset UTF8 = Charset.forName("UTF-8");

	public SmartService() {
		super("SmartService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		ResultReceiver receiver = intent.getParcelableExtra("receiver");
		ArrayList<String> args = intent.getStringArrayListExtra("args");
		ArrayList<String> files = intent.getStringArrayListExtra("files");
		// Code 1 goes out before the body is built, so the caller hears of the start even when
		// building or sending fails later.
		receiver.send(1, Bundle.EMPTY);
		Bundle result = new Bundle();
		try {
			HttpEntity entity;
			if (files == null) {
				entity = new UrlEncodedFormEntity(ServerHelper.fields(args), "UTF-8");
			} else {
				MultipartEntity multipart = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null, UTF8);
				for (BasicNameValuePair field : ServerHelper.fields(args))
					multipart.addPart(field.getName(), new StringBody(field.getValue(), UTF8));
				for (String file : files) {
					// Splits at the first colon only, so a path may contain colons:
					// "photo:/sdcard/a:b.jpg" gives the part "photo" and the file
					// "/sdcard/a:b.jpg".
					int colon = file.indexOf(':');
					multipart.addPart(file.substring(0, colon), new FileBody(new File(file.substring(colon + 1))));
				}
				entity = multipart;
			}
			// args.get(0) is the URL, which fields() skipped. A non-2xx status makes post throw an
			// HttpResponseException instead of returning, so code 2 is sent only for a 2xx body.
			result.putString("json", ServerHelper.post(args.get(0), entity, intent.getBooleanExtra("retry", false)));
			receiver.send(2, result);
		} catch (HttpResponseException e) {
			result.putString("error", e.getMessage());
			receiver.send(3, result);
		} catch (Exception e) {
			// Any other failure lands here, such as an IOException still left after the retries,
			// and its toString() becomes the error text.
			Log.i(TAG, "sh " + args.get(0) + " e=" + e);
			result.putString("error", e.toString());
			receiver.send(3, result);
		}
	}
}
