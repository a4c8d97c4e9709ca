/*
 * Sets up the app process: crash reporting through ACRA, which sends reports to the formUri in the
 * annotation, and a default ConnectionBuddy configuration for connectivity events. The application
 * object is also kept in a static field, so classes without a Context of their own can reach it.
 */
package com.alvonia.wpoconnect;

import android.app.Application;
import android.content.Context;

import com.zplesac.connectionbuddy.ConnectionBuddy;
import com.zplesac.connectionbuddy.ConnectionBuddyConfiguration;
import com.zplesac.connectionbuddy.models.ConnectivityEvent;
import com.zplesac.connectionbuddy.models.ConnectivityState;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(formUri = "https://reports.example/acra")

public class MyApplication extends Application {



    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        ACRA.init(this);
        mContext = this;
    }

    @Override
    public void onCreate() {


        super.onCreate();
        ConnectionBuddyConfiguration networkInspectorConfiguration = new ConnectionBuddyConfiguration.Builder(this).build();
        ConnectionBuddy.getInstance().init(networkInspectorConfiguration);





    }

    public void onConnectionChange(ConnectivityEvent event) {
        if(event.getState() == ConnectivityState.CONNECTED){
        }
    }

    private static Context mContext;
    /**
     * Returns null if called before attachBaseContext has run.
     */
    public static Context getContext() {
        return mContext;
    }





}
