package com.quadaren.driverone;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.quadaren.driverone.util.StorageUtils;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Last step of sign-up: takes the driver's photo to STX/IMG_photo.jpg, keeps the form that
 * RegisterActivity passed for ServerHelper.register and asks for a push registration id.
 * GCMIntentService registers the driver and answers through END_REGISTER.
 */
public class PhotoActivity extends ActionBarActivity {

	private static final int REQUEST_CODE_TAKE_PICTURE = 2;
	private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	private ProgressDialog progress;
	private File mFileTemp;
	private boolean has_photo = false;

	private final BroadcastReceiver mHandleRegister = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (progress != null)
				progress.dismiss();
			String answer = intent.getStringExtra("answer");
			if ("success".equals(answer)) {
				try {
					JSONObject json = new JSONObject(intent.getStringExtra("json"));
					SharedPreferences.Editor editor = getSharedPreferences("stx.driver", MODE_PRIVATE).edit();
					editor.putString("token", json.getString("session_token"));
					editor.commit();
					Intent i;
					// Without a next_document sign-up is over and the check-in routes the driver.
					JSONObject doc = json.optJSONObject("next_document");
					if (doc != null) {
						i = new Intent(getApplicationContext(), DocumentActivity.class);
						i.putExtra("name", getIntent().getStringExtra("name"));
						i.putExtra("phone", getIntent().getStringExtra("phone"));
						i.putExtra("plates", getIntent().getStringExtra("plates"));
						i.putExtra("param", doc.getString("param"));
						i.putExtra("docName", doc.getString("name"));
					} else {
						i = new Intent(getApplicationContext(), FirstActivity.class);
					}
					startActivity(i);
					finish();
				} catch (Exception e) {
					Toast.makeText(getApplicationContext(), R.string.connection_error, Toast.LENGTH_LONG).show();
				}
			} else if ("account".equals(answer)) {
				Toast.makeText(getApplicationContext(), R.string.photo_account, Toast.LENGTH_LONG).show();
			} else if ("support".equals(answer)) {
				Toast.makeText(getApplicationContext(), R.string.photo_support, Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(getApplicationContext(), R.string.photo_fail, Toast.LENGTH_LONG).show();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo);

		File mediaStorageDir = null;
		List<StorageUtils.StorageInfo> storageList = StorageUtils.getStorageList();
		for (StorageUtils.StorageInfo storage : storageList) {
			if (!storage.readonly) {
				mediaStorageDir = new File(storage.path, "STX");
				break;
			}
		}
		if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
			Log.d("PhotoActivity", "failed to create directory");
		}
		mFileTemp = new File(mediaStorageDir, "IMG_photo.jpg");

		Button cam = (Button)findViewById(R.id.btnPhotoCamera);
		cam.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				takePicture();
			}
		});
		Button bReg = (Button)findViewById(R.id.btnPhotoRegister);
		bReg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				call_register();
			}
		});
		registerReceiver(mHandleRegister, new IntentFilter("com.quadaren.driverone.END_REGISTER"));
	}

	private void takePicture() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		try {
			// The camera writes the full image to mFileTemp; onActivityResult reads it back from there.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mFileTemp));
			startActivityForResult(intent, REQUEST_CODE_TAKE_PICTURE);
		} catch (ActivityNotFoundException e) {
			Log.d("PhotoActivity", "cannot take picture", e);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_TAKE_PICTURE && resultCode == RESULT_OK && mFileTemp.exists()) {
			ImageView preview = (ImageView)findViewById(R.id.photoPreview);
			preview.setImageBitmap(BitmapFactory.decodeFile(mFileTemp.getPath()));
			has_photo = true;
		} else {
			Toast.makeText(this, R.string.photo_missing, Toast.LENGTH_LONG).show();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Keeps the form for ServerHelper.register and asks for the push registration id; the
	 * registration itself runs in GCMIntentService.onRegistered.
	 */
	private void call_register() {
		if (!has_photo || !mFileTemp.exists()) {
			Toast.makeText(this, R.string.photo_missing, Toast.LENGTH_LONG).show();
			return;
		}
		saveRegistration();
		progress = new ProgressDialog(this);
		progress.setTitle(R.string.photo_registering);
		progress.setMessage(getResources().getText(R.string.please_wait));
		progress.show();
		GCMRegistrar.register(this, SENDER_ID);
	}

	/**
	 * ServerHelper.register reads the form from "registration" (the extras under their own names)
	 * and the photo from "photo_path".
	 */
	private void saveRegistration() {
		JSONObject registration = new JSONObject();
		Bundle extras = getIntent().getExtras();
		try {
			for (String key : extras.keySet())
				registration.put(key, extras.get(key));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		SharedPreferences.Editor editor = getSharedPreferences("stx.driver", MODE_PRIVATE).edit();
		editor.putString("registration", registration.toString());
		editor.putString("photo_path", mFileTemp.getPath());
		editor.commit();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mHandleRegister);
		super.onDestroy();
	}
}
