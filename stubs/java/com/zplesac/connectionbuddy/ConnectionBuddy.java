// Stand-in for ConnectionBuddy (com.zplesac:connectionbuddy), which is not available from the
// registry. Only what this app uses.
package com.zplesac.connectionbuddy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.zplesac.connectionbuddy.interfaces.ConnectivityChangeListener;
import com.zplesac.connectionbuddy.models.ConnectivityEvent;
import com.zplesac.connectionbuddy.models.ConnectivityState;
import com.zplesac.connectionbuddy.models.ConnectivityStrength;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports connectivity to listeners. Registering delivers the current state to the listener at
 * once, then again on every CONNECTIVITY_ACTION broadcast until the context unregisters. One
 * listener per context: registering the same context again replaces the previous listener and its
 * receiver. The state is read from ConnectivityManager.getActiveNetworkInfo(): connected when it
 * is non-null and isConnected(), reported as CONNECTED/GOOD, otherwise DISCONNECTED/UNDEFINED.
 */
public class ConnectionBuddy {
    private static volatile ConnectionBuddy instance;

    private ConnectionBuddyConfiguration configuration;
    private final Map<Context, BroadcastReceiver> receivers = new HashMap<>();

    protected ConnectionBuddy() {
    }

    public static ConnectionBuddy getInstance() {
        if (instance == null) {
            synchronized (ConnectionBuddy.class) {
                if (instance == null) {
                    instance = new ConnectionBuddy();
                }
            }
        }
        return instance;
    }

    public synchronized void init(ConnectionBuddyConfiguration configuration) {
        this.configuration = configuration;
    }

    public synchronized void registerForConnectivityEvents(Context context,
                                                           final ConnectivityChangeListener listener) {
        removeReceiver(context);

        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                listener.onConnectionChange(currentEvent(receiverContext));
            }
        };
        receivers.put(context, receiver);
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        if (Build.VERSION.SDK_INT >= 33) {
            // System broadcasts still reach a non-exported receiver.
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }

        listener.onConnectionChange(currentEvent(context));
    }

    /** @throws IllegalArgumentException when nothing is registered for this context */
    public synchronized void unregisterFromConnectivityEvents(Context context) {
        if (!removeReceiver(context)) {
            throw new IllegalArgumentException("No connectivity listener registered for " + context);
        }
    }

    private boolean removeReceiver(Context context) {
        BroadcastReceiver old = receivers.remove(context);
        if (old == null) {
            return false;
        }
        try {
            context.unregisterReceiver(old);
        } catch (IllegalArgumentException ignored) {
            // Already unregistered by the system.
        }
        return true;
    }

    private ConnectivityEvent currentEvent(Context fallback) {
        Context context = null;
        synchronized (this) {
            if (configuration != null) {
                context = configuration.getContext();
            }
        }
        if (context == null) {
            context = fallback.getApplicationContext() != null ? fallback.getApplicationContext() : fallback;
        }
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            return new ConnectivityEvent(ConnectivityState.CONNECTED, ConnectivityStrength.GOOD);
        }
        return new ConnectivityEvent(ConnectivityState.DISCONNECTED, ConnectivityStrength.UNDEFINED);
    }
}
