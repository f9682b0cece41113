/*
 * Shows one booking picked from the history list, taking every value from string extras that
 * ViewHistoryActivity puts into the intent. onCreate turns the cost, the payment codes and two
 * timestamps into display strings and fills seven text views; nothing is fetched here. A value
 * that fails to parse keeps its raw text, or leaves its view as laid out. The Up button leaves the
 * screen the same way Back does.
 */
package com.quadaren.driverone;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.quadaren.driverone.util.Constants;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class ViewHistoryDetailActivity extends ActionBarActivity {
	
	ListView lview;
    Context mContext;
    MixpanelAPI mixpanel;

    String token="";
    	
    private ProgressDialog pd;
    
    public int paymetMethodSelected = 0; //All by default

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_historydetail);

	    ActionBar bar = getSupportActionBar();
	    
	    bar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
	    
	    bar.setDisplayHomeAsUpEnabled(true);

        mixpanel = MixpanelAPI.getInstance(this, Constants.MIXPANEL_TOKEN);

	    TextView textDireccion = (TextView) findViewById(R.id.textDireccion);
	    TextView textCreated_at = (TextView) findViewById(R.id.textCreated_at);
	    TextView textPassenger_name = (TextView) findViewById(R.id.textPassenger_name);
	    TextView textPayment_method = (TextView) findViewById(R.id.textPayment_method);
	    TextView textFinal_cost = (TextView) findViewById(R.id.textFinal_cost);
	    TextView textPaid_to_driver_at = (TextView) findViewById(R.id.textPaid_to_driver_at);
	    TextView textPayment_to_driver_method = (TextView) findViewById(R.id.textPayment_to_driver_method);
	    
        //1.Crear formateador
        DecimalFormatSymbols simbolo = new DecimalFormatSymbols();
        simbolo.setDecimalSeparator('.');
        simbolo.setGroupingSeparator(',');
        // Same cost format as the history list: "1234.5" becomes "1,234.5" and "80.00" becomes
        // "80".
        DecimalFormat formateador = new DecimalFormat("###,###.##",simbolo);

	    Intent intent = getIntent();

	    String  transferred_address, transferred_created_at, transferred_passenger_name,transferred_payment_method,transferred_final_cost,transferred_paid_to_driver_at,transferred_payment_to_driver_method;
	    transferred_address = intent.getExtras().getString("address");
	    transferred_created_at = intent.getExtras().getString("closed_at");
	    transferred_passenger_name = intent.getExtras().getString("passenger_name");

        transferred_final_cost = intent.getExtras().getString("final_cost");
        // An empty cost shows "-". A cost that is not a number is shown as it is, without the "$"
        // prefix that the list adds.
        if (transferred_final_cost.equals("")) {
            transferred_final_cost = "-";
        } else {
        	try {
                    double d = Double.parseDouble(transferred_final_cost);
                    transferred_final_cost = "$" + formateador.format(d);
		}
	        catch (Exception e) {
	        }
        }

        //Payment Methods
    	String transferred_payment_methodpre = intent.getExtras().getString("payment_method");
    	// Stays null for codes other than 1, 2 and 3; TextView shows empty text for a null value.
    	transferred_payment_method = null;
        if(transferred_payment_methodpre.equals("1"))
        	transferred_payment_method = "Efectivo";
        else if (transferred_payment_methodpre.equals("2"))
        	transferred_payment_method = "Vale";
        else if (transferred_payment_methodpre.equals("3"))
        	transferred_payment_method = "Tarjeta de Crédito";
	    
	    transferred_paid_to_driver_at = intent.getExtras().getString("paid_to_driver_at");
	    
        //Payment To Driver Methods
	    String transferred_payment_to_driver_methodpre = intent.getExtras().getString("payment_to_driver_method");
	    // Stays null until one of the codes 0 to 3 matches. Any other code, not only an empty one,
	    // leaves the view without text.
	    transferred_payment_to_driver_method = null;
        // Labelled as the history list labels them; an empty code shows blank.
        if(transferred_payment_to_driver_methodpre.equals("0"))
        	transferred_payment_to_driver_method = "En cuenta";
        else if(transferred_payment_to_driver_methodpre.equals("1"))
        	transferred_payment_to_driver_method = "Taxicard";
        else if (transferred_payment_to_driver_methodpre.equals("2"))
        	transferred_payment_to_driver_method = "Efectivo";
        else if (transferred_payment_to_driver_methodpre.equals("3"))
        	transferred_payment_to_driver_method = "Banco";
	    
	    
	    textDireccion.setText(transferred_address);
	    
	    
		SimpleDateFormat postFormater;
		String newDateStr;
		
		//closed_at
		try
		{
			// 2014-12-06T18:08:17 -> 2014-12-06 18:08
			postFormater = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			// When parsing throws ParseException, textCreated_at keeps its layout text.
			Date newDate = postFormater.parse( transferred_created_at );
			postFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			newDateStr = postFormater.format(newDate);
			newDateStr = newDateStr.toUpperCase();

			textCreated_at.setText(newDateStr);
			
		}
		catch (ParseException e)
		{
		}
		
	    textPassenger_name.setText(transferred_passenger_name);
	    textPayment_method.setText(transferred_payment_method);
	    textFinal_cost.setText(transferred_final_cost);
	    
		//paid_to_driver_at
		try
		{
			postFormater = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			// Same conversion for the time of payment to the driver. A value that does not parse
			// leaves textPaid_to_driver_at as laid out.
			Date newDate = postFormater.parse( transferred_paid_to_driver_at );
			postFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			newDateStr = postFormater.format(newDate);
			newDateStr = newDateStr.toUpperCase();

			textPaid_to_driver_at.setText(newDateStr);
			
		}
		catch (ParseException e)
		{
		}
	    
	    textPayment_to_driver_method.setText(transferred_payment_to_driver_method);
	    
	}
	
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        JSONObject params = new JSONObject();
        switch (item.getItemId()) {

       		case android.R.id.home:
               // Up acts like Back and returns to the previous screen, then falls through to the
               // superclass handling.
               super.onBackPressed();
               break;
       	}
        
    	return super.onOptionsItemSelected(item);
    }

	
}
