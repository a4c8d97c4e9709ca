// Stand-in for ConnectionBuddy's ConnectivityState (com.zplesac:connectionbuddy), which is not
// available from the registry. Only what this app uses.
package com.zplesac.connectionbuddy.models;

/** Whether the device has a connected active network. */
public enum ConnectivityState {
    CONNECTED,
    DISCONNECTED
}
