// A small stand-in for Firebase Analytics, written for this project: events and user
// properties are written to the device log and kept in memory; nothing is sent anywhere.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public final class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;

    private final Map<String, String> userProperties = new HashMap<>();

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        Log.d(TAG, "event " + name + " " + params);
    }

    public void setUserProperty(String name, String value) {
        userProperties.put(name, value);
        Log.d(TAG, "user property " + name + " = " + value);
    }

    /** Names of the events the app logs. */
    public static class Event {
        public static final String SHARE = "share";
    }

    /** Names of the event parameters the app sets. */
    public static class Param {
        public static final String CONTENT_TYPE = "content_type";
        public static final String MEDIUM = "medium";
        public static final String METHOD = "method";
        public static final String SUCCESS = "success";
    }
}
