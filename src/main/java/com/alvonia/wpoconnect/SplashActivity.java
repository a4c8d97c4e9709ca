/*
 * Launch screen that applies the stored language, or the device language on first run, and then
 * sends the user to one of three screens. If a password is stored, the user goes to BlankActivity.
 * Otherwise, a verified status in the config table sends the user to Welcome, and all other cases
 * go to Main. When a registration token is stored, Pushy listening starts, and on the verified
 * path with a connection the token is sent to the server and the department list is requested.
 * Those requests are only enqueued on background tasks, and Volley answers on the main thread
 * after onCreate returns, so finish() runs before any answer arrives. The department answer is
 * later written through the db field, which onResume reopens.
 */
package com.alvonia.wpoconnect;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.zplesac.connectionbuddy.ConnectionBuddy;
import com.zplesac.connectionbuddy.interfaces.ConnectivityChangeListener;
import com.zplesac.connectionbuddy.models.ConnectivityEvent;
import com.zplesac.connectionbuddy.models.ConnectivityStrength;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import me.pushy.sdk.Pushy;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {
    private static final String TAG = "SplashActivity";
    private static String DB_PATH = "";
    String language, factoryID, url;
    private DataBaseHelper mDbHelper;
    private SQLiteDatabase db;
    DbUtil dbUtil;
    RequestQueue queue;
    JSONObject json;
    ContentValues values;
    int channel_id = 1;
    String lang = "",current_lang ="";
    /**
     * Built when the field is initialised, with the socket factory from createSslSocketFactory;
     * the activity-wide queue is created on this stack.
     */
    final HurlStack stack = new HurlStack(null, createSslSocketFactory());
    JSONArray departments;
    /**
     * is_connected starts false and is changed only by the ConnectionBuddy listener that
     * isConnectingToInternet registers.
     */
    boolean is_connected,isFirebaseToken;
    /**
     * Overwritten with the stored token on getDepartment's background thread.
     */
    String registrationID = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate: Pushy Listen");
        //locale variables
        mDbHelper = new DataBaseHelper(getApplicationContext()); // database setup
        // This writable handle serves checkUser and the department insert, which runs later in a
        // Volley callback.
        db = mDbHelper.getWritableDatabase();
        dbUtil = new DbUtil(SplashActivity.this);
        queue = Volley.newRequestQueue(getApplicationContext(), stack);

        //get language
        language = dbUtil.getLanguage();
        factoryID = dbUtil.getFactoryCode();

        // An empty stored language means none was saved yet. The device language, for example
        // "en", is then saved so later launches reuse it instead of following the device.
        if (language.equals("")) {
            lang = Locale.getDefault().getLanguage(); // add newly added  language into db.
            dbUtil.insertLanguage(lang);
        } else {
            lang = language;
        }
        /* listen to incoming pushy notifications */
        /* only listen when a registration token is stored */
        String regToken = dbUtil.token();
        // The same stored token decides below whether it is sent to the server, so it is read once
        // here.
        if(!regToken.isEmpty()){
            /* Pushy Pushy Notification Start Listen */
            Pushy.listen(SplashActivity.this);

        }
        //set locale based on 'lang'
        Locale locale = new Locale(lang);
        // Both the default Locale and the base context's resource configuration are changed, so
        // strings loaded afterwards come from the chosen language.
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());

        Intent intent;
        Log.d(TAG, "onCreate: Check Password");
        // The password check runs first, so a stored password wins even when the user is also
        // verified.
        if (checkPassword()) {
            intent = new Intent(getApplicationContext(), BlankActivity.class);
            startActivity(intent);
            finish();
        } else {

            Log.d(TAG, "onCreate: Check User");
            if (checkUser()) {

                // The result is is_connected as it stands at this call; the listener registered by
                // the call only updates the field when ConnectionBuddy later reports a change.
                if (isConnectingToInternet()) {
                    if(!regToken.isEmpty()){
                        updateTokenToServer(regToken);
                    }
                    // Both requests are only queued here; Welcome starts without waiting for their
                    // answers.
                    getDepartment();
                }

                intent = new Intent(getApplicationContext(), Welcome.class);
                startActivity(intent);
                finish();
            }else{
                Log.d(TAG, "onCreate: Start Main Class");
                // Neither a password nor a verified status is stored.
                intent = new Intent(getApplicationContext(), Main.class);
                startActivity(intent);
                finish();
            }
        }
    }

    /**
     * Reads the VERIFIED_STATUS row of the config table. A value such as "1" counts as verified,
     * while a missing row or a value of "", "null" or "0" gives false.
     */
    private boolean checkUser() {
        ContentValues values = new ContentValues();
        String TABLE = "config";
        String[] LOGIN_COLUMNS = {"key", "value"};
        String selection = "key= ? ";
        String value;
        boolean is_verified = false;

        //pass config values
        String[] selectionArgs = new String[]{WPOConfig.VERIFIED_STATUS.toString()};
        Cursor c = db.query(TABLE, LOGIN_COLUMNS, selection, selectionArgs,
                null, null, null);
        if (c.moveToFirst()) {
            value = c.getString(c.getColumnIndex("value"));
            if (!value.equals("") && value != null && !value.equals("null") && !value.equals("0")) {
                is_verified = true;
            }

        }
        c.close();
        return is_verified;
    }

    /**
     * The background thread only builds the body from the stored factory code and token and
     * enqueues the POST. The response listener later keeps data.msgData.departments as JSON text
     * under the DEPARTMENT key. CONFLICT_REPLACE replaces any row that clashes on a unique
     * constraint instead of failing the insert.
     */
    private void getDepartment() {
        // get list of departments

        new AsyncTask<Void, Void, Boolean>() {
            protected Boolean doInBackground(Void... strings) {
                String url = "https://api.connect.example/kompak/api/wpo-connect-apps-dev/public/v2/departmentReq";

                JSONObject json = new JSONObject();
                String factory_code = dbUtil.getFactoryCode();
                registrationID = dbUtil.token();
                // Without a stored token no request is made; the task still returns true.
                if (!registrationID.equals("")) {
                    try {
                        json.put("factoryCode", factory_code);
                        json.put("from", registrationID);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST ,url, json,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    try {
                                        // If any level of data.msgData.departments is missing, a
                                        // JSONException is thrown and the return leaves whatever
                                        // is stored untouched.
                                        JSONObject msg_data = response.getJSONObject("data").getJSONObject("msgData");

                                        departments = msg_data.getJSONArray("departments");

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        return;
                                    }

                                    // insert department into SQLITE
                                    values = new ContentValues();
                                    values.put("key", WPOConfig.DEPARTMENT.toString());
                                    values.put("value", departments.toString());
                                    try {
                                        long newRowId = db.insertWithOnConflict("config", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                                    } catch (SQLiteException e) {

                                        e.printStackTrace();
                                    }

                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e("VolleyError", String.valueOf(error));
                        }
                    }) {
                        @Override
                        protected Map<String, String> getParams() {
                            Map<String, String> params = new HashMap<>();
                            params.put("user", "user");

                            return params;
                        }
                    };
                    postRequest.setTag("DETAIL_REQUEST");
                    // A 30000 ms timeout with 0 retries gives exactly one attempt.
                    postRequest.setRetryPolicy(new DefaultRetryPolicy(
                             30000, 0,
                             DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                    queue.add(postRequest);
                }

                return true;
            }

        }.execute(null, null, null);


    }

    @Override
    protected void onResume() {
        super.onResume();
        // The helper and database are reopened on every resume so the db field always points to a
        // writable database; the previous helper is closed first.
        mDbHelper.close();
        mDbHelper = new DataBaseHelper(getApplicationContext()); // database setup
        db = mDbHelper.getWritableDatabase();
    }

    private boolean checkPassword() {
        boolean has_password;
        String db_password = "";

        db_password = dbUtil.getPassword(); // get password
        // Any non-empty stored password counts as set.
        has_password = !db_password.equals("");
        return has_password;
    }

    /**
     * Passing null key managers and trust managers takes the platform defaults. The result is null
     * when TLS is not available or initialisation throws KeyManagementException.
     */
    private static SSLSocketFactory createSslSocketFactory() {
        SSLContext sslContext = null;
        try {
            sslContext = SSLContext.getInstance("TLS");
            // default trust managers: server certificates are checked against the system store
            sslContext.init(null, null, new SecureRandom());

            return sslContext.getSocketFactory();
        } catch (NoSuchAlgorithmException e) {

            e.printStackTrace();
        } catch (KeyManagementException e) {

        }
        return null;
    }

    /**
     * Registering again on a later call replaces nothing here; each call simply returns the
     * current field value.
     */
    public boolean isConnectingToInternet(){
        Context context = this;
        ConnectionBuddy.getInstance().registerForConnectivityEvents(context, new ConnectivityChangeListener() {
            @Override
            public void onConnectionChange(ConnectivityEvent event) {
                // Only UNDEFINED strength counts as disconnected; every other strength sets
                // is_connected to true.
                if(event.getStrength() == ConnectivityStrength.UNDEFINED) {
                    is_connected = false;
                    Log.d(TAG, "onConnectionChange: Not Connected");
                }else{
                    Log.d(TAG, "onConnectionChange: Connected");
                    is_connected = true;
                }
            }
        });
        return is_connected;
    }

    @Override
    protected void onDestroy() {
        // Only a verified user's launch registers the connectivity listener.
        try {
            // When this activity never registered, the call throws IllegalArgumentException, which
            // is logged and ignored so destruction continues.
            ConnectionBuddy.getInstance().unregisterFromConnectivityEvents(this);
        } catch (IllegalArgumentException e) {
            Log.e("error", e.toString());
        }
        super.onDestroy();
    }

    /**
     * Uses its own request queue, stopped once the request is answered or not sent. Sends the token
     * only when both the factory code and the phone number are stored. The response and any error
     * are ignored.
     */
    private void updateTokenToServer(final String registrationID) {
        //update token to server
        /* rest vars */
        final int MY_SOCKET_TIMEOUT_MS=30000; //30 seconds
        // A separate stack and queue are created on every call, so stopping them never affects the
        // activity-wide queue.
        final HurlStack rStack = new HurlStack(null, createSslSocketFactory());
        final RequestQueue rQueue = Volley.newRequestQueue(getApplicationContext(), rStack);
        Log.d(TAG, "sendToken : check token");

        final String factory_code = dbUtil.getFactoryCode();
        final String phone_number = dbUtil.getPhoneNumber();


        // Both values must be non-empty; on a first install neither is stored yet.
        if(!factory_code.isEmpty() && ! phone_number.isEmpty()){
            Log.d(TAG, "sendToken : Update FirebaseToken to Server");
            new AsyncTask<Void, Void, Exception>() {
                protected Exception doInBackground(Void... strings) {
                    try {
                        Log.d(TAG, "doInBackground: Check Token From DB");
                        JSONObject json_data = new JSONObject();
                        try {
                            // The token is sent under both "from" and "registration_token", with
                            // channel_id fixed at 2.
                            json_data.put("from", registrationID);
                            json_data.put("factoryCode", factory_code);
                            json_data.put("phone_number", phone_number);
                            json_data.put("registration_token", registrationID);
                            json_data.put("channel_id",2);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        String url_reg = "https://api.connect.example/kompak/api/wpo-connect-apps-dev/public/v2/registrationToken";

                        JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, url_reg, json_data,
                                new Response.Listener<JSONObject>() {
                                    @Override
                                    public void onResponse(JSONObject response) {
                                        // Stopping the queue after the single answer ends its
                                        // worker threads.
                                        rQueue.stop();
                                    }
                                }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                rQueue.stop();
                            }
                        }) {
                            @Override
                            protected Map<String, String> getParams() {
                                Map<String, String> params = new HashMap<>();
                                params.put("user", "user");
                                return params;
                            }
                        };

                        postRequest.setTag("DETAIL_REQUEST");
                        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                                 MY_SOCKET_TIMEOUT_MS,
                                 0,
                                 DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                        rQueue.add(postRequest);
                    }catch(Exception E){
                        E.printStackTrace();
                    }
                    return null;
                }
            }.execute(null, null, null);

        }else{
            Log.d(TAG, "updateTokenToServer: first installation phone and factoryCode not found");
            // Nothing was enqueued, so the queue created above is stopped straight away.
            rQueue.stop();
        }
    }

}
