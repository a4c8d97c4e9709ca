/*
 * Receives Firebase push messages, parses the string under the data payload's "message" key as
 * JSON, and passes the object to NotificationReceiver, built with the application Context from
 * MyApplication.
 */
package com.alvonia.wpoconnect;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {


        try{

            // A value that is not valid JSON, or a missing "message" key, ends in one of the catch
            // blocks below, which only print the stack trace.
            JSONObject jsonRootObject = new JSONObject(remoteMessage.getData().get("message"));

            if ( jsonRootObject!=null)
            {
                NotificationReceiver notification = new NotificationReceiver(MyApplication.getContext());
                notification.processData(jsonRootObject);
            }


        }catch(JSONException ex) {
            ex.printStackTrace();
        } catch ( NullPointerException ex) {
            ex.printStackTrace();
        }
    }



}
