// Stand-in for ConnectionBuddy's ConnectivityChangeListener (com.zplesac:connectionbuddy), which
// is not available from the registry. Only what this app uses.
package com.zplesac.connectionbuddy.interfaces;

import com.zplesac.connectionbuddy.models.ConnectivityEvent;

/** Receives the current connectivity on registration and on every connectivity broadcast. */
public interface ConnectivityChangeListener {
    void onConnectionChange(ConnectivityEvent event);
}
