package com.alvonia.wpoconnect;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps a Volley queue built from the given context for sync requests.
 */
public class SyncInbox {
    private static final String TAG = "SYNCINBOX_SERVICE";
    private Context context;
    private SQLiteDatabase db;
    private DataBaseHelper mDbHelper;
    private Activity activity;
    private RequestQueue queue;

    public SyncInbox(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
        queue = Volley.newRequestQueue(context);
    }


    /**
     * Builds a JSON payload of lastMessageID and fromMe from the values as passed.
     */
    public void doSync(String message_id, String from_me) {
        // The stamp has 14 digits: year, month, day, then hour (24-hour clock), minute and second,
        // in the default time zone.
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        Date date = new Date();
        String newqueryTimestamp = dateFormat.format(date).toString();

        final JSONObject msgData_json = new JSONObject();
        try {
            msgData_json.put("lastMessageID", message_id);
            msgData_json.put("fromMe", from_me);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
