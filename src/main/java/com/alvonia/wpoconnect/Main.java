/*
 * Lets the user enter a phone number and, when the device is online and the number is valid, asks
 * LoginService for a verification code. Each Next tap first runs checkPushyPermission. On Android
 * 6+ that asks for storage access, and once access is granted it starts Pushy and registers the
 * device in the background, saving the token through DbUtil. Before Android 6 it starts Pushy
 * straight away when no token is stored. The tap then builds an international number from the
 * country picker, checks connectivity through the is_connected flag fed by ConnectionBuddy, and
 * validates the number with libphonenumber before sending the request. onStop drops the
 * connectivity listener, and the back key closes the activity.
 */
package com.alvonia.wpoconnect;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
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

import me.pushy.sdk.Pushy;
import me.pushy.sdk.util.exceptions.PushyException;

public class Main extends AppCompatActivity {
    EditText input_phone_number;
    TextView txt_enter_countryCode, txt_plus;
    CountryCodePicker country_code;
    String lang;
    Button btn_next;
    boolean is_connected;
    /**
     * Full international number built by the last Next tap; this is the value that gets validated
     * and sent.
     */
    String phone;
    private final static String TAG = "MainActivity";
    private final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 124;
    /**
     * Request code used by both storage permission requests and matched again in
     * onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 111;
    EditText factory_country_code;
    /**
     * Created in onCreate; it supplies the stored Pushy token and saves a new one after
     * registration.
     */
    DbUtil dbUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate: Main Start");
        setContentView(R.layout.activity_main);
        dbUtil = new DbUtil(getApplicationContext());
        input_phone_number = findViewById(R.id.editTxt_phoneNumber);
        input_phone_number.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        input_phone_number.setInputType(InputType.TYPE_CLASS_NUMBER);
        country_code = findViewById(R.id.ccp);
        btn_next = findViewById(R.id.btn_next);
        btn_next.setTextColor(Color.WHITE);

        // Preselects the picker from the country of the current mobile network, whose ISO code
        // comes back in lower case, e.g. "de", while the picker expects "DE".
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        String countryCodeValue = tm.getNetworkCountryIso();

        country_code.setCountryForNameCode(countryCodeValue.toUpperCase());
        // Switches the picker's country names to the device's language code, e.g. "fr".
        lang = Locale.getDefault().getLanguage();
        country_code.changeLanguage(country_code.getLanguage(lang));


        txt_enter_countryCode = findViewById(R.id.txt_enter_country_code);
        txt_enter_countryCode.setTextColor(Color.WHITE);

