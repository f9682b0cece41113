/*
 * Screen for photographing one registration document and uploading it. The launching intent
 * supplies the driver's name, phone and plates, plus the document's param and display name. The
 * camera app writes the photo to IMG_<param>.jpg in an STX folder on the first writable storage.
 * call_register then hands that file and the stored session token to SmartService, whose progress
 * and outcome arrive through MyReceiver in onReceiveResult. onCreate must set mFileTemp before any
 * capture, and upload only proceeds after onActivityResult sets has_photo; a static holder carries
 * the receiver and dialog state across recreated instances.
 */
package com.quadaren.driverone;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.quadaren.driverone.util.Constants;
import com.quadaren.driverone.util.MyReceiver;
import com.quadaren.driverone.util.StorageUtils;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DocumentActivity extends ActionBarActivity implements MyReceiver.Receiver{

	final private static int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
	MixpanelAPI mixpanel ;
	/**
	 * onActivityResult's switch handles only REQUEST_CODE_TAKE_PICTURE; a REQUEST_CODE_CROP_IMAGE
	 * result reaches only the shared non-OK toast and the super call.
	 */
	public static final int REQUEST_CODE_TAKE_PICTURE = 2;
	public static final int REQUEST_CODE_CROP_IMAGE = 3;
	private ProgressDialog progress;
    private MyReceiver mReceiver;
	/**
	 * param picks both the photo file name and the documentation_file[param] upload field; docName
	 * is the screen title and appears in the "take the photo" toasts.
	 */
	private String name, phone, plates, param, docName;
	/**
	 * Capture target handed to the camera as EXTRA_OUTPUT; onActivityResult and call_register read
	 * the same path back.
	 */
	private File mFileTemp;
    /**
     * Gate for call_register, set only by an OK capture result or by onConfigurationChanged after
     * confirming the file exists.
     */
    private boolean has_photo = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_document);
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayHomeAsUpEnabled(true);
		mixpanel = MixpanelAPI.getInstance(this, Constants.MIXPANEL_TOKEN);
		
		
		
		// These extras are passed on unchanged when onReceiveResult chains to the next document's
		// screen.
		name = getIntent().getStringExtra("name");
		phone = getIntent().getStringExtra("phone");
		plates = getIntent().getStringExtra("plates");
		param = getIntent().getStringExtra("param");
		docName = getIntent().getStringExtra("docName");
		
		TextView TxtPhone = (TextView)findViewById(R.id.phone);
		TextView TxtName = (TextView)findViewById(R.id.name);
		TextView TxtPlates = (TextView)findViewById(R.id.plates);

		TxtPhone.setText(phone);
		TxtName.setText(name);
		TxtPlates.setText(plates);
		System.gc();
        File mediaStorageDir = null;
		try{
			// The first storage entry not flagged readonly wins; the driver's profile photo
			// IMG_photo.jpg from its STX folder fills the photo view, and any exception just
			// leaves that view unset.
			List<StorageUtils.StorageInfo> storageList = StorageUtils.getStorageList();

			for (StorageUtils.StorageInfo storage : storageList) {
				if(!storage.readonly){
					mediaStorageDir  = new File(storage.path, "STX");
					break;
				}
			}
			File f = new File(mediaStorageDir.getPath() + File.separator + "IMG_photo.jpg");
			ImageView ph = (ImageView)findViewById(R.id.photo);
			Bitmap myBitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
			ph.setImageBitmap(myBitmap);
		}catch(Exception e){
			
		}
		
		// Reusing the holder's receiver lets a service started by a previous instance of this
		// screen report to this one.
		mReceiver = NonConfigurationObject.mReceiver;
		
		if(mReceiver == null)
			mReceiver = new MyReceiver(new Handler());
		
		// From here on, service results are delivered to onReceiveResult of this instance.
		mReceiver.setReceiver(this);
		TextView hintPhoto = (TextView)findViewById(R.id.hintPhoto);
		TextView textViewTitleDoc = (TextView)findViewById(R.id.textViewTitleDoc);
		textViewTitleDoc.setText(docName);
		ImageView imgPhoto = (ImageView)findViewById(R.id.camera_preview);

		ImageButton cam = (ImageButton)findViewById(R.id.butCamera);
		
		// Tapping the hint, the camera button or the preview image all start the same capture.
		hintPhoto.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
					takePicture();
			}
		});
		
		cam.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
					takePicture();
			}
		});
		
		imgPhoto.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
					takePicture();
			}
		});
		
		// showing is still true when an upload started before the activity was recreated, so the
		// wait dialog is rebuilt for the new window.
		if(NonConfigurationObject.showing){
			progress= new ProgressDialog(this);
			progress.setTitle("Registrando");
			progress.setMessage(getResources().getText(R.string.please_wait));
			progress.show();
		}
		Button bReg = (Button)findViewById(R.id.button_reg);
		bReg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				call_register();
			}
		});

	    String state = Environment.getExternalStorageState();

		
		mediaStorageDir  = null;

		// The storage lookup is repeated to get the directory that the capture file will live in.
		List<StorageUtils.StorageInfo> storageList = StorageUtils.getStorageList();

		for (StorageUtils.StorageInfo storage : storageList) {
			if(!storage.readonly){
				mediaStorageDir  = new File(storage.path, "STX");
				break;
			}
		}
		

	    // Create the storage directory if it does not exist
	    if (! mediaStorageDir.exists()){
		    if (! mediaStorageDir.mkdirs()){
		        Log.d("MyCameraApp", "failed to create directory");
		    }else{
		    	if (! mediaStorageDir.mkdirs()){
			        Log.d("MyCameraApp", "sucess to create directory");
			    }
		    }	
	    }
	    
		
		// For example, param "license" gives <storage>/STX/IMG_license.jpg, the same path
		// call_register later checks and uploads.
		mFileTemp = new File(mediaStorageDir.getPath() + File.separator + "IMG_"+param+".jpg");
		
	}
	

	/**
	 * Asks an external camera app to write a full-size image to mFileTemp; if no app can handle
	 * the intent, the failure is only logged and nothing visible happens.
	 */
	private void takePicture() {
		System.gc();
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);                    
		try {                        
			Uri mImageCaptureUri = Uri.fromFile(mFileTemp);     

			intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);                    
			intent.putExtra("return-data", true);                    
			startActivityForResult(intent, REQUEST_CODE_TAKE_PICTURE);           
		} catch (ActivityNotFoundException e) {                        
			Log.d("SM", "cannot take picture", e);                
			}            
	}
	

	/**
	 * Opens the cropping screen on the captured file, asking for a 16:9 selection scaled to a 1024
	 * by 768 output; its result comes back with REQUEST_CODE_CROP_IMAGE.
	 */
	private void startCropImage() {
	 
		Intent intent = new Intent(this, CropImage.class);                
		intent.putExtra(CropImage.IMAGE_PATH, mFileTemp.getPath());               
		intent.putExtra(CropImage.SCALE, true);                
	 
		intent.putExtra(CropImage.OUTPUT_X, 1024);                
		intent.putExtra(CropImage.OUTPUT_Y, 768);               
		intent.putExtra(CropImage.ASPECT_X, 16);                
		intent.putExtra(CropImage.ASPECT_Y, 9);                
	 
		startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);        
	}
	
    /**
     * Copies input to output in 1024-byte chunks until read returns -1; neither stream is closed
     * here, so the caller owns both.
     */
    public static void copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		  // Any non-OK result, such as the user backing out of the camera, only shows the toast
		  // and changes no state.
		  if(resultCode != RESULT_OK) {
			  Toast.makeText(this, "Por favor toma una foto antes de continuar", Toast.LENGTH_LONG).show();
		  }else{
			  
		    switch (requestCode) {
		    case REQUEST_CODE_TAKE_PICTURE:
		    	// Decodes the file the camera wrote, then swaps the camera button layout for the
		    	// preview; if that throws, capture is relaunched, and has_photo is set after the
		    	// try either way.
		    	Bitmap mBitmap = BitmapFactory.decodeFile(mFileTemp.getPath());
		    	try {
		  		  TextView hintPhoto = (TextView)findViewById(R.id.hintPhoto);
		  		  RelativeLayout butCameralayout = (RelativeLayout)findViewById(R.id.butCameraLayout);
		  		  ImageView imgPhoto = (ImageView)findViewById(R.id.camera_preview);
				  butCameralayout.setVisibility(View.GONE);
				  imgPhoto.setVisibility(View.VISIBLE);  
		  		  imgPhoto.setImageBitmap(mBitmap);
				} catch (Exception e) {
					e.printStackTrace();
					takePicture();
				}
                has_photo = true;
		      break;
		    }

		    super.onActivityResult(requestCode, resultCode, data);
	     }
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
        // Re-inflating the layout replaces every view, so the texts, profile photo, preview and
        // all click listeners must be set up again below.
        setContentView(R.layout.activity_document);
        
		TextView TxtPhone = (TextView)findViewById(R.id.phone);
		TextView TxtName = (TextView)findViewById(R.id.name);
		TextView TxtPlates = (TextView)findViewById(R.id.plates);

		TxtPhone.setText(phone);
		TxtName.setText(name);
		TxtPlates.setText(plates);
		
		File mediaStorageDir = null;
		try{
			List<StorageUtils.StorageInfo> storageList = StorageUtils.getStorageList();

			for (StorageUtils.StorageInfo storage : storageList) {
				if(!storage.readonly){
					mediaStorageDir  = new File(storage.path, "STX");
					break;
				}
			}
			
			File f = new File(mediaStorageDir.getPath() + File.separator + "IMG_photo.jpg");
			ImageView ph = (ImageView)findViewById(R.id.photo);
			Bitmap myBitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
			ph.setImageBitmap(myBitmap);
		}catch(Exception e){
			
		}
		
		
		// The preview is restored only if this instance already had a photo and the file at the
		// same IMG_<param>.jpg path still exists.
		if(has_photo){
			mediaStorageDir = null;
			
			List<StorageUtils.StorageInfo> storageList = StorageUtils.getStorageList();

			for (StorageUtils.StorageInfo storage : storageList) {
				if(!storage.readonly){
					mediaStorageDir  = new File(storage.path, "STX");
					break;
				}
			}
			
			File f = new File(mediaStorageDir.getPath() + File.separator + "IMG_"+param+".jpg");

			if(f.exists()){
			  TextView hintPhoto = (TextView)findViewById(R.id.hintPhoto);
			  RelativeLayout butCameralayout = (RelativeLayout)findViewById(R.id.butCameraLayout);
			  ImageView imgPhoto = (ImageView)findViewById(R.id.camera_preview);
			  Bitmap myBitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
			  butCameralayout.setVisibility(View.GONE);
			  imgPhoto.setVisibility(View.VISIBLE);  
			  imgPhoto.setImageBitmap(myBitmap);
			  has_photo = true;
			}
		}

		TextView hintPhoto = (TextView)findViewById(R.id.hintPhoto);
		((TextView)findViewById(R.id.textViewTitleDoc)).setText(docName);
		ImageView imgPhoto = (ImageView)findViewById(R.id.camera_preview);

		ImageButton cam = (ImageButton)findViewById(R.id.butCamera);
		
		hintPhoto.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
					takePicture();
			}
		});
		
		cam.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
					takePicture();
			}
		});
		
		imgPhoto.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
					takePicture();
			}
		});
		
		Button bReg = (Button)findViewById(R.id.button_reg);
		bReg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				call_register();
			}
		});
	}
	
	/**
	 * Builds the service request: the first args entry is the endpoint URL and later entries are
	 * "name:value" form fields. The files entries pair a field name with a local path. Without a
	 * photo it only shows a toast.
	 */
	public void call_register(){
		if(has_photo){
			progress= new ProgressDialog(this);
			progress.setTitle("Registrando");
			progress.setMessage(getResources().getText(R.string.please_wait));
			progress.show();
			
			Intent in = new Intent(this, SmartService.class);
			
			ArrayList<String> args = new ArrayList<String>();
			ArrayList<String> files = new ArrayList<String>();
			
			args.add(Constants.SERVER + "stx/drivers/register_document");
			// The token is read from the private "stx.driver" preferences, so an absent token is
			// sent as an empty value.
			SharedPreferences pf = this.getSharedPreferences ("stx.driver", MODE_PRIVATE);  
			args.add("session_token:"+pf.getString("token", ""));

			args.add("documentation_file[param]:"+param);

			File mediaStorageDir = null;
			
			List<StorageUtils.StorageInfo> storageList = StorageUtils.getStorageList();

			for (StorageUtils.StorageInfo storage : storageList) {
				if(!storage.readonly){
					mediaStorageDir  = new File(storage.path, "STX");
					break;
				}
			}
			
			File f = new File(mediaStorageDir.getPath() + File.separator + "IMG_"+param+".jpg");
			// The file is re-checked because has_photo can stay true after the file is gone; the
			// dialog shown above is dismissed before returning.
			if(!f.exists()){
				progress.dismiss();
				Toast.makeText(this, "Por favor toma la foto de tu "+ docName, Toast.LENGTH_LONG).show();
				return;
			}
				
			files.add("documentation_file[attachment]:"+mediaStorageDir.getPath()
					+File.separator + "IMG_"+param+".jpg");
			
			// Passing the receiver routes the service's progress and result back to
			// onReceiveResult; the holder hands it and the dialog to a recreated instance.
			in.putExtra("receiver", mReceiver);
			// The holder keeps the receiver and the showing flag until onReceiveResult's code 2 or
			// 3 clears the flag.
			NonConfigurationObject.mReceiver = mReceiver;
			NonConfigurationObject.showing = true;
		    in.putStringArrayListExtra("args", args);
            in.putStringArrayListExtra("files", files);
		    startService(in);	
		}else{
			Toast.makeText(this, "Por favor toma la foto de tu "+ docName, Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		// Code 1 keeps a wait dialog visible, code 2 carries the server reply under "json", and
		// code 3 carries a failure under "error".
		switch(resultCode){
		case 1:
			// progress is null when a new instance gets a progress update before creating its own
			// dialog.
			if(progress == null){
				progress = new ProgressDialog(this);
				progress.setTitle("Registrando");
				progress.setMessage(getResources().getText(R.string.please_wait));
				progress.show();
			}else if(!progress.isShowing())
				progress.show();
		break;
		case 2:
			if(progress != null)
				progress.dismiss();
			NonConfigurationObject.showing = false;
			
			JSONObject json;
			try {
				// If the reply text is not valid JSON, the outer catch shows a connection error
				// and the user stays on this screen.
				json = new JSONObject(resultData.getString("json"));
				
				try{
					
					JSONObject props = new JSONObject();
					props.put("documentation_file", param);
					mixpanel.track("Sign up - Take Document", props);
					
					// A reply with next_document opens a fresh screen for that document, passing
					// the same driver details. A missing key or any other exception here lands in
					// the inner catch, which records "Sign up Finish" and returns to
					// FirstActivity.
					JSONObject doc = json.getJSONObject("next_document");
					Intent i = new Intent(getApplicationContext(), DocumentActivity.class);
					i.putExtra("name", name);
					i.putExtra("phone", phone);
					i.putExtra("plates", plates);
					i.putExtra("param", doc.getString("param"));
					i.putExtra("docName", doc.getString("name"));
					startActivity(i);
					finish();
				}catch(Exception ex){
					Intent i = new Intent(getApplicationContext(), FirstActivity.class);
					
					JSONObject props = new JSONObject();
					mixpanel.track("Sign up Finish", props);
					
					startActivity(i);
					finish();
				}

			} catch (JSONException e) {
				if(progress != null)
					progress.dismiss();
				NonConfigurationObject.showing = false;
				Toast.makeText(getApplicationContext(),
						R.string.connection_error, Toast.LENGTH_SHORT).show();
			}
			break;
		case 3:
			if(progress != null)
				progress.dismiss();
			NonConfigurationObject.showing = false;
			
			// A missing error is treated as empty; both empty and "(422)" get the
			// already-registered message, and anything else the generic connection error.
			String error = resultData.getString("error");
			if(error == null)
				error = "";
			if(error.equals("(422)") || error.equals(""))
				Toast.makeText(
						getApplicationContext(),
						"El correo electrónico o la cédula suministrada ya están registrados," +
						" por favor verifica tu correo electrónico, o reestablece tu contraseña",
						Toast.LENGTH_LONG).show();
			else
				Toast.makeText(getApplicationContext(),
						R.string.connection_error, Toast.LENGTH_SHORT).show();
			break;
		}

		
	}
	
	@Override
	public void onPause(){
		// Clearing the callback while paused keeps results from being routed to this instance
		// until onResume sets it again.
		mReceiver.setReceiver(null);
		super.onPause();
	}
	
	@Override
	public void onResume(){
		mReceiver.setReceiver(this);
		super.onResume();
	}
	
	/**
	 * Walks the view tree depth-first, clearing each background drawable's callback and emptying
	 * each ViewGroup after its children have been visited.
	 */
	private void unbindDrawables(View view) {
	       if (view.getBackground() != null) {
	           view.getBackground().setCallback(null);
	       }
	       if (view instanceof ViewGroup) {
	           for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
	               unbindDrawables(((ViewGroup) view).getChildAt(i));
	           }
	           ((ViewGroup) view).removeAllViews();
	       }
	 }
	@Override
	protected void onDestroy(){
        super.onDestroy();
        if(mixpanel!=null){
        	mixpanel.flush();
        }
        // Queued analytics events are flushed before the views are detached from their drawables
        // under the root view.
        unbindDrawables(findViewById(R.id.RootView));
	    System.gc();
        
	}

    /**
     * Static fields outlive any single activity instance, so the receiver and the dialog flag
     * survive recreation for as long as the class stays loaded.
     */
    private static class NonConfigurationObject {
        private static boolean showing;

        public static MyReceiver mReceiver;

    }
}
