/*
 * Lazily builds one Volley request queue on the first getInstance call and hands that same queue
 * to every later caller.
 */
package com.alvonia.wpoconnect;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * One Volley request queue for the whole application.
 */
public class CustomVolleyRequestQueue {

    private static CustomVolleyRequestQueue mInstance;
    private final RequestQueue mRequestQueue;

    private CustomVolleyRequestQueue(Context context) {
        // The application context is taken, so the queue does not keep whatever activity was
        // passed in.
        mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    /**
     * synchronized stops two first callers on different threads from each building a queue; the
     * context of any later call is ignored.
     */
    public static synchronized CustomVolleyRequestQueue getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new CustomVolleyRequestQueue(context);
        }
        return mInstance;
    }

    public RequestQueue getRequestQueue() {
        return mRequestQueue;
    }
}
