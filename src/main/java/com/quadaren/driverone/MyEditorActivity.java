/*
 * Lets a signed-in driver view their profile and change their password. onCreate loads the profile
 * with a background HTTP GET. On success it fills the read-only name, email and phone fields and
 * enables the two password fields; any failure shows a toast and closes the screen. Saving checks
 * the password and hands a request carrying a _method:put field to SmartService, whose progress
 * and outcome come back through onReceiveResult via the shared MyReceiver. Across configuration
 * changes the receiver, the entered password and whether the progress dialog was up are kept in
 * static fields of NonConfigurationObject and restored in onCreate.
 */
package com.quadaren.driverone;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.quadaren.driverone.util.Constants;
import com.quadaren.driverone.util.MyReceiver;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MyEditorActivity extends Activity implements MyReceiver.Receiver {
	
	/**
	 * Profile fields filled from the server response; they stay disabled, so only the password
	 * fields ever become editable.
	 */
	private EditText txtPhone;
	private EditText txtEmail;
	private EditText txtName;
	/**
	 * Progress dialog for a pending save; null until a save starts or a retained dialog is
	 * recreated in onCreate.
	 */
	ProgressDialog progress;
	private EditText pass1;
	private EditText pass2;
	/**
	 * Password from the last save, also copied to NonConfigurationObject.pass so it outlives
	 * recreation of the activity.
	 */
	private String pass;
	private MyReceiver mReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before setContentView, so this call comes before
        // the layout is set.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit);
		
        // Reuse the receiver retained from a previous instance so a save started before a rotation
        // still reports back here; a fresh one is created only when none was retained.
        mReceiver = NonConfigurationObject.mReceiver;
        if (mReceiver == null) {
			mReceiver = new MyReceiver(new Handler());
		}
		mReceiver.setReceiver(this);
        // Recreate the progress dialog if one was showing when the previous instance was torn
        // down, since onRetainNonConfigurationInstance dismissed the old one.
        if (NonConfigurationObject.showing) {
			progress = new ProgressDialog(this);
		    progress.setTitle("Enviando Cambios");
		    progress.setMessage(getResources().getText(R.string.please_wait));
		    progress.show();
		}		
		final SharedPreferences pf = getSharedPreferences("stx.driver", MODE_PRIVATE);
		txtPhone = (EditText) findViewById(R.id.txtPhone);
		pass = NonConfigurationObject.pass;
        txtEmail = (EditText) findViewById(R.id.txtEmail);
        txtName = (EditText) findViewById(R.id.txtName);
        pass1 = (EditText) findViewById(R.id.txtPass1);
        pass2 = (EditText) findViewById(R.id.txtPass2);
        
        // All inputs start disabled; the load thread enables only the two password fields after a
        // 200 response, so no password can be typed before the profile has loaded.
        txtPhone.setEnabled(false);
        txtEmail.setEnabled(false);
        txtName.setEnabled(false);
        pass1.setEnabled(false);
        pass2.setEnabled(false);
		
		Button saveButton = (Button) findViewById(R.id.btnSave);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Requires at least 6 characters before the match check, e.g. "abc12" (length 5)
				// is rejected with a toast.
				if (pass1.getText().toString().length() >= 6 && pass1.getText().toString().length()!=0) {
					if (pass1.getText().toString().equals(pass2.getText().toString())) {
						pass = pass1.getText().toString();
				        // The service gets a list whose first entry is the URL and whose other
				        // entries are name:value strings; the receiver extra is how it reports
				        // progress and results back.
				        Intent in = new Intent(MyEditorActivity.this, SmartService.class);
						ArrayList<String> args=new ArrayList<String>();
						args.add(Constants.SERVER + "stx/profile");
				        progress=new ProgressDialog(MyEditorActivity.this);
					    progress.setTitle("Enviando Cambios.");
					    progress.setMessage(getResources().getText(R.string.please_wait));
					    progress.show();
						args.add("driver[password]:"+pass);
						NonConfigurationObject.pass = pass;
						args.add("_method:put");
						// If no token is stored, string concatenation yields the literal text
						// session_token:null.
						args.add("session_token:"+pf.getString("token", null));
						in.putExtra("receiver", mReceiver);
						in.putStringArrayListExtra("args", args);
						startService(in);
					
					} else {
						Toast.makeText(MyEditorActivity.this, "Las contraseñas no coinciden", Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(MyEditorActivity.this, "La contraseña debe tener al menos 6 caracteres", Toast.LENGTH_LONG).show();
				}
			}
		});
		// The profile is fetched on a worker thread because Android rejects network calls on the
		// main thread; every UI change is posted back with runOnUiThread.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				HttpClient client = new DefaultHttpClient();
				try {
					SharedPreferences pf = getSharedPreferences("stx.driver", MODE_PRIVATE);
					HttpGet request = new HttpGet();
					List <NameValuePair> params  = new LinkedList<NameValuePair>();
					params.add(new BasicNameValuePair("session_token",pf.getString("token", null)));
					String paramString = URLEncodedUtils.format(params, "utf-8");
					// The session token is URL-encoded into the query string of stx/profile.
					request.setURI(new URI(Constants.SERVER + "stx/profile"+"?"+paramString));
					request.setHeader("Authorization","Basic " + Base64.encodeToString("API_USER:API_KEY".getBytes(), Base64.NO_WRAP));
					HttpResponse response = client.execute(request);
					HttpEntity entity = response.getEntity();
					// Only a 200 is accepted; any other status is thrown so it takes the same
					// catch path as network and JSON errors, such as a missing "email" key.
					if (response.getStatusLine().getStatusCode()==HttpStatus.SC_OK) {
						JSONObject json = new JSONObject(EntityUtils.toString(entity));
						final String email = json.getString("email");
						final String phone = json.getString("mobile_phone");
						final String name = json.getString("name");
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								txtPhone.setText(phone);
								txtEmail.setText(email);
								txtName.setText(name);
								pass1.setEnabled(true);
								pass2.setEnabled(true);
							}
						});
					} else {
						throw (new Exception("("+response.getStatusLine().getStatusCode()+")"));
					}
				} catch (Exception e) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(MyEditorActivity.this, "Parece que hay problemas con la conexión, por favor intenta más tarde", Toast.LENGTH_LONG).show();
							finish();
						}
					});
				} finally {
					// Runs on success and failure alike, releasing the client's connections.
					client.getConnectionManager().shutdown();
				}
			}
		});
		thread.start();
	}

	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		
	    // Code 1 makes sure the progress dialog is visible, 2 handles a result carrying a "json"
	    // string, 3 reports a connection error; any other code is ignored.
	    switch (resultCode) {
		case 1: 
			if (progress==null) {
				progress = new ProgressDialog(MyEditorActivity.this);
				progress.setTitle("Enviando Cambios");
				progress.setMessage(getResources().getText(R.string.please_wait));
				progress.show();
	        } else {
	        	if (!progress.isShowing()) progress.show();
	        }
			break;
		case 2:
			if (progress!=null) progress.dismiss();
			// Clearing the flag stops a later recreation from reopening the dialog.
			NonConfigurationObject.showing = false;
			// The body is parsed only to check that it is valid JSON: valid JSON closes the screen
			// with a success toast, unparseable text shows the connection error and leaves the
			// screen open for another try.
			String js = resultData.getString("json");
			try {
				JSONObject json=new JSONObject(js);
				Toast.makeText(getApplicationContext(),"Tus datos han sido modificados exitosamente", Toast.LENGTH_LONG).show();
				if (progress!=null) progress.dismiss();
				finish();
			} catch (JSONException e) {
				if (progress!=null) progress.dismiss();
				NonConfigurationObject.showing = false;
		        Toast.makeText(getApplicationContext(),R.string.connection_error, Toast.LENGTH_SHORT).show();
			}
			break;
		case 3:
			if (progress!=null) progress.dismiss();
			NonConfigurationObject.showing = false;
	        Toast.makeText(getApplicationContext(),R.string.connection_error, Toast.LENGTH_SHORT).show();
			break;
		default:
			break;
		}
		
	}
	
    @Override
    public void onPause() {
        // Detach this activity as the callback while paused; onResume attaches it again.
        mReceiver.setReceiver(null);
        super.onPause();
    }

    @Override
    public void onResume() {
        mReceiver.setReceiver(this);
        super.onResume();
    }
    
	@Override
	public Object onRetainNonConfigurationInstance() {
		// The return value is null, so state survives recreation only through
		// NonConfigurationObject's static fields. The dialog is dismissed so it is not left
		// attached to the outgoing activity, and whether it was showing is recorded for onCreate
		// to restore.
		NonConfigurationObject.mReceiver=mReceiver;
		if(progress!=null) {
			NonConfigurationObject.showing = progress.isShowing();
			progress.dismiss();
		}
        else {
			NonConfigurationObject.showing = false;			
		}
	    return null;    
	}

	/**
	 * Static holder shared by every instance of this activity; its values last for the life of the
	 * process, not just one rotation.
	 */
	private static class NonConfigurationObject {
		public static MyReceiver mReceiver;
		public static String pass;
		private static boolean showing;
	}

}
