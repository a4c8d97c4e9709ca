/*
 * Fetches one news article's detail from the server and stores it in the local database.
 * getNewsDetail posts the id as JSON through Volley and returns at once. The response listener
 * writes the content, attachment URI and short URL to the news row through DbUtil, and either
 * listener then dismisses the dialog passed in.
 */
package com.alvonia.wpoconnect;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;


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
        // Every NewsService uses the application's one Volley request queue, so no queue and its
        // threads are started per object.
        queue = CustomVolleyRequestQueue.getInstance(this.context).getRequestQueue();

    }

    /**
     * news_id must be a decimal integer string, since the response handler parses it with
     * Integer.valueOf.
     */
    public void getNewsDetail(final String news_id, final Dialog dialog){

        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("newsletterID", news_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The answer's data carries the article's content, attachment_uri and shortURL, stored on
        // its newsletter row.
        JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, Config.url_v2 + "/newsletterReq", jsonBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // A missing data object or key throws JSONException, so nothing is
                            // stored, but the dismiss below still runs.
                            JSONObject data = response.getJSONObject("data");
                            new DbUtil(context).updateContentNews(data.getString("content"),
                                    data.getString("attachment_uri"), Integer.valueOf(news_id), data.getString("shortURL"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        dialog.dismiss();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On a network or HTTP error nothing is stored; the dialog is closed all
                        // the same.
                        dialog.dismiss();
                    }
                }
        );
        // Volley delivers both listeners on the main thread, where the dialog can be dismissed.
        queue.add(postRequest);


    }

}
