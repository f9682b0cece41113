/*
 * Lists problem options for the booking passed in the "booking" extra and reports the chosen one
 * to the server through SmartService. After a confirmation dialog, SmartService is started with a
 * MyReceiver, whose codes drive the activity: 1 shows the progress dialog, 2 saves an int "result"
 * in preferences and finishes, and 3 shows a connection error. The receiver, whether the dialog
 * was showing, and the chosen destroy flag are kept in the static NonConfigurationObject. This
 * lets an instance re-created after a configuration change keep receiving results and reopen the
 * dialog.
 */
package com.quadaren.driverone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.quadaren.driverone.util.Constants;
import com.quadaren.driverone.util.MyReceiver;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class DifficultiesActivity extends ListActivity implements MyReceiver.Receiver{
	
	String token;
	String booking;
	ProgressDialog progress;
	private MyReceiver mReceiver;
	MixpanelAPI mixpanel;
	/**
	 * One flag per option, matched by position; only the third is true. getView indexes this
	 * array, so R.array.options must have at most three entries.
	 */
	boolean[] destroys={false,false,true};
	

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		 mixpanel = MixpanelAPI.getInstance(this, Constants.MIXPANEL_TOKEN);
		ProblemAdapter adapter=new ProblemAdapter(this,getResources().getStringArray(R.array.options),destroys);
	 	setListAdapter(adapter);
		
	 	// Reusing the saved receiver lets a running service keep reporting to this new instance
	 	// after a configuration change.
	 	mReceiver = NonConfigurationObject.getReceiver();
        if (mReceiver == null) {
            mReceiver = new MyReceiver(new Handler());
        }
        mReceiver.setReceiver(DifficultiesActivity.this);
        // Reopens the progress dialog if the previous instance was showing it when it was torn
        // down.
        if(NonConfigurationObject.getShowing()){
        	progress = new ProgressDialog(this);
			progress.setTitle("Reportando Problema");
			progress.setMessage(getResources().getText(R.string.please_wait));
			progress.show();
        }
        
        
        SharedPreferences pf = getSharedPreferences("stx.driver", Context.MODE_PRIVATE);
        token=pf.getString("token", "");
        
        Bundle extras = getIntent().getExtras();
        // Throws if the activity was started without extras.
        booking=extras.getString("booking");
        
        
        
	}
	
	
	
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
	
		// Position 0 sends "101", 1 sends "100", and 2 sends "201" with destroy set; other
		// positions do nothing.
		switch(position){
		
		case 0:
			sendProblem("101",false);
			break;
		case 1:
			sendProblem("100",false);
			break;
		case 2:
			sendProblem("201",true);
			break;
		
		}
		
	}
	
	private class ProblemAdapter extends BaseAdapter{

	  private String[] array;
	  private Context mContext;
	  private boolean[] destroyer;
		
	  public ProblemAdapter(Context context,String[] strings,boolean[] destroyer){
		  this.array=strings;
		  this.mContext=context;
		  this.destroyer=destroyer;
	  }
	  
	  
	  @Override
	  
	  public int getCount(){
	    	return array.length;
	  }

	  @Override
	  public Object getItem(int position){
	    	return array[position];
	  }

	  @Override
	  public long getItemId(int position){
	    	return position;
	  }
	    
	  @Override
	  public View getView(int position, View convertView, ViewGroup parent){
	    	View view = convertView;
	    
	    	if(view == null)
	        {
	    		LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    		view = vi.inflate(R.layout.problem_item, null);
	        }
	    	TextView message=(TextView)view.findViewById(R.id.message);	
	        message.setText(array[position]);
	        
	        // Only rows with a false flag get the blue_button background; rows with a true flag
	        // get no background set here.
	        if(!destroyer[position]){
	        LinearLayout lay=(LinearLayout)view.findViewById(R.id.destroyer);
	        
	        lay.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.blue_button));
	        }
	        
	        
	        return view;	
	  }
	}
	
	public void sendProblem(final String param,final boolean destroy){
		
		  AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// The destroy flag only picks which confirmation text is shown.
			if(destroy)
				builder.setMessage("\u00bfEst\u00e1s seguro de que deseas cancelar la carrera?");
			else
				builder.setMessage("\u00bfEst\u00e1s seguro de que deseas reportar el problema?");
		   builder.setPositiveButton("Si", new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int which) {
		            progress = new ProgressDialog(DifficultiesActivity.this);
				     		
					progress.setTitle("Reportando Problema");
					progress.setMessage(getResources().getText(R.string.please_wait));
					progress.show();
		            Intent in=new Intent(DifficultiesActivity.this, SmartService.class);
		            ArrayList<String> args=new ArrayList<String>();
		            // The URL goes first in args, followed by "name:value" entries for the problem
		            // code and the session token.
		            args.add(Constants.SERVER + "stx/bookings/"+booking+"/problem");
		         
		            
		            JSONObject props = new JSONObject();
					try {
						props.put("problem", param);
						
					} catch (JSONException e) {
						
						e.printStackTrace();
					}
					
			    	mixpanel.track("Report Booking Problem", props);
		            
		            args.add("problem:"+param);
		            args.add("session_token:"+token);
		            in.putExtra("receiver", mReceiver);
			        in.putStringArrayListExtra("args", args);
			        startService(in);
			        
			        // Recorded statically so the code-2 branch of onReceiveResult can read it,
			        // even in an instance re-created after a configuration change.
			        NonConfigurationObject.setDestroy(destroy);
		            
		   }
		   });
		   builder.setNegativeButton("No", new DialogInterface.OnClickListener() {

		         
		           public void onClick(DialogInterface dialog, int id) {
		               
		              
		               dialog.dismiss();

		           }
		   });
		   AlertDialog alert = builder.create();
		   alert.show();
	}
	
	
	 /**
	  * Static fields outlive every activity instance and are never reset on finish, so a later
	  * visit starts with the values from the previous one.
	  */
	 private static class NonConfigurationObject
	    {
	        public static MyReceiver mReceiver;
	        public static boolean showing;
	        public static boolean destroy;

	        public static boolean getShowing()
	        {
	            return showing;
	        }

	        public static void setShowing(boolean show)
	        {
	            showing=show;
	        }


	        public static boolean getDestroy()
	        {
	            return destroy;
	        }

	        public static void setDestroy(boolean dest)
	        {
	        	destroy=dest;
	        }
	        
	        public static MyReceiver getReceiver() {
	            return mReceiver;
	        }

	        public static void setReceiver(MyReceiver receiver) {
	            mReceiver = receiver;
	        }
	    }
	 
	 
	 /**
	  * Runs on a configuration change: it saves the receiver and whether the dialog was showing,
	  * then dismisses the dialog, which belongs to the instance being destroyed.
	  */
	 public Object onRetainNonConfigurationInstance() {
	        NonConfigurationObject.setReceiver(mReceiver);
	        
	        if(progress!=null){
	        	NonConfigurationObject.setShowing(progress.isShowing());
	        	progress.dismiss();
	        }
	        else
	        	NonConfigurationObject.setShowing(false);
	        
	        // State travels through the static NonConfigurationObject, not through the returned
	        // object.
	        return null;
	    }
	 
	 @Override
	    public void onPause() {
	        // The last result that arrives while paused is held and delivered in onResume.
	        mReceiver.setReceiver(null); // clear receiver while paused
	        super.onPause();
	    }

	    @Override
	    public void onResume() {
	        // Reattaches this instance so results held while paused are handled now.
	        mReceiver.setReceiver(this);
	        super.onResume();
	    }
	 

	    @Override
	    public void onReceiveResult(int resultCode, Bundle resultData) {
	        
	        switch (resultCode)
	        {
	            case 1:
	            	// Code 1 may arrive before any dialog exists, for example in a re-created
	            	// instance, so one is created here.
	            	if(progress==null)
	            	{
	            		progress = new ProgressDialog(this);
			     		
						progress.setTitle("Reportando Problema");
						progress.setMessage(getResources().getText(R.string.please_wait));
						progress.show();
	            	}
	            	else
	            	{
	            		if(! progress.isShowing())
	            			progress.show();
	            	}
	            	
	                break;
	            case 2:
	            	// Stays 0 unless the cancel option was chosen. In that case
	            	// Activity.RESULT_OK, which is -1, is written, so option 2 stores -1 and
	            	// options 0 and 1 store 0.
	            	int result=0;
	            	if(progress!=null)
	            		progress.dismiss();
	            	NonConfigurationObject.setShowing(false);
	            	if(NonConfigurationObject.getDestroy())
	            		result=Activity.RESULT_OK;
			        
	            	
			        SharedPreferences pf = getSharedPreferences("stx.driver", Context.MODE_PRIVATE);
			        SharedPreferences.Editor editor = pf.edit();
			        editor.putInt("result", result);
			        editor.commit();
	            	
	            	
	            	
			        
	            	finish();
	            	
	                break;
	            // On failure the activity stays open, so the user can pick an option again.
	            case 3:
			 		if(progress!=null)
			 			progress.dismiss();
			 		
			 		
			 		NonConfigurationObject.setShowing(false);
			 		Toast.makeText(getApplicationContext(), R.string.connection_error, Toast.LENGTH_SHORT).show();
			 		break;
	        }

	        
	    }
	    
		protected void onDestroy() {
			if(mixpanel!=null){
				// Sends queued Mixpanel events, such as "Report Booking Problem", before the
				// activity goes away.
				mixpanel.flush();
			}
			super.onDestroy();
		}
	
}
