/*
 * Collects a driver's sign-up details in a form, checks them in a fixed order when the register
 * button is pressed, and passes them with device details as Intent extras to PhotoActivity. The
 * city spinner's listener drives the rest of the form: it writes the shared fields city and type,
 * where -1 means nothing is chosen, shows or hides the taxi-type spinner and sets the document
 * hint. The click handler then reads those fields and uses city as an index into CityList. A
 * device without a camera gets a dialog whose button closes the screen, the back key finishes the
 * activity, and queued Mixpanel events are flushed when it is destroyed.
 */
package com.quadaren.driverone;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.quadaren.driverone.util.CityList;
import com.quadaren.driverone.util.Constants;

import java.util.ArrayList;

import org.json.JSONObject;

public class RegisterActivity extends ActionBarActivity {
    private String pax;
    private String plates;
    private String name;
    private String email;
    private String phone;
    private String cedula;
    /**
     * Spinner position of the chosen city, used directly as an index into CityList; -1 until a
     * city is selected.
     */
    private int city;
    /**
     * Position in the taxi-type spinner (0 to 2), or -1 when none is chosen or the city has no
     * taxi types.
     */
    private int type;
    private String brand;
    private String model;
    private String api;
    MixpanelAPI mixpanel;

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        mixpanel = MixpanelAPI.getInstance(this, Constants.MIXPANEL_TOKEN);

        brand = Build.MANUFACTURER;
        model  = Build.MODEL;
        // Prefixes the SDK level with "a", so a device on SDK 19 sends "a19".
        api = "a" +  String.valueOf(Build.VERSION.SDK_INT);

        ActionBar ab = getSupportActionBar();
        ab.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        ab.setDisplayHomeAsUpEnabled(true);

        final EditText txtPax = (EditText)findViewById(R.id.txtPax);
        final EditText txtName = (EditText)findViewById(R.id.txtName);
        final EditText txtEmail = (EditText)findViewById(R.id.txtEmail);
        final EditText txtPhone = (EditText)findViewById(R.id.txtPhone);
        final EditText txtPlaca = (EditText)findViewById(R.id.txtPlaca);
        final EditText txtCedula = (EditText)findViewById(R.id.txtCedula);
        final EditText txtPass = (EditText)findViewById(R.id.txtPass1);
        final EditText txtPass2 = (EditText)findViewById(R.id.txtPass2);
        final LinearLayout tblCedula = (LinearLayout) findViewById(R.id.tableRow8);
        EditText txtReferral= (EditText)findViewById(R.id.txtReferral);

        ArrayList<String> cities = CityList.getInstance().nameList();

