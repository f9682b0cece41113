/*
 * Shows the chat for the booking whose id is stored under "booking_id" in the "stx.driver"
 * preferences. On create, GetHistoryAsyncTask fetches the history into historyJson, then calls
 * showMessagesIni on the UI thread to rebuild the message list and adapter. Text typed or picked
 * from the preset dialog is added locally by sendMessage and posted in the background by
 * SendMessage. Incoming messages arrive through onNewIntent, and a "chatClose" broadcast finishes
 * the activity. The messages list and adapter are shared by all these paths, and the history load
 * replaces both.
 */
package com.quadaren.driverone;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Toast;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.quadaren.driverone.adapters.AwesomeAdapter;
import com.quadaren.driverone.model.Booking;
import com.quadaren.driverone.util.BookingListCurrent;
import com.quadaren.driverone.util.ChatUtility;
import com.quadaren.driverone.util.Constants;
import com.quadaren.driverone.util.Message;
import com.quadaren.driverone.util.ServerHelper;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This is the Conversation Activity class
 * 
 */
public class ChatActivity extends ListActivity {

	/**
	 * Backing list of the adapter; showMessagesIni assigns a new list and builds a new adapter
	 * over it, so code holding the old list sees no later changes.
	 */
	ArrayList<Message> messages;
	static Random rand = new Random();
	static String sender;
	EditText text;
	ProgressDialog progress;
	/**
	 * Read from preferences in onCreate; the token falls back to "nokey" and booking_id may be
	 * null.
	 */
	String token="";
	String booking_id="";
	AwesomeAdapter adapter;
	/**
	 * Written on the background thread by GetHistoryAsyncTask and read on the UI thread in
	 * showMessagesIni after that task ends.
	 */
	public JSONArray historyJson;
	private ProgressDialog pd;
	Context mContext;
	MixpanelAPI mixpanel;
	private SharedPreferences pf;
	/**
	 * Broadcast receiver for closing the activities if an event occurs
	 */
	private final BroadcastReceiver closeReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);
		// Must stay paired with the unregisterReceiver call in onDestroy; a second registration or
		// a missing unregistration makes Android throw or report a leaked receiver.
		registerReceiver(closeReceiver, new IntentFilter("chatClose"));

		mixpanel = MixpanelAPI.getInstance(this, Constants.MIXPANEL_TOKEN);
		pf = getSharedPreferences("stx.driver", Context.MODE_PRIVATE);
		token = pf.getString("token", "nokey");
		booking_id = pf.getString("booking_id", null);
		mContext=this;
		text = (EditText) findViewById(R.id.text);
		// nextInt(length - 1) gives 0 to length - 2, so the last entry is never picked; with four
		// entries, indexes 0 to 2 are possible.
		sender = ChatUtility.sender[rand
				.nextInt(ChatUtility.sender.length - 1)];
		setTitle("Chat");

		messages = new ArrayList<Message>();
		// The history arrives asynchronously, so until then the adapter may be null and the list
		// may be empty.
		new GetHistoryAsyncTask(mContext).execute();


	}

	/**
	 * called when the acitivity is destroyed
	 */
	protected void onDestroy() {
		unregisterReceiver(closeReceiver);
		super.onDestroy();
	}

	/**
	 * Called when a new message is received
	 */
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		String message = intent.getStringExtra("message");
		String hora="";
		// Only messages whose "sender" extra is "1" are added, marked as not the user's own,
		// matching the history mapping. A missing extra makes getStringExtra return null and this
		// line throw.
		if(intent.getStringExtra("sender").toString().equals("1"))
		{
			// Fallback label, kept only if date formatting throws.
			hora="ahora";
    	 try {
    			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
    			hora = sdf.format(new Date());

    		} catch (Exception ex) { 
    		}
    	messages.add(new Message(message, false,hora));
		}
		if (getListView().getAdapter() == null) {
			adapter = new AwesomeAdapter(this, messages);
			setListAdapter(adapter);
			
		}
		else{
			// Re-points the adapter at the current list, which showMessagesIni may have replaced
			// since the adapter was created.
			adapter.setList(messages);
			adapter.notifyDataSetChanged();
		}
		
           
		// Scrolls to the newest entry; with an empty list this passes -1.
		getListView().setSelection(messages.size()-1);
		Booking book=BookingListCurrent.getInstance().getBookingById(booking_id);
		
		// The activity closes after showing the message when there is no booking id or
		// BookingListCurrent no longer holds that booking.
		if(booking_id==null||book==null)
		{
			finish();
		}
		
	}
	
	/**
	 * Picking a preset only fills the input field; the user must still press send, which goes
	 * through sendMessage.
	 */
	public void mostrarMsjPredeterminados(View v) {
		
		
		final AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
		builderSingle.setIcon(R.drawable.ic_launcher);
		builderSingle.setTitle("Enviar mensaje"); 
		
		final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this,
		        android.R.layout.select_dialog_singlechoice);

		arrayAdapter.add("Por favor contactarme");
		arrayAdapter.add("Espéreme por favor, estoy en un trancón");
		arrayAdapter.add("Por favor indíqueme como llegar");
		arrayAdapter.add("La dirección esta incompleta");

		builderSingle.setNegativeButton("Cancelar",
		        new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int which) {
		                dialog.dismiss();
		            }
		        });
		
		
		 

		 builderSingle.setAdapter(arrayAdapter,
		            new DialogInterface.OnClickListener() {
		                @Override
		                public void onClick(DialogInterface dialog, int which) {
		                String presetText = arrayAdapter.getItem(which);
		                EditText txt = (EditText)findViewById(R.id.text);
		                txt.setText(presetText);

		                }
		            });

		builderSingle.show();

		

	}

	/**
	 * sends the message to the server
	 * 
	 * @param v
	 *            the view that has originated the event
	 */
	public void sendMessage(View v) {
		
		String newMessage = text.getText().toString().trim();
		// Trimming makes whitespace-only input count as empty, so nothing is shown or sent for it.
		if (newMessage.length() > 0) {
			
			String hora="ahora";
			 try {
	    			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
	    			hora = sdf.format(new Date());

	    		} catch (Exception ex) { 
	    		}
			text.setText("");
			// Shown right away as the user's own message (true) before the server answers; a
			// failed send does not remove it.
			addNewMessage(new Message(newMessage, true,hora));
			new SendMessage().execute(newMessage);
		}
	}

	/**
	 * adds the message to the list view
	 * 
	 * @param m
	 *            the messsage to be shown
	 */
	void addNewMessage(Message m) {
		// Before the history has loaded, or when it failed, the adapter is created here.
		messages.add(m);
		if (adapter == null) {
			adapter = new AwesomeAdapter(this, messages);
			setListAdapter(adapter);
		}
		adapter.notifyDataSetChanged();
		getListView().setSelection(messages.size()-1);
	}
	
	
	/**
	 * Rebuilds the whole list from historyJson. When historyJson is null, only the list is
	 * replaced and the adapter is left as it was.
	 */
	public void showMessagesIni(){
		messages = new ArrayList<Message>();
        try{
        	if(historyJson!=null)
        	{
        		// Walks the array from its last index to its first, so with three entries the
        		// order is 2, 1, 0 and the array's last element is shown first.
        		for(int i=historyJson.length()-1;i>=0;i--)
        		{
        			// Each entry is parsed on its own, so a malformed entry is logged and skipped
        			// without losing the rest.
        			try{
    					JSONObject obj = historyJson.getJSONObject(i);
    					Log.i("ChatActivity","sh json2.getJSONObject(i)="+obj);
    					// Each element is expected as {"m": {"message", "sender", "created_at"}};
    					// created_at is shown as the server sends it, while live messages use
    					// HH:mm.
    					JSONObject messageJson=obj.getJSONObject("m");
    					Log.i("ChatActivity","sh obj2="+messageJson);
    		            String message = messageJson.getString("message");
    		            String sender = messageJson.getString("sender");
    		            String hora =messageJson.getString("created_at");
    		            // Sender "1" marks the other party (false); any other value is shown as
    		            // the user's own message.
    		            if(sender.equals("1"))
    		            {
	    		       		 messages.add(new Message(message, false,hora));
    		       	 	}
    		       	 	else
    		       		 messages.add(new Message(message, true,hora));
        			}
        			catch(Exception e){
        				Log.i("ChatActivity","sh try Exception e="+e);
        			}
        		}
        		// Replaces any adapter made earlier by addNewMessage or onNewIntent.
        		adapter = new AwesomeAdapter(this, messages);
    			setListAdapter(adapter);
    			
    			getListView().setSelection(messages.size() - 1);
        	}
        	else
        	{
        		Log.i("ChatActivity","sh json2 is null=");
        	}
        }
        catch(Exception e)
        {
        	
        }
		
	}

	



	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}




	/**
	 * Posts one message for the current booking. It returns the server's "_id" on success, or
	 * otherwise a random ChatUtility text that onPostExecute shows as a toast.
	 */
	private class SendMessage extends AsyncTask<String, String, String> {

	
		protected String doInBackground(String... text) {
			List<BasicNameValuePair> serverparams = new ArrayList<BasicNameValuePair>();
			JSONObject json ;
			String slat="";
			String slon="";
			try{
				LocationManager locationManager = (LocationManager)
						getSystemService(Context.LOCATION_SERVICE);
				// With no GPS fix this returns null; the resulting exception is swallowed, and
				// empty strings are sent as coordinates.
				Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				double lat =location.getLatitude();
				double lng =location.getLongitude();
				slat = Double.toString(lat);
				slon = Double.toString(lng);
			}
			catch(Exception e){
				
			}
	

			serverparams.add( new BasicNameValuePair("session_token", token ) );
			serverparams.add( new BasicNameValuePair("a", slat ) );
			serverparams.add( new BasicNameValuePair("o", slon ) );
			
			try {
				text[0] = new String(text[0].getBytes(), "ISO-8859-1"); 
			} catch (UnsupportedEncodingException e1) {
			
			}
			serverparams.add( new BasicNameValuePair("message[message]", text[0] ) );
			
			Log.i("ChatActivity", "sh sendmessage booking_id"+booking_id);
			
				try {
					// The URL is built from booking_id, so a null id becomes the text "null" in
					// the path.
					json = ServerHelper.poster(Constants.SERVER + "stx/bookings/"+booking_id+"/messages",  serverparams, getApplicationContext(), true);
				} catch (Exception e1) {
					Log.i("ChatActivity", "sh sendmessage Exception="+e1);
					return ChatUtility.messages[rand
							.nextInt(ChatUtility.messages.length - 1)];
				}
				// A null response falls through to the random error text returned at the end.
				if(json==null)
		        {
		        	try{
		        		throw new Exception("fail");
		        	}catch (Exception te){
		        		
		        	}
		        }
				else{
	        	try{
	        		// Returns the server id of the stored message; on any other outcome a
	        		// ChatUtility message is returned, which onPostExecute shows.
	        		return json.getString("_id");
	        	}
	        	catch(Exception e){
	        		
	        	}
	        }
			// Same index range as the sender pick: the last ChatUtility message is never chosen.
			return ChatUtility.messages[rand
					.nextInt(ChatUtility.messages.length - 1)];
		}

		
		public void onProgressUpdate(String... v) {
			if (messages.get(messages.size() - 1).isStatusMessage) {
				// modify the 'sending...' message when responded
				messages.get(messages.size() - 1).setMessage(v[0]);
				adapter.notifyDataSetChanged();
				getListView().setSelection(messages.size() - 1);
			}
		}

		
		protected void onPostExecute(final String text) {
			// Only the error texts produce a toast; a successful "_id" result is ignored.
			if (Arrays.asList(ChatUtility.messages).contains(text))
				Toast.makeText(mContext, text, Toast.LENGTH_LONG).show();
		}
	}
	
	
	
	
	/**
	 * The history is stored in the historyJson field rather than returned; onPostExecute reads it
	 * through showMessagesIni.
	 */
	private class GetHistoryAsyncTask extends AsyncTask<Void, Void, JSONArray> {
		
		Context context;
		String error = "";
		
		public GetHistoryAsyncTask(Context context) {
			this.context = context;
		}

		
		protected JSONArray doInBackground(Void... unused) {
			Log.i("ChatActivity","sh in doInBackground");
			 
			List<BasicNameValuePair> serverparams = new ArrayList<BasicNameValuePair>();
			// Only the session token, sent as "t", identifies whose history is requested.
			serverparams.add( new BasicNameValuePair("t", token) );
			
			try {
				// Any exception leaves historyJson as it was, usually null, which showMessagesIni
				// then only logs.
				historyJson = ServerHelper.posterArr(Constants.SERVER + "stx/location",  serverparams, getApplicationContext(), false);
				Log.i("ChatActivity", "sh from server location json2="+historyJson);
			} catch (Exception e1) {
				Log.i("ChatActivity", "sh Exception e="+e1);
			}
			
			return null;
		}
		
		
		protected void onPostExecute(final JSONArray array) {
			try{
				Log.i("ChatActivity", "sh go to showMessagesIni");
					// Runs on the UI thread, so the adapter can be replaced safely here.
					showMessagesIni();
					
			}
			catch(Exception e){
				Log.i("ChatActivity", "sh onPostExecute e="+e);
			}
			
		}
	}
	

	
	
}
