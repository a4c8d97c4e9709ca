/*
 * Asks for the user's old phone number for the factory code passed in the launching intent. On
 * Next it needs connectivity, then turns the typed digits into international form using the
 * country picker. It checks the result with libphonenumber and Android's phone pattern. A valid
 * number is sent, together with the stored current number, through LoginService.RegistrationPhone
 * while a progress dialog shows. The answer comes back as a local broadcast,
 * "show-oldNumberScreen", whose receiver closes that dialog and shows the message as a toast.
 */
package com.alvonia.wpoconnect;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.hbb20.CountryCodePicker;
import com.zplesac.connectionbuddy.ConnectionBuddy;
import com.zplesac.connectionbuddy.interfaces.ConnectivityChangeListener;
import com.zplesac.connectionbuddy.models.ConnectivityEvent;
import com.zplesac.connectionbuddy.models.ConnectivityStrength;

import java.util.Locale;

public class AuthenticateOldNumber extends Activity {
    CountryCodePicker country_code;
    Button btn_next, btn_back;
    String phone,lang;
    EditText oldnumber;
    DbUtil dbUtil;
    /**
     * Read once from the picker's default before the network country is applied. It is used as the
     * default region when parsing.
     */
    String countryCode;

    /**
     * Starts false and changes only when a ConnectionBuddy event arrives.
     */
    boolean is_connected;
    /**
     * Created on each valid submit and shared with the broadcast receiver, which dismisses it.
     */
    ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_input_old_phone_number);

        Bundle extras = getIntent().getExtras();
        // The launching intent must carry extras with a factory_code string, because getExtras
        // gives null when there are none.
        final String factory_code = extras.getString("factory_code");

        // Get data of user
        btn_next = (Button) findViewById(R.id.btn_next);

        country_code = (CountryCodePicker) findViewById(R.id.ccp);

        // country code
        countryCode = country_code.getDefaultCountryNameCode();

        //Display the name of the country and the country code
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String isocode = tm.getNetworkCountryIso();

        // The network gives a lowercase ISO country code, and the picker takes it in upper case.
        country_code.setCountryForNameCode(isocode.toUpperCase());

        lang = Locale.getDefault().getLanguage();
        // The picker's country names follow the device's language.
        country_code.changeLanguage(country_code.getLanguage(lang));

        oldnumber = (EditText) findViewById(R.id.edittxt_oldnumber);

        // A number keyboard is asked for, but input starting with a plus is still handled below.
        oldnumber.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        oldnumber.setInputType(InputType.TYPE_CLASS_NUMBER);

        btn_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If connected to Internet
                if(isConnectingToInternet()) {
                    // Get value of phone number
                    String validate_phone = oldnumber.getText().toString();

                    // Check if phone number start with 0
                    if(validate_phone.startsWith("0")) {

                        String str_phone = validate_phone.substring(1,validate_phone.length());
                        phone = country_code.getSelectedCountryCodeWithPlus() + str_phone;
                    }
                    // Check if phone number start with +
                    else if(validate_phone.startsWith("+")) {

                        phone = validate_phone;
                    } else {

                        String str_phone = validate_phone;
                        phone = country_code.getSelectedCountryCodeWithPlus() + str_phone;
                    }

                    // Register Phone Number
                    validateoldnumber(factory_code, phone);
                } else {
                    // Show warning dialog
                    AlertDialog alertDialog = new AlertDialog.Builder(
                            AuthenticateOldNumber.this).create();
                    alertDialog.setMessage(getApplicationContext().getResources().getString(R.string.connectionwarning));
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getApplicationContext().getResources().getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    alertDialog.show();
                }
            }
        });

        dbUtil = new DbUtil(getApplicationContext());

        btn_back = (Button)findViewById(R.id.btn_back);

        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ButtonBack();
            }
        });

        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("show-oldNumberScreen"));
    }

    // Register for api
    private void validateoldnumber(String factory_code, String old_number) {

        // Check old number
        if ((old_number != null && !old_number.equals("") && isValidMobile(countryCode,old_number))) {

            // This form of ProgressDialog.show cannot be cancelled by the user, so it stays up
            // until the receiver dismisses it.
            dialog = ProgressDialog.show(this, "", getApplicationContext().getResources().getString(R.string.loading), true);

            try {
                // Send api to server to register phone number
                LoginService registrationService = new LoginService(getApplicationContext(), this);
                // The first argument is the current number stored in DbUtil. The third is the old
                // number just built.
                registrationService.RegistrationPhone(dbUtil.getPhoneNumber(), factory_code, old_number, dialog);
            } catch (Exception ex) {

                Log.d("EXCEPTION", ex.toString());
            }

        } else {

            // Show warning dialog
            AlertDialog alertDialog = new AlertDialog.Builder(
                    AuthenticateOldNumber.this).create();
            alertDialog.setMessage(getApplicationContext().getResources().getString(R.string.phonenumber_incorrect));
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getApplicationContext().getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            alertDialog.show();
        }
    }

    // Check valid phone number
    private boolean isValidMobile(String countryCode,String phone) {
        // Both tests must pass: libphonenumber must accept the number for the region, and the raw
        // string must match Patterns.PHONE. A parse failure is logged and counts as invalid.
        boolean check = false;

        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        try
        {
            // Every number from the Next handler begins with a plus, so the region only matters
            // for a number without one.
            Phonenumber.PhoneNumber numberProto = phoneUtil.parse(phone, countryCode);
            check = phoneUtil.isValidNumber(numberProto);
        }
        catch (NumberParseException e)
        {
            Log.e("Number Parse", "NumberParseException was thrown: " + e.toString());
        }
        return check && Patterns.PHONE.matcher(phone).matches();
    }

    /**
     * Registered in onCreate and unregistered in onDestroy, so it hears the broadcast for as long
     * as this screen exists.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent. A screen left open by ButtonBack hears the
            // answers to a later screen too, with no dialog of its own when Next sent nothing.
            if (dialog != null) dialog.dismiss();
            String message = intent.getStringExtra("message");

            Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
            toast.show();
        }
    };

    // Check internet
    public boolean isConnectingToInternet(){
        // Returns the flag as last set by a connectivity event. The listener registered here keeps
        // it updated for later calls.
        ConnectionBuddy.getInstance().registerForConnectivityEvents(this, new ConnectivityChangeListener() {
            @Override
            public void onConnectionChange(ConnectivityEvent event) {

                // An UNDEFINED strength counts as offline, and any other strength counts as
                // connected.
                if (event.getStrength() == ConnectivityStrength.UNDEFINED) {

                    is_connected = false;
                } else {

                    is_connected = true;
                }
            }
        });

        return is_connected;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // A restart is always followed by onResume, so DbUtil is recreated in both.
        dbUtil = new DbUtil(getApplicationContext());
    }

    @Override
    protected void onResume() {
        super.onResume();
        dbUtil = new DbUtil(getApplicationContext());
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        // The connectivity listener is registered only on a Next tap.
        try {
            ConnectionBuddy.getInstance().unregisterFromConnectivityEvents(this);
        } catch (IllegalArgumentException e) {
            Log.e("error", e.toString());
        }
        super.onDestroy();
    }

    public void ButtonBack() {
        // Back to home screen
        Intent intent = new Intent(getApplicationContext(), Home.class);
        startActivity(intent);
    }
}
