/*
 * Sends a new user's registration JSON to the server by POST, with a token from DbUtil added under
 * "from", without holding up the UI thread. registerNewUser starts a plain thread, which runs the
 * inner AsyncTask and waits up to 20 seconds for its result. The task posts a Volley request
 * through the shared queue and itself waits up to 20 seconds on a RequestFuture. The reply, or
 * null on any failure, is then logged on the UI thread of the activity given to the constructor.
 */
package com.alvonia.wpoconnect;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class Registration {
    private SQLiteDatabase db;
    private DataBaseHelper mDbHelper;
    private static final String TAG = "REGISTRATION_SERVICE";
    private Context context;

    private RequestQueue queue;
    private RequestQueue mQueue;
    public static final String REQUEST_TAG = "VolleyBlockingRequestActivity";
    int status_response;
    DbUtil dbUtil;
    String registrationID;

    private Activity activity;

    public Registration(Context context, Activity activity){
        this.context      = context;
        this.activity     = activity;
        // ThreadB looks the shared queue up again from the application context rather than using
        // this field.
        queue       = CustomVolleyRequestQueue.getInstance(context).getRequestQueue();
    }

    public void registerNewUser(final JSONObject user_data, final Dialog dialog){

        this.dbUtil = new DbUtil(context);
        dbUtil = new DbUtil(MyApplication.getContext());
        final String url = "https://api.example/kompak/api/wpo-connect-apps-dev/public/v2/registerNewUserReq";
        Log.d("url", url);

        // The token is written into the caller's own JSONObject, so user_data keeps the "from" key
        // after the call. If put throws, the request is sent without it.
        registrationID = dbUtil.token();
        try {
            user_data.put("from", registrationID);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.d("USERDATA", String.valueOf(user_data));
        Log.d("INCOMING", "HARUSNYA INI DIPRINT SEBELUM RESPONSE");

        // Both waits block, so they run on this thread instead of the UI thread.
        Thread threadA = new Thread() {
            public void run() {
                ThreadB threadB = new ThreadB(MyApplication.getContext());
                threadB.setUserdata(user_data);
                threadB.setUrl(url);
                JSONObject jsonObject = null;
                try {
                    // The outer 20 seconds start at execute and cover the task's own wait of up to
                    // 20 seconds. A slow reply can therefore leave jsonObject null here even if
                    // the request later succeeds.
                    jsonObject = threadB.execute().get(20, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                } catch (TimeoutException e) {
                    e.printStackTrace();
                }

                final JSONObject receivedJSONObject = jsonObject;

                    // The activity must be non-null here, and the reply is only logged.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // the response is null when the request failed or timed out
                            Log.d("INCOMING", String.valueOf(receivedJSONObject));
                        }
                    });
            }
        };

        threadA.start();
    }

    /**
     * Runs one blocking POST. setUserdata and setUrl must be called before execute.
     */
    private class ThreadB extends AsyncTask<Void, Void, JSONObject> {

        String url;
        JSONObject userdata;
        private Context mContext;

        public void setUserdata(JSONObject userdata){
            this.userdata = userdata;
        }

        public void setUrl(String url){
            this.url = url;
        }

        public ThreadB(Context ctx) {
            mContext = ctx;
        }

        @Override
        protected JSONObject doInBackground(Void ... id) {

            RequestFuture<JSONObject> futureRequest = RequestFuture.newFuture();
            RequestQueue mQueue;
            mQueue = CustomVolleyRequestQueue.getInstance(this.mContext.getApplicationContext())
                    .getRequestQueue();
            // The future is both the success and the error listener, so a Volley error ends get
            // with an ExecutionException instead of a reply.
            JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, url, userdata, futureRequest, futureRequest);
            // The tag lets this class's requests be found or cancelled on the queue by
            // REQUEST_TAG.
            jsonRequest.setTag(Registration.REQUEST_TAG);
            mQueue.add(jsonRequest);

            try {
                return futureRequest.get(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (TimeoutException e) {
                e.printStackTrace();
            }

            // Null means the request failed, timed out or was interrupted.
            return null;
        }
    }
}