        btn_next.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Runs on every tap, before the number is checked, so the permission prompt can
                // appear even when the number is then rejected.
                checkPushyPermission();
                String phoneText = input_phone_number.getText().toString();
                // Empty input gets the same "incorrect number" dialog as an invalid number.
                if (phoneText.equals("")) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(Main.this);
                    final AlertDialog alertDialog = dialog.create();
                    alertDialog.setMessage(getApplicationContext().getResources().getString(R.string.phonenumber_incorrect));
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getApplicationContext().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.show();
                } else {
                    // The region hint comes from the picker's default country, not the selected
                    // one; libphonenumber uses it only for numbers without a leading '+'.
                    String countryCode = country_code.getDefaultCountryNameCode();
                    String str_phone;
                    // With +62 selected, "08123456789" drops its leading 0 and becomes
                    // "+628123456789"; input already starting with '+' is kept as typed; anything
                    // else just gets the code prepended. The input is non-empty here, so
                    // substring(0, 1) cannot fail.
                    if (phoneText.substring(0, 1).equals("0")) {
                        str_phone = phoneText.substring(1, phoneText.length());
                        phone = country_code.getSelectedCountryCodeWithPlus() + str_phone;
                    } else if (phoneText.substring(0, 1).equals("+")) {
                        phone = phoneText;
                    } else {
                        str_phone = phoneText;
                        phone = country_code.getSelectedCountryCodeWithPlus() + str_phone;
                    }

                    // Connectivity is checked before validation, so an offline tap shows the
                    // connection warning whatever the number is.
                    if (isConnectingToInternet()) {
                        if (isValidMobile(countryCode, phone)) {
                            ProgressDialog progressDoalog;
                            // Non-cancelable, indeterminate loading dialog handed to LoginService
                            // with the number; nothing in this class dismisses it.
                            progressDoalog = ProgressDialog.show(Main.this, "", getApplicationContext().getResources().getString(R.string.loading), true);
                            LoginService loginService = new LoginService(getApplicationContext(), Main.this);
                            loginService.getVerificationCode(phone, progressDoalog);
                        } else {
                            AlertDialog.Builder dialog = new AlertDialog.Builder(Main.this);
                            final AlertDialog alertDialog = dialog.create();
                            alertDialog.setMessage(getApplicationContext().getResources().getString(R.string.phonenumber_incorrect));
                            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getApplicationContext().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            alertDialog.show();
                        }
                    } else {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(Main.this);
                        final AlertDialog alertDialog = dialog.create();
                        alertDialog.setMessage(getApplicationContext().getResources().getString(R.string.register_connectionwarning));
                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getApplicationContext().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        alertDialog.show();
                    }
                }
            }
        });

    }

    /**
     * On Android 6+ it asks for read and write storage access when a token is already stored, or
     * when no rationale is due (first request or "don't ask again"). Otherwise it first explains
     * why in an OK/Cancel dialog; OK asks again and Cancel shows a toast. Pushy then starts only
     * from onRequestPermissionsResult after a grant. Below Android 6 permissions come with
     * install, so Pushy starts directly, but only while no token is stored.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void checkPushyPermission() {
        Log.d(TAG, "permissionNotGranted: Check Permission");

        String token = dbUtil.token();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if ((!token.isEmpty() && token != null && !token.equals("")) ||
                    (!ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))) {
                Log.d(TAG, "permissionNotGranted: Ask Permission");
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
            } else {
                Log.d(TAG, "permissionNotGranted: Permission Not Granted");
                showMessageOKCancel(getApplicationContext().getResources().getString(R.string.external_permission_storage),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(Main.this, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.external_permission_storage_cancel), Toast.LENGTH_SHORT).show();
                            }
                        });
            }
        } else {
            if (token.isEmpty())
                activatePushyService();
        }
    }

    /**
     * Both checks must pass: libphonenumber must parse the number and judge it valid, and the
     * platform PHONE pattern must match the raw string. A parse failure is logged and counts as
     * invalid.
     */
    private boolean isValidMobile(String countryCode, String _phoneNumber) {
        boolean isValidNumber = false;
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        try {
            Phonenumber.PhoneNumber numberProto = phoneUtil.parse(_phoneNumber, countryCode);
            isValidNumber = phoneUtil.isValidNumber(numberProto);
        } catch (NumberParseException e) {
            Log.e("Number Parse", "NumberParseException was thrown: " + e.toString());
        }

        return (isValidNumber && android.util.Patterns.PHONE.matcher(_phoneNumber).matches());
    }


    /**
     * A first press of back (repeat count 0) goes to onBackPressed and is consumed; held-down
     * repeats and other keys take the default path.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((Integer.parseInt(Build.VERSION.SDK) > Build.VERSION_CODES.ECLAIR)
                && (keyCode == KeyEvent.KEYCODE_BACK)
                && (event.getRepeatCount() == 0)) {
            Log.d("CDA", "onKeyDown Called");
            onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Closes this screen directly in place of the default back handling.
     */
    public void onBackPressed() {

        finish();
    }

    /**
     * Returns is_connected, which only connectivity events change. Each call registers a listener
     * again, and ConnectionBuddy reports the current state to it at once, so the flag is current.
     */
    public boolean isConnectingToInternet() {

        ConnectionBuddy.getInstance().registerForConnectivityEvents(this, new ConnectivityChangeListener() {
            @Override
            public void onConnectionChange(ConnectivityEvent event) {

                // Any strength other than UNDEFINED counts as connected, however weak.
                if (event.getStrength() == ConnectivityStrength.UNDEFINED) {
                    is_connected = false;
                } else {
                    is_connected = true;
                }

            }
        });

        return is_connected;
    }

    /**
     * Drops the listener registered by isConnectingToInternet; an IllegalArgumentException from
     * unregistering is logged so that super.onStop still runs.
     */
    @Override
    protected void onStop() {
        try {
            ConnectionBuddy.getInstance().unregisterFromConnectivityEvents(this);
        } catch (IllegalArgumentException e) {
            Log.e("error", e.toString());
        }
        super.onStop();
    }

    /**
     * Only the storage request code is handled. grantResults[0] is the result for
     * READ_EXTERNAL_STORAGE, the first permission asked for, so that grant alone starts Pushy. A
     * denial, or an empty result when the request is interrupted, is only logged.
     */
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "onRequestPermissionsResult: Permission Granted, Toggle Pushy");
                    activatePushyService();
                } else {
                    Log.d(TAG, "onRequestPermissionsResult: Permission Denied");
                }
                break;
        }
    }

    /**
     * Builds a dialog with localized OK and Cancel buttons wired to the given listeners.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
        new AlertDialog.Builder(Main.this)
                .setMessage(message)
                .setPositiveButton(getApplicationContext().getResources().getString(R.string.ok), okListener)
                .setNegativeButton(getApplicationContext().getResources().getString(R.string.cancel), cancelListener)
                .create()
                .show();
    }

    /**
     * Turns on Pushy notifications and permission verification and starts its listener, then
     * registers the device off the main thread, since Pushy.register blocks on the network. A
     * non-empty registration id is stored with channel 2 through DbUtil. Any failure is only
     * printed, and the task returns null with no follow-up on the main thread.
     */
    private void activatePushyService() {
        Pushy.toggleNotifications(true, getApplicationContext());
        Pushy.togglePermissionVerification(true, getApplicationContext());
        Pushy.listen(getApplicationContext());

        new AsyncTask<Void, Void, Exception>() {
            @Override
            protected Exception doInBackground(Void... params) {
                try {
                    // Assign a unique token to this device
                    String registrationID;
                    registrationID = Pushy.register(MyApplication.getContext());
                    int channel_id = 2;
                    if (!registrationID.equals("") &&
                            !registrationID.isEmpty() &&
                            registrationID != null) {

                        dbUtil.saveToken(registrationID, channel_id);
                    }
                } catch (PushyException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.execute(null, null, null);
    }
}
