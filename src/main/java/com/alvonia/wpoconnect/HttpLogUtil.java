/*
 * Fires a one-shot JSON post of an action and a message to a fixed HTTPS endpoint each time an
 * instance is constructed. Work is done in an AsyncTask, which adds the request to one static
 * Volley queue. That queue is created by the first instance using its HurlStack, which is built on
 * a TLS socket factory. No response or error listener is attached, and the request has a 30 s
 * timeout with no retries.
 */
package com.alvonia.wpoconnect;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpLogUtil {

    /**
     * Each instance builds its own stack, but only the first instance's stack is used, because the
     * queue is built once.
     */
    final HurlStack stack = new HurlStack(null, createSslSocketFactory());
    /**
     * Static, so the first constructor call creates it and later calls reuse it.
     */
    static RequestQueue queue;
    private Context context;

    /**
     * Constructing the object is what sends the request; there is no separate send method.
     */
    public HttpLogUtil(Context ctx, final String action, final String message) {

        this.context = ctx;
        // One request queue serves every instance.
        if (queue == null) {
            queue = Volley.newRequestQueue(ctx, stack);
        }

        // Builds and queues the request off the main thread, and always returns null.
        new AsyncTask<Void, Void, Exception>() {
            protected Exception doInBackground(Void... unused) {
                try {
                    JSONObject json_data = new JSONObject();
                    try {
                        json_data.put("action", action);
                        json_data.put("message", message);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    String url_reg = "https://sms-gateway.example/rapidpro/sms/infobipdr.php";

                    // Null listeners mean the response and any error are ignored.
                    JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, url_reg,
                            json_data, null, null);

                    // 30000 ms timeout and 0 retries, so each log is attempted exactly once.
                    postRequest.setRetryPolicy(new DefaultRetryPolicy(
                            30000,
                            0,
                            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

                    // Not cached, so the shared queue never holds it back behind another post to
                    // this url.
                    postRequest.setShouldCache(false);
                    queue.add(postRequest);

                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.execute(null, null, null);
    }

    /**
     * Returns null if the TLS context cannot be created or initialised, after logging the cause.
     */
    private static SSLSocketFactory createSslSocketFactory() {
        SSLSocketFactory sslSocketFactory = null;
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // default trust managers, so server certificates are verified
            sslContext.init(null, null, new SecureRandom());
            sslSocketFactory = sslContext.getSocketFactory();
        } catch (NoSuchAlgorithmException e) {
            Log.e("NoSuchAlgorithm", String.valueOf(e));
        } catch (KeyManagementException e) {
            Log.e("KeyManagementException", String.valueOf(e));
        }

        return sslSocketFactory;
    }
}
