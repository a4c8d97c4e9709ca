/*
 * Asks the backend for messages after a given message id and passes each returned message to
 * NotificationReceiver.processData. When the activity handed in is an InboxActivity, the sync then
 * reloads that inbox's list from the database. Each instance owns one Volley queue created in the
 * constructor, and every sync request goes onto it. Failed requests are dropped silently.
 */
package com.alvonia.wpoconnect;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;


import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncInbox {
    private static final String TAG = "SYNCINBOX_SERVICE";
    private Context context;
    private SQLiteDatabase db;
    private DataBaseHelper mDbHelper;
    private Activity activity;
    private RequestQueue queue;

    /**
     * Any Activity may be passed in, but only an InboxActivity gets its list refreshed after a
     * sync.
     */
    public SyncInbox(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
        // A new queue per instance; requests go out on the default network stack.
        queue = Volley.newRequestQueue(context);
    }


    /**
     * Builds a JSON payload of lastMessageID and fromMe from the values as passed, with the phone
     * number that the backend keeps this device's messages under, and hands each message of the
     * answer to NotificationReceiver.
     */
    public void doSync(String message_id, String from_me) {
        final JSONObject msgData_json = new JSONObject();
        try {
            msgData_json.put("lastMessageID", message_id);
            msgData_json.put("fromMe", from_me);
            msgData_json.put("contactfrom", new DbUtil(context).getPhoneNumber());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The endpoint is the shared v2 base URL plus the path.
        String url = Config.url_v2 + "/syncInboxReq";
        JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, url, msgData_json,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // "data" must be an array. If it is missing or not an array, nothing
                            // is processed; if a later element is not an object, the messages
                            // before it have already been processed.
                            JSONArray messages = response.getJSONArray("data");
                            NotificationReceiver notification = new NotificationReceiver(context);
                            for (int i = 0; i < messages.length(); i++) {
                                notification.processData(messages.getJSONObject(i));
                            }
                            // An open inbox shows what the sync brought, marked read as when it opened.
                            if (activity instanceof InboxActivity) {
                                InboxActivity inbox = (InboxActivity) activity;
                                // Clearing before adding keeps the list equal to exactly what
                                // allMessage returns.
                                inbox.adapter.clear();
                                inbox.adapter.addAll(inbox.db_util.allMessage());
                                inbox.db_util.updateIsRead();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        postRequest.setTag(TAG);
        // A 30000 ms timeout with 0 retries gives one attempt.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(postRequest);
    }

}
