/*
 * Holds one process-wide instance with the application context, plus a static user id kept apart
 * from that instance.
 */
package com.sigmob.sdk.common;

import android.content.Context;

/**
 * The app's context, and the user id that every ad request carries.
 */
public class ClientInfo {
    private static ClientInfo instance;
    private static String userId;
    private final Context context;

    private ClientInfo(Context context) {
        this.context = context;
    }

    public static void init(Context context) {
        // Stores the application context rather than the one passed in, so a passed activity is
        // not held. getInstance returns null until this runs.
        instance = new ClientInfo(context.getApplicationContext());
    }

    public static ClientInfo getInstance() {
        return instance;
    }

    public Context getContext() {
        return context;
    }

    public static void setUserId(String id) {
        userId = id;
    }

    public static String getUserId() {
        return userId;
    }
}
