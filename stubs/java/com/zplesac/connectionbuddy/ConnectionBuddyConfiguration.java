// Stand-in for ConnectionBuddy's ConnectionBuddyConfiguration (com.zplesac:connectionbuddy), which
// is not available from the registry. Only what this app uses.
package com.zplesac.connectionbuddy;

import android.content.Context;

/** Holds the application Context whose ConnectivityManager is queried. */
public class ConnectionBuddyConfiguration {
    private final Context context;

    private ConnectionBuddyConfiguration(Builder builder) {
        this.context = builder.context;
    }

    public Context getContext() {
        return context;
    }

    public static class Builder {
        private final Context context;

        public Builder(Context context) {
            Context app = context.getApplicationContext();
            this.context = app != null ? app : context;
        }

        public ConnectionBuddyConfiguration build() {
            return new ConnectionBuddyConfiguration(this);
        }
    }
}
