/*
 * Holds the app's custom permission name for receiving GCM cloud-to-device messages.
 */
package com.zalvera.baliboo;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.zalvera.baliboo.permission.C2D_MESSAGE";
    }
}
