/*
 * Sends the two registration steps to the backend as JSON POSTs through its own Volley queue and
 * records their results in the config table. getVerificationCode posts the number and, on a 200
 * responseStatus, saves it and opens Home. RegistrationPhone posts number, factory code and old
 * number, then saves factory id, departments, emergency numbers and the verified flag before
 * opening YourPrivacy. Both tag the request with the DbUtil token as "from" and pass through send,
 * which sets a 30 s timeout with no retries.
 */
package com.alvonia.wpoconnect;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers the phone number (Main) and then the factory code (Home, AuthenticateOldNumber) with
 * the backend. Home and AuthenticateOldNumber hear the outcome through a local broadcast.
 */
public class LoginService {

    private static final String TAG = "LOGIN_SERVICE";
    private Context context;
    private Activity activity;
    /**
     * A new queue for each instance, separate from the one CustomVolleyRequestQueue shares.
     */
    private RequestQueue queue;
    private DbUtil dbUtil;
    /**
     * Writable handle used only by saveConfig.
     */
    private SQLiteDatabase db;

    public LoginService(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
        queue = Volley.newRequestQueue(context);
        dbUtil = new DbUtil(context);
        db = new DataBaseHelper(context).getWritableDatabase();
    }

    /**
     * Sends the number; once the backend accepts it, it is stored and Home asks for the factory
     * code. A refusal or a network error shows the connection error.
     */
    public void getVerificationCode(final String phone, final ProgressDialog dialog) {
        JSONObject json = new JSONObject();
        try {
            json.put("phone", phone);
            json.put("from", dbUtil.token());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, Config.url_v2 + "/verificationCodeReq", json,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        dialog.dismiss();
                        // optInt turns a missing or non-numeric responseStatus into 0, so a reply
                        // without 200 counts as a refusal even though Volley delivered it as a
                        // success.
                        if (response.optInt("responseStatus") == 200) {
                            // The number is stored only after the backend accepts it, so a refused
                            // number never reaches the config table.
                            saveConfig(WPOConfig.PHONE_NUMBER, phone);
                            activity.startActivity(new Intent(activity, Home.class));
                        } else {
                            Toast.makeText(activity, context.getResources().getString(R.string.connection_error), Toast.LENGTH_LONG).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dialog.dismiss();
                Toast.makeText(activity, context.getResources().getString(R.string.connection_error), Toast.LENGTH_LONG).show();
            }
        });
        send(postRequest);
    }

    /**
     * Registers the number with the factory code (and, from AuthenticateOldNumber, the number used
     * before). On success the factory's data is stored, the user counts as verified and YourPrivacy
     * opens; the caller hears "verified", or the backend's reason for a refusal.
     */
    public void RegistrationPhone(String phone, final String factoryCode, String oldNumber, final ProgressDialog dialog) {
        // Home sends no old number; AuthenticateOldNumber always sends one.
        final String screen = oldNumber.equals("") ? "show-factoryCodeScreen" : "show-oldNumberScreen";
        JSONObject json = new JSONObject();
        try {
            json.put("phone", phone);
            json.put("factoryCode", factoryCode);
            json.put("oldNumber", oldNumber);
            json.put("from", dbUtil.token());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, Config.url_v2 + "/registrationPhoneReq", json,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        dialog.dismiss();
                        try {
                            // All the stores share one try: if data, departments or emergency is
                            // missing, the JSONException stops at that point, after anything
                            // already saved. VERIFIED_STATUS is written last, so a partial answer
                            // never marks the user verified, and the caller hears the connection
                            // error instead.
                            JSONObject data = response.getJSONObject("data");
                            saveConfig(WPOConfig.FACTORY_ID, factoryCode);
                            saveConfig(WPOConfig.DEPARTMENT, data.getJSONArray("departments").toString());
                            dbUtil.insertEmergencyNumber(data.getJSONArray("emergency").toString());
                            saveConfig(WPOConfig.VERIFIED_STATUS, "1");
                        } catch (JSONException e) {
                            Log.e(TAG, e.toString());
                            sendMessage(screen, context.getResources().getString(R.string.connection_error));
                            return;
                        }
                        // The broadcast goes out before YourPrivacy starts, and the listener
                        // receives the literal text "verified" as the message.
                        sendMessage(screen, "verified");
                        activity.startActivity(new Intent(activity, YourPrivacy.class));
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dialog.dismiss();
                // A refusal carries its reason in "error"; without a reply it is a connection error.
                String message = context.getResources().getString(R.string.connection_error);
                // networkResponse is null when no reply arrived, for example on a timeout or with
                // no connection; the default text then stays.
                if (error.networkResponse != null) {
                    try {
                        // The body is decoded as UTF-8 and parsed. A body of {"error":"Invalid
                        // code"} sends "Invalid code", while a non-JSON body or one without
                        // "error" keeps the connection error text.
                        message = new JSONObject(new String(error.networkResponse.data, "UTF-8")).getString("error");
                    } catch (Exception e) {
                        Log.e(TAG, e.toString());
                    }
                }
                sendMessage(screen, message);
            }
        });
        send(postRequest);
    }

    private void send(JsonObjectRequest postRequest) {
        postRequest.setTag("DETAIL_REQUEST");
        // A 30000 ms timeout and 0 retries mean each registration POST is sent at most once; with
        // no retries the backoff multiplier has no effect.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(postRequest);
    }

    /**
     * The action selects which screen's receiver hears it, and the text travels in the "message"
     * extra; local broadcasts stay inside the app's process.
     */
    private void sendMessage(String action, String message) {
        Intent intent = new Intent(action);
        intent.putExtra("message", message);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * With CONFLICT_REPLACE, a row that clashes with a stored row on a unique column replaces it,
     * so saving the same key again keeps only the newer value.
     */
    private void saveConfig(WPOConfig key, String value) {
        ContentValues values = new ContentValues();
        values.put("key", key.toString());
        values.put("value", value);
        db.insertWithOnConflict("config", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
