/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package com.alvonia.wpoconnect;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.alvonia.wpoconnect.permission.C2D_MESSAGE";
    }
}