        final Spinner citySpinner = (Spinner)findViewById(R.id.spinner);
        final Spinner taxiTypeSpinner =(Spinner) findViewById(R.id.taxiType);
        // Both start at -1 so the click handler can tell that no selection callback has run yet.
        city = -1;
        type = -1;
        // The adapter is built from CityList's name list, so spinner positions line up with
        // CityList indices. When the list is empty the spinner is hidden and city can stay -1,
        // which the register handler reports as a missing city.
        if (cities.size() > 0) {
            ArrayAdapter<String> adapter =  new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,cities);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            citySpinner.setAdapter(adapter);

        } else{
            citySpinner.setVisibility(View.INVISIBLE);
        }

        citySpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view,
                                               int position, long id) {
                        // Only the city named "Mexico - Ciudad de Mexico", compared ignoring case,
                        // gets the three-option taxi-type spinner. Its positions 0, 1 and 2 go
                        // into type.
                        city = position;
                        if (CityList.getInstance().get(city).getName().equalsIgnoreCase("Mexico - Ciudad de Mexico")){

                            taxiTypeSpinner.setPrompt("Seleccione un tipo de taxi");
                            ArrayList<String> taxiTypes = new ArrayList<String>();
                            taxiTypes.add("Libre");
                            taxiTypes.add("De Sitio");
                            taxiTypes.add("Radio Taxi");

                            ArrayAdapter<String> taxiTypeAdapter =  new ArrayAdapter<String>(RegisterActivity.this, android.R.layout.simple_spinner_item,taxiTypes);
                            taxiTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            taxiTypeSpinner.setAdapter(taxiTypeAdapter);
                            taxiTypeSpinner.setVisibility(View.VISIBLE);
                            // A new adapter and listener are installed each time this city is
                            // chosen, so the taxi-type spinner starts again from its first entry.
                            taxiTypeSpinner.setOnItemSelectedListener(
                                    new AdapterView.OnItemSelectedListener() {
                                        @Override
                                        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                                            type = position;
                                        }

                                        @Override
                                        public void onNothingSelected(AdapterView<?> adapterView) {

                                        }
                                    });
                        } else{
                            taxiTypeSpinner.setVisibility(View.GONE);
                            // Resets type when another city is chosen, so a taxi type picked
                            // earlier does not carry over to a city that has none.
                            type = -1;
                        }
                        // Each city supplies its own document label as the hint, and the document
                        // row is shown only once a city has been selected.
                        txtCedula.setHint(CityList.getInstance().get(city).getDocument());
                        tblCedula.setVisibility(View.VISIBLE);


                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }

                });




        Button btnRegister = (Button)findViewById(R.id.btnRegister);
        // Preselects the first city so that the listener fills in city, the hint and the taxi-type
        // spinner before the user touches the spinner.
        citySpinner.setSelection(0);
        btnRegister.setOnClickListener(new  View.OnClickListener(){
            public void onClick(View v){
                // Any network reported as CONNECTED counts as online. Nothing is read from the
                // form while offline.
                boolean connected = false;
                ConnectivityManager connec = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connec != null) {
                    NetworkInfo[] netInfo = connec.getAllNetworkInfo();
                    if (netInfo != null) {
                        for (int x = 0; x < netInfo.length; x++) {
                            if (netInfo[x].getState() == NetworkInfo.State.CONNECTED) {
                                connected = true;
                                break;
                            }
                        }
                    }
                }
                if (!connected) {
                    Toast.makeText(getApplicationContext(),getResources().getString(R.string.connection_error),Toast.LENGTH_LONG).show();
                } else{
                    pax = txtPax.getText().toString();
                    name = txtName.getText().toString();
                    phone = txtPhone.getText().toString();
                    email = txtEmail.getText().toString();
                    // Strip dashes and spaces from the plate number
                    plates = txtPlaca.getText().toString();
                    // Dashes become spaces first and then every space is removed, so "ABC-123 4"
                    // ends up as "ABC1234".
                    plates = plates.replace("-"," ");
                    plates = plates.replace(" ","");

                    // Capacity and plate are only checked for being empty; capacity is passed on
                    // as typed, without parsing.
                    if(pax.length() == 0){
                        Toast.makeText(getApplicationContext(), "Por favor escribe capacidad del vehículo", Toast.LENGTH_LONG).show();
                    } else if(plates.length() == 0){
                        Toast.makeText(getApplicationContext(), "Por favor escribe la placa sin guiones ni espacios", Toast.LENGTH_LONG).show();
                    } else {
                        cedula = txtCedula.getText().toString();
                        // The document number must parse as a long: digits only, with an optional
                        // sign. "12.345.678", an empty field and values longer than a long all
                        // fail here. Without a city the city check below answers first.
                        try {
                            Long.parseLong(cedula);
                        } catch(Exception e) {
                            // With no city chosen, a failed parse is ignored and control falls
                            // through to the city message below.
                            if (city != -1) {
                                Toast.makeText(getApplicationContext(),"Por favor escribe tu " + CityList.getInstance().get(city).getDocument() + " sin espacios, comas o puntos",Toast.LENGTH_LONG).show();
                                return;
                            }
                        }
                        if(city == -1){
                            Toast.makeText(getApplicationContext(),"Por favor seleccione " + "una ciudad",Toast.LENGTH_LONG).show();
                        } else if (CityList.getInstance().get(city).getName().equalsIgnoreCase("Mexico - Ciudad de Mexico") && (type == -1)){
                            Toast.makeText(getApplicationContext(),"Por favor seleccione " + "un tipo de taxi",Toast.LENGTH_LONG).show();
                        } else {
                            // Only the first password field is checked for length. For example,
                            // "abc12" has 5 characters and is rejected before the two fields are
                            // compared.
                            if(txtPass.getText().toString().length() < 6) {
                                Toast.makeText(getApplicationContext(), "La contraseña debe ser de al menos seis caracteres", Toast.LENGTH_LONG).show();
                            } else {
                                if (txtPass.getText().toString().equals(txtPass2.getText().toString())) {
                                    String pass = txtPass.getText().toString();
                                    // Trimming rejects fields that hold only spaces. Phone and
                                    // capacity are not part of this check, so an empty phone is
                                    // still sent.
                                    if (name.trim().length() > 0
                                            && email.trim().length() > 0
                                                && plates.trim().length() > 0
                                                && cedula.trim().length() > 0) {
                                        Intent in = new Intent(RegisterActivity.this, PhotoActivity.class);
                                        ArrayList providers = new ArrayList();

                                        providers.add("https://rides.example/api/v2/drivers");

                                        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                                        // Reading the device ID relies on the phone-state
                                        // permission being granted to the app.
                                        String device_id = telephonyManager.getDeviceId();

                                        // The referral extra is added only when the field is not
                                        // blank, and it is sent untrimmed.
                                        if(!txtReferral.getText().toString().trim().equals("")) {
                                            in.putExtra("ref", txtReferral.getText().toString());
                                        }
                                        in.putExtra("name", name);
                                        in.putExtra("pax", pax);
                                        in.putExtra("cedula", cedula);
                                        in.putExtra("phone", phone);
                                        in.putExtra("email", email);
                                        in.putExtra("pass", pass);
                                        in.putExtra("plates", plates);
                                        in.putExtra("brand", brand);
                                        in.putExtra("model", model);
                                        in.putExtra("api", api);
                                        in.putExtra("device_id",device_id);
                                        // Sends the city's id from CityList, not the spinner
                                        // position that city holds.
                                        in.putExtra("city", CityList.getInstance().get(city).getId());
                                        // Adds type only for the city where the taxi-type spinner
                                        // was shown, so PhotoActivity receives no type for other
                                        // cities.
                                        if (CityList.getInstance().get(city).getName().equalsIgnoreCase("Mexico - Ciudad de Mexico")) {
                                            in.putExtra("type", type);
                                        }

                                        // The event is queued before the next screen starts;
                                        // onDestroy flushes the queue.
                                        mixpanel.track("Sign up - Fill Driver Info", new JSONObject());

                                        startActivity(in);
                                    } else {
                                        Toast.makeText(RegisterActivity.this,
                                                "Por favor ingresa toda la información solicitada",
                                                Toast.LENGTH_LONG).show();
                                    }
                                } else{
                                    Toast.makeText(getApplicationContext(), "Las contraseñas no coinciden.", Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }

            }
        });
        // This check runs after the form is wired up. Without a camera, the dialog's only button
        // finishes the activity, so registration cannot go on from this device.
        PackageManager pm = getPackageManager();
        if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle("Cámara no Detectada");
            alertDialogBuilder.setMessage("No se ha detectado cámara en su dispositivo. Por favor regístrese utilizando otro dispositivo, puede ser el de un compañero, y luego ingrese en este dispositivo utilizando su identificación y contraseña. ¡Muchas Gracias!")
                    .setPositiveButton("Aceptar",new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog,int id)
                        {
                            finish();
                        }
                    });

            alertDialogBuilder.create().show();

        }
    }
    /**
     * Back finishes this screen and consumes the key by returning true. All other keys go to the
     * default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean retValue = true;

        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                this.finish();
                break;
            default:
                retValue = super.onKeyDown(keyCode, event);
                break;
        }

        return retValue;
    }

    @Override
    protected void onDestroy() {
        // Sends queued analytics events before the activity goes away.
        if(mixpanel != null) {
            mixpanel.flush();
        }
        super.onDestroy();
    }
}
