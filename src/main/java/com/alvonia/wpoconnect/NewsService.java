package com.alvonia.wpoconnect;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsService {

    private SQLiteDatabase db;
    private static final String TAG = "NEWS_SERVICE";
    private Context context;
    private RequestQueue queue;
    private Activity activity;
    private DataBaseHelper mDbHelper;

    public NewsService(Context context, Activity activity ){

        this.context = context;
        this.activity = activity;
        // Each NewsService owns its own Volley request queue.
        queue = Volley.newRequestQueue(this.context);

    }

    public void getNewsDetail(String news_id, final Dialog dialog){

        //Date stuff
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        Date date = new Date();

        // A 14-digit local timestamp from year to second, zero-padded, in the device's default
        // time zone.
        String datetime = dateFormat.format(date).toString();


        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("newsletterID", news_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The dialog is always dismissed, even after a JSONException.
        dialog.dismiss();


    }

}
