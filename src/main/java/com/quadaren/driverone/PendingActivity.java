/*
 * Shows a holding screen that renders HTML passed in the launching intent, shows the version and
 * id saved in the "stx.driver" preferences, and offers a logout. Logout asks SmartService to send
 * a DELETE for the stored session token, and the service reports back through MyReceiver to
 * onReceiveResult, where codes 1, 2 and 3 drive the progress dialog and the final navigation. The
 * static NonConfigurationObject keeps the receiver and the dialog flag across activity recreation,
 * so onCreate can reattach and show the dialog again. While the activity is alive it binds
 * MyLocation and listens for DISPLAY_MESSAGE broadcasts.
 */
package com.quadaren.driverone;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.quadaren.driverone.model.InfoMessage;
import com.quadaren.driverone.util.Constants;
import com.quadaren.driverone.util.MessageList;
import com.quadaren.driverone.util.MyReceiver;
import com.quadaren.driverone.util.WakeLocker;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class PendingActivity extends Activity implements MyReceiver.Receiver{
	private ProgressDialog progress;
	private MyReceiver mReceiver;
	private MyLocation locationService;
	
	
	/**
	 * Binding is requested in onCreate and undone in onDestroy; as soon as it connects, the
	 * service is asked to force a pending location.
	 */
	private ServiceConnection mConnection = new ServiceConnection() 
	{
		public void onServiceConnected(ComponentName className, IBinder binder) 
		{
			locationService = ((MyLocation.MyBinder) binder).getService();
			locationService.forcePendingLocation();
		}
		public void onServiceDisconnected(ComponentName className) 
		{
			locationService = null; 
		}
	};
	
    private final BroadcastReceiver mHandleMessageReceiver =
        new BroadcastReceiver() {
            @TargetApi(Build.VERSION_CODES.ECLAIR_MR1)
			@Override
            public void onReceive(Context context, Intent intent) {
            	// The "Message" extra must be present. A message starting with "2" drops its first
            	// two characters and is shown in a dialog whose OK also finishes this activity, so
            	// "2;Hello" shows "Hello".
            	String message = intent.getExtras().getString("Message");
            	if (message.startsWith("2")){
            		AlertDialog.Builder builder = new AlertDialog.Builder(PendingActivity.this);
            		builder.setMessage(message.substring(2));
            		builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {	
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							finish();
						}
					});
            		builder.create().show();
            		
            	}else {
            		// Aquirir el WakeLocken cuando se recibe un mensaje
                    
                    String[] pars = message.split(";");
                    
                    // Any exception from acquiring the wake lock or clearing the notification is
                    // swallowed, so the message is still handled.
                    try{
                    	WakeLocker.acquire(getApplicationContext());

                    	PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);

						// Notification id 0 is cancelled only when the OS version is above 6 and
						// the screen is already on.
						if(Constants.getOSVersion() > 6 && powerManager.isScreenOn()){
							
							NotificationManager notificationManager = (NotificationManager)getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
	                    	notificationManager.cancel(0);
						}
                    }catch(Exception e){
                    	
                    }
              
                   
                    // Other messages are split on ";", the first field being an integer type. For
                    // info messages the second field is the message body.
                    if (Integer.parseInt(pars[0])== Constants.DRIVER_MESSAGE_TYPE_info_message){
                    	InfoMessage m = new InfoMessage(pars[1]);
                    	
                    	MessageList.getInstance().add(m);
                    	// The message is always appended, and its index is size()-1. It is shown
                    	// at once only when MyAH is not busy; otherwise it just stays in the list.
                    	if (!MyAH.isBusy()){
                    		MyAH.showAlertDialog(PendingActivity.this, MessageList.getInstance().size()-1);
                    	}
                    }
                    
                    
                    // Releases the wake lock about three seconds later. shutdown() stops new tasks
                    // but, by the executor's default policy, the delayed release still runs.
                    final ScheduledExecutorService exec = Executors.newScheduledThreadPool(1);
                    exec.schedule(new Runnable(){
            	 		public void run() {
            	 			WakeLocker.release();
        	 		}}, 3, TimeUnit.SECONDS);
                    exec.shutdown();
            	}
               
                
                
            }
    };

    @TargetApi(Build.VERSION_CODES.ECLAIR)
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pending);
		
		// Reusing the statically kept receiver and pointing it at this instance lets a logout
		// started before recreation deliver its result here.
		mReceiver = NonConfigurationObject.mReceiver;
		if (mReceiver == null){
			mReceiver = new MyReceiver(new Handler());
		}
		mReceiver.setReceiver(this);
		WebView webView = (WebView) this.findViewById(R.id.textdisplay);
		
        registerReceiver(mHandleMessageReceiver,
                new IntentFilter("com.quadaren.driverone.android.DISPLAY_MESSAGE"));
		
		// The "display" extra is required. It is loaded as HTML with empty base and history URLs.
		String display = this.getIntent().getExtras().getString("display");
		webView.setWebViewClient(new WebViewClient() {
			/* (non-Javadoc)
			 * @see android.webkit.WebViewClient#shouldOverrideUrlLoading(android.webkit.WebView, java.lang.String)
			 */
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return super.shouldOverrideUrlLoading(view, url);
			}
		});
		webView.loadDataWithBaseURL("", display, "text/html", "UTF-8", "");
		SharedPreferences pf = this.getSharedPreferences("stx.driver", MODE_PRIVATE);
		
		String version = pf.getString("version", "---");
		
		TextView txtVersion = (TextView)this.findViewById(R.id.versionPending);
		// With version "1.2" and id "7" this reads "1.2 QuadaRen#7"; the defaults are "---" and an
		// empty id.
		txtVersion.setText(version + " QuadaRen#" + pf.getString("id", ""));
		Button btnLogout = (Button)this.findViewById(R.id.btnLogout);
		btnLogout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				progress = new ProgressDialog(PendingActivity.this);
				progress.setTitle("Cerrando Sesión");
				progress.setMessage(PendingActivity.this.getResources().getText(R.string.please_wait));
				progress.show();
				Intent in = new Intent(PendingActivity.this,SmartService.class);
				
				ArrayList<String> args = new ArrayList<String>();
				
				// Falls back to "nokey" when no token is stored. The arguments are the session URL
				// followed by the "_method:DELETE" marker.
				String token = PendingActivity.this.getSharedPreferences("stx.driver", MODE_PRIVATE).getString("token", "nokey");
				args.add(Constants.SERVER + "stx/sessions/" + token);
				args.add("_method:DELETE");
				in.putExtra("receiver", mReceiver);
				// The receiver and flag are stored before the service starts, so a restart
				// mid-request can show the dialog again.
				NonConfigurationObject.mReceiver = mReceiver;
				NonConfigurationObject.showing = true;
				
				in.putStringArrayListExtra("args",args);
				PendingActivity.this.startService(in);
				
				
			}
		});
	
		// A dialog object always exists after onCreate, but it is shown only while a logout is in
		// progress.
		progress = new ProgressDialog(this);
		
		if (NonConfigurationObject.showing){
			progress.setTitle("Cerrando Sesión");
			progress.setMessage(getResources().getText(R.string.please_wait));
			progress.show();
		}
		
		doBindService();
		
		
	}
	
	void doBindService()
	{
		
		bindService(new Intent(this,MyLocation.class), mConnection, Context.BIND_AUTO_CREATE);
	}
    
	/* (non-Javadoc)
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes this activity directly instead of going through the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	finish();
	        return true;
	    }
		return super.onKeyDown(keyCode, event);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		// Unbinding runs first. If it throws, unregistering is skipped and the error is only
		// logged.
		try{
		unbindService(mConnection);
		unregisterReceiver(mHandleMessageReceiver);
		}catch(Exception e){
			Log.e("UnRegister Receiver Error", "> " + e.getMessage());
		}
		super.onDestroy();
	}
	
	/**
	 * These static fields outlive any one activity instance for as long as the process lives.
	 */
	private static class NonConfigurationObject{
		public static MyReceiver mReceiver;
		public static boolean showing;
	}
	
	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		// Code 1 means the request is under way, 2 means it succeeded and 3 means it failed. Any
		// other code is ignored.
		switch (resultCode) {
        	case 1:
        		// Creates and shows the dialog if none exists; otherwise it shows the existing one
        		// only when hidden.
        		if(progress==null){
            		progress = new ProgressDialog(this);
            		progress.setTitle("Cerrando Sesión");
    				progress.setMessage(getResources().getText(R.string.please_wait));
            		progress.show();
            	}else if (!progress.isShowing()){
            		progress.show();
            	}
            	break;
			case 2:
				if(progress != null){
					progress.dismiss();
				}
				// Clearing the flag stops a recreated activity from showing the dialog again.
				NonConfigurationObject.showing = false;
				
				SharedPreferences pf = getSharedPreferences("stx.driver", MODE_PRIVATE);
				SharedPreferences.Editor editor = pf.edit();
				// commit() writes synchronously, so pending=1 and the removed token are saved
				// before FirstActivity starts.
				editor.putInt("pending", 1);
				editor.remove("token");
				editor.commit();
    			startActivity(new Intent(this, FirstActivity.class));
    			finish();
				break;
			case 3:
				if(progress != null){
					progress.dismiss();
				}
				NonConfigurationObject.showing = false;
				// On failure the stored token is kept and the user stays on this screen.
				Toast.makeText(getApplicationContext(), R.string.connection_error , Toast.LENGTH_SHORT).show();
				break;
		}
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_home, menu);
		return true;
	}
	
	/**
	 * Takes a View so it can be used as a click handler; it just opens the options menu.
	 */
	public void mostrarelmenu( View v )
    {
    	this.openOptionsMenu();
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		JSONObject jsonLoc = new JSONObject();
		switch (item.getItemId()) {
			// Only chatCentral is handled here, by opening CysatoTestActivity. Other items fall
			// through to the default handling.
			case R.id.chatCentral:
                startActivity(new Intent(getApplicationContext(), CysatoTestActivity.class));
                
				return true;
		
		}
		
		
		return super.onOptionsItemSelected(item);
	}
	
	

}
