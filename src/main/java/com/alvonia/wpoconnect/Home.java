/*
 * Entry screen that takes a factory code and sends the user down one of two paths when Next is
 * tapped. It first checks connectivity through a ConnectionBuddy listener that sets is_connected.
 * With the old-number box ticked, it opens AuthenticateOldNumber. Otherwise it starts a phone
 * registration through LoginService behind a progress dialog. The outcome comes back as a local
 * broadcast, "show-factoryCodeScreen", whose receiver dismisses that dialog and either closes the
 * screen on "verified" or shows the message as a toast.
 */
package com.alvonia.wpoconnect;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zplesac.connectionbuddy.ConnectionBuddy;
import com.zplesac.connectionbuddy.interfaces.ConnectivityChangeListener;
import com.zplesac.connectionbuddy.models.ConnectivityEvent;
import com.zplesac.connectionbuddy.models.ConnectivityStrength;

public class Home extends Activity {
    /**
     * Recreated in onCreate, onRestart and onResume.
     */
    DbUtil dbUtil;
    Button btn_next;
    CheckBox checkBox;
    EditText factoryCodeText;
    TextView link_factory_code;
    /**
     * Created only on the registration path; the receiver dismisses it and tolerates it still
     * being null.
     */
    ProgressDialog dialog;
    /**
     * Written only by the ConnectionBuddy listener; false until its first event.
     */
    boolean is_connected;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        dbUtil = new DbUtil(getApplicationContext());
        link_factory_code = (TextView) findViewById(R.id.link_factory_code);
        // The anchor only styles the text as a link; taps go to the click listener below, which
        // opens the factory-code help dialog.
        link_factory_code.setText(Html.fromHtml(" <a href=\"com.alvonia.wpoconnect://form/fcode\">"+getApplicationContext().getResources().getString(R.string.link_factory_code)+"</a>"));
        link_factory_code.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View arg0) {
                showModal();
            }
        });

        checkBox = (CheckBox) findViewById(R.id.checkBox_oldNumber);
        btn_next = (Button) findViewById(R.id.btn_next);

        // Manually pull dimension:
        float scale = getResources().getDisplayMetrics().density;
        int Leftdps = 20;
        // Converts 20 dp to pixels plus 2, truncated: density 2.0 gives 42 px, density 1.5 gives
        // 32 px.
        int LeftdpsAsPixels = (int) (Leftdps*scale + 2.0f);
        // Set left drawable padding (and neither right or bottom padding):
        checkBox.setPadding(checkBox.getPaddingLeft() + LeftdpsAsPixels ,checkBox.getPaddingTop(), checkBox.getPaddingRight(), checkBox.getPaddingBottom() );

        factoryCodeText = (EditText) findViewById(R.id.editTxt_factory);
        factoryCodeText.setImeActionLabel("DONE", EditorInfo.IME_ACTION_DONE);

        // Registered here and unregistered in onDestroy, so registration results are delivered for
        // the whole life of the activity.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("show-factoryCodeScreen"));

        btn_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Also registers the connectivity listener that onDestroy later unregisters.
                boolean is_connecting_to_Internet = isConnectingToInternet();
                if (is_connecting_to_Internet) {
                    // Ticked box with a non-empty code goes to old-number authentication, carrying
                    // the code as "factory_code".
                    if (checkBox.isChecked() && factoryCodeText.getText().toString() != null && !factoryCodeText.getText().toString().equals("")) {
                        Intent intent = new Intent(getApplicationContext(), AuthenticateOldNumber.class);
                        intent.putExtra("factory_code", factoryCodeText.getText().toString());
                        finish();
                        startActivity(intent);
                    } else if (!checkBox.isChecked() && factoryCodeText.getText().toString() != null && !factoryCodeText.getText().toString().equals("")) {

                        // Passed into RegistrationPhone; the broadcast receiver dismisses it when
                        // the result arrives.
                        dialog = ProgressDialog.show(Home.this,"", getApplicationContext().getResources().getString(R.string.loading), true);

                        try {

                            LoginService loginService = new LoginService(getApplicationContext(), Home.this);
                            // Sends the phone number stored in DbUtil, the typed code and an empty
                            // third argument. Exceptions are only logged.
                            loginService.RegistrationPhone(dbUtil.getPhoneNumber(), factoryCodeText.getText().toString(), "",dialog);

                        } catch(Exception e) {
                            Log.d("EXCEPTION", e.toString());
                        }
                    }else{
                        // An empty code, whatever the box state, gets an alert asking for the
                        // code.
                        AlertDialog alertDialog = new AlertDialog.Builder(Home.this).create();
                        alertDialog.setMessage(getApplicationContext().getResources().getString(R.string.home_inputfactorycode));
                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getApplicationContext().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        alertDialog.show();
                    }
                } else {
                    // No connection shows a warning and nothing is sent.
                    AlertDialog alertDialog = new AlertDialog.Builder(Home.this).create();
                    alertDialog.setMessage(getApplicationContext().getResources().getString(R.string.connectionwarning));
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getApplicationContext().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.show();
                }
            }
        });
    }

    /**
     * Handles the registration outcome: a message of "verified" closes this screen, and any other
     * text is shown as a toast.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // dialog is null if no registration was started here, hence the caught
                // NullPointerException.
                dialog.dismiss();
            }catch (NullPointerException e) {
                Log.e("error", e.toString());
            }

            String message = intent.getStringExtra("message");
            if(message.equals("verified")) {
                finish();
            }else {
                Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    };

    /**
     * Returns is_connected as it stands at the call. The listener updates it only when
     * ConnectionBuddy reports an event, which it does at once on registration, so the value is
     * current.
     */
    public boolean isConnectingToInternet() {
        // UNDEFINED strength counts as offline; any other strength counts as online.
        ConnectionBuddy.getInstance().registerForConnectivityEvents(this, new ConnectivityChangeListener() {
            @Override
            public void onConnectionChange(ConnectivityEvent event) {
                if(event.getStrength() == ConnectivityStrength.UNDEFINED) {
                    is_connected = false;
                } else {
                    is_connected = true;
                }
            }
        });

        return is_connected;
    }

    /**
     * Help dialog about the factory code. It cannot be cancelled by tapping outside or pressing
     * back, so only its button closes it, since AlertDialog buttons dismiss the dialog themselves.
     */
    private void showModal() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getApplicationContext().getResources().getString(R.string.home_linkfactorycode));
        builder.setCancelable(false);
        builder.setPositiveButton(getApplicationContext().getResources().getString(R.string.btn_back),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        //close modal
                    }
                });
        builder.show();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        dbUtil = new DbUtil(getApplicationContext());
    }

    @Override
    protected void onResume() {
        super.onResume();
        dbUtil = new DbUtil(getApplicationContext());
    }

    @Override
    protected void onDestroy() {
        // Unregisters the broadcast receiver before super.onDestroy so no broadcast reaches a
        // destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        // The connectivity listener is registered only on a Next tap.
        try {
            // A thrown IllegalArgumentException is logged so the rest of onDestroy still runs.
            ConnectionBuddy.getInstance().unregisterFromConnectivityEvents(this);
        } catch (IllegalArgumentException e) {
            Log.e("error", e.toString());
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Above API 5, only the first back-key event (repeat count 0) goes to onBackPressed;
        // held-key repeats fall through to super.
        if((Integer.parseInt(Build.VERSION.SDK) > android.os.Build.VERSION_CODES.ECLAIR) && (keyCode==KeyEvent.KEYCODE_BACK) && (event.getRepeatCount()==0)) {
            Log.d("CDA", "onKeyDown Called");
            onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    @Override
    public void onBackPressed() {
        // Back only closes this screen.
        finish();
    }

}
