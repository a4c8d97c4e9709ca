package com.alvonia.wpoconnect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.Volley;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used to check for internet connectivity
 * and check for not sent messages on the messages table
 */
public class ConnectivityService extends BroadcastReceiver {

    /**
     * Runs on each connectivity broadcast. When online, it resends questions and child messages
     * that were stored locally but not yet sent.
     */
    static RequestQueue queue;

    Context mContext;
    JSONObject row_data;
    int qID;
    DbUtil dbUtil;

    final HurlStack stack = new HurlStack(null, createSslSocketFactory());
    RequestFuture<JSONObject> future = RequestFuture.newFuture();


    @Override
    public void onReceive(Context context, Intent intent) {

        mContext = context;
        String status = NetworkUtil.getConnectivityStatusString(context);

        dbUtil = new DbUtil(mContext);

        Log.e("Receiver ", status);

        // One request queue serves every broadcast, built with the TLS stack of the first receiver.
        if (queue == null) {
            queue = Volley.newRequestQueue(mContext, stack);
        }

        // Compared against the exact text from NetworkUtil.getConnectivityStatusString. Changing
        // that text there changes which branch runs here.
        if (status.equals("Not connected to Internet")) {
            Log.e("Receiver ", "not connction");


        } else {
            Log.e("Receiver ", "connected to internet");

            //resend the unsent questions if there are any
            resendMessage();

            //resend the unsent child messages if there are any
            resendChildMessage();

        }

    }

    // resend not sent question  without thread
    private void resendMessage() {
        //check if there is any unsent messages
        JSONArray message_data = dbUtil.getUnSentMessage();

        String registrationID = dbUtil.token();
        if (message_data.length() > 0) {

            try {
                row_data = message_data.getJSONObject(0);
                // The device token is added to the posted body as "from".
                row_data.put("from", registrationID);
                qID = row_data.getInt("id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The success callback updates this local row with the returned question_id. It is
            // copied because both resend chains set the qID field.
            final int rowID = qID;

            String url = Config.url + "/v2/question";
            JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, url, row_data,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                            try {
                                String msgID = response.getString("question_id");

                                dbUtil.updateMsgID(rowID, msgID);

                                resendMessage();

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }


                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {

                        }
                    }
            ) {

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("user", "user");

                    return params;
                }

            };

            postRequest.setTag("DETAIL_REQUEST");
            // Not cached, so the shared queue never holds it back behind another post to this url.
            postRequest.setShouldCache(false);

            // 30 second timeout with 0 retries, so a slow response is not posted a second time.
            postRequest.setRetryPolicy(new DefaultRetryPolicy(
                    30000,
                    0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            ));

            queue.add(postRequest);

        }
    }

    // resend not sent childs without thread
    private void resendChildMessage() {
        //check if there is any unsent messages
        JSONArray message_data = dbUtil.getUnsentChild();

        String registrationID = dbUtil.token();
        if (message_data.length() > 0) {

            try {
                row_data = message_data.getJSONObject(0);
                row_data.put("from", registrationID);
                qID = row_data.getInt("id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            final int rowID = qID;

            String url = Config.url + "/v2/question";
            JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, url, row_data,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                            try {
                                String msgID = response.getString("question_id");

                                dbUtil.updateMsgID(rowID, msgID);

                                resendChildMessage();

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }


                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {

                        }
                    }
            ) {

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("user", "user");

                    return params;
                }

            };

            postRequest.setTag("DETAIL_REQUEST");
            // Not cached, so the shared queue never holds it back behind another post to this url.
            postRequest.setShouldCache(false);

            postRequest.setRetryPolicy(new DefaultRetryPolicy(
                    30000,
                    0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            ));

            queue.add(postRequest);

        }
    }


    /**
     * Returns a TLS SSLSocketFactory that uses the platform's default
     * certificate verification
     *
     * @return SSLSocketFactory
     */
    private static SSLSocketFactory createSslSocketFactory() {
        SSLSocketFactory ssf = null;

        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // null trust managers select the system default ones
            sslContext.init(null, null, new SecureRandom());
            ssf = sslContext.getSocketFactory();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
        }

        return ssf;
    }


}
