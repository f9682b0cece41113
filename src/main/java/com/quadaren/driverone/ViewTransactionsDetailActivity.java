/*
 * Shows one statement row that ViewTransactionsActivity passes in as string extras. onCreate reads
 * the extras, formats the amount with the same pattern the list uses, and trims the seconds off
 * both timestamps. It also turns numeric codes into Spanish labels and writes each result into its
 * TextView. The Up button returns to the previous screen.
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

public class ViewTransactionsDetailActivity extends ActionBarActivity {

    ListView lview;
    Context mContext;
    MixpanelAPI mixpanel;
    private ProgressDialog pd;
    String token = "";
    public int paymetMethodSelected = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_transactionsdetail);

        mixpanel = MixpanelAPI.getInstance(this, Constants.MIXPANEL_TOKEN);

		final ActionBar actionBar = getSupportActionBar();

		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayHomeAsUpEnabled(true);

        TextView textDireccion = (TextView) findViewById(R.id.textDireccion);
        TextView textCreated_at = (TextView) findViewById(R.id.textCreated_at);
        TextView textPayment_method = (TextView) findViewById(R.id.textPayment_method);
        TextView textFinal_cost = (TextView) findViewById(R.id.textFinal_cost);
        TextView textPaid_to_driver_at = (TextView) findViewById(R.id.textPaid_to_driver_at);
        TextView textPayment_to_driver_method = (TextView) findViewById(R.id.textPayment_to_driver_method);

        DecimalFormatSymbols simbolo = new DecimalFormatSymbols();

        simbolo.setDecimalSeparator('.');
        simbolo.setGroupingSeparator(',');

        DecimalFormat formateador = new DecimalFormat("###,###.##", simbolo);

        Intent intent = getIntent();
		// The list screen puts every key read here, so each lookup returns a string. The equals
		// calls below rely on that.
		String transferred_address = intent.getExtras().getString("address");
        String transferred_created_at = intent.getExtras().getString("closed_at");

        String transferred_final_costpre = intent.getExtras().getString("final_cost");
        String transferred_final_cost;

        // An empty amount shows "-". Otherwise the value is reformatted, so 1234.5 becomes
        // "$1,234.5" and -20 becomes "$-20". If the value does not parse as a number, it is shown
        // unchanged and without a "$".
        if (transferred_final_costpre.equals("")) {
            transferred_final_cost = "-";
        } else {
            try{
                double valuedouble = Double.parseDouble(transferred_final_costpre);
                transferred_final_cost = "$" + formateador.format(valuedouble);
            }catch (Exception e) {
                transferred_final_cost = transferred_final_costpre;
            }
        }
        
        String transferred_payment_method = null;
        String transferred_payment_methodpre = intent.getExtras().getString("payment_method");

        // Codes 1 to 3 get a label. Any other value leaves the label null, and setText(null) shows
        // an empty view.
        if (transferred_payment_methodpre.equals("1")) {
            transferred_payment_method = "Efectivo";
        } else if (transferred_payment_methodpre.equals("2")) {
            transferred_payment_method = "Vale";
        } else if (transferred_payment_methodpre.equals("3")) {
            transferred_payment_method = "Tarjeta de Crédito";
        }

        String transferred_paid_to_driver_at = intent.getExtras().getString("paid_to_driver_at");
        String transferred_payment_to_driver_method = null;
        String transferred_payment_to_driver_methodpre = intent.getExtras().getString("payment_to_driver_method");

        // Uses a separate code table from payment_method: here 1 is Taxicard and 2 is cash. Any
        // other value likewise leaves the view empty.
        if (transferred_payment_to_driver_methodpre.equals("1")) {
            transferred_payment_to_driver_method = "Taxicard";
        } else if (transferred_payment_to_driver_methodpre.equals("2")) {
            transferred_payment_to_driver_method = "Efectivo";
        }

        textDireccion.setText(transferred_address);

        // The rows' transaction_date pattern, for both timestamps. If a timestamp does not match,
        // its view keeps the text from the layout.
        SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        try{
            Date createdDate = formater.parse(transferred_created_at);

            SimpleDateFormat postFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            String newDateStr = postFormater.format(createdDate).toUpperCase();

            textCreated_at.setText(newDateStr);

        }catch(ParseException pe){

        }

        textPayment_method.setText(transferred_payment_method);
        textFinal_cost.setText(transferred_final_cost);

        try{
            Date paidDate = formater.parse(transferred_paid_to_driver_at);
                    
            SimpleDateFormat postFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            String newDateStr = postFormater.format(paidDate).toUpperCase();

            textPaid_to_driver_at.setText(newDateStr);

        }catch(ParseException pe){
        }

        textPayment_to_driver_method.setText(transferred_payment_to_driver_method);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		JSONObject json = new JSONObject();

		switch (item.getItemId())
		{

			case android.R.id.home:
				// Up behaves like Back, and the call then falls through to the superclass handler.
				super.onBackPressed();
			break;
		}

		return super.onOptionsItemSelected(item);
	}
}
