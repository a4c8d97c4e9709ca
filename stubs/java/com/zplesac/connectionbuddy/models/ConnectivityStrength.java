// Stand-in for ConnectionBuddy's ConnectivityStrength (com.zplesac:connectionbuddy), which is not
// available from the registry. Only what this app uses.
package com.zplesac.connectionbuddy.models;

/**
 * Strength reported with an event. A disconnected device gets UNDEFINED; this stand-in does not
 * measure signal quality, so every connected network is reported as GOOD.
 */
public enum ConnectivityStrength {
    UNDEFINED,
    GOOD
}
