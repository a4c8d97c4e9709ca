// Stand-in for ConnectionBuddy's ConnectivityEvent (com.zplesac:connectionbuddy), which is not
// available from the registry. Only what this app uses.
package com.zplesac.connectionbuddy.models;

/** One connectivity report: its state and strength (UNDEFINED when disconnected). */
public class ConnectivityEvent {
    private final ConnectivityState state;
    private final ConnectivityStrength strength;

    public ConnectivityEvent(ConnectivityState state, ConnectivityStrength strength) {
        this.state = state;
        this.strength = strength;
    }

    public ConnectivityState getState() {
        return state;
    }

    public ConnectivityStrength getStrength() {
        return strength;
    }

    @Override
    public String toString() {
        return "ConnectivityEvent{state=" + state + ", strength=" + strength + "}";
    }
}
