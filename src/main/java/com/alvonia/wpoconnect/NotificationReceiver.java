package com.alvonia.wpoconnect;

import android.content.Context;

import org.json.JSONObject;

public class NotificationReceiver {

    public NotificationReceiver(Context context) {
    }

    public void processData(JSONObject data) {
    }
}
