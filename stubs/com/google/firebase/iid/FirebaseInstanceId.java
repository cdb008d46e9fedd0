// A small stand-in for Firebase's FirebaseInstanceId, written for this project: the token is a
// random one made on the device the first time it is asked for, then kept in the app's shared
// preferences (in memory until a FirebaseInstanceIdService has given the app's context).
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final String PREFS = "firebase_instance_id";
    private static final String KEY_TOKEN = "token";
    private static FirebaseInstanceId instance;

    private Context context;
    private String token;

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    synchronized void attach(Context context) {
        if (this.context == null && context != null) {
            this.context = context.getApplicationContext();
        }
    }

    public synchronized String getToken() {
        SharedPreferences prefs = context != null ? context.getSharedPreferences(PREFS, Context.MODE_PRIVATE) : null;
        if (token == null && prefs != null) {
            token = prefs.getString(KEY_TOKEN, null);
        }
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
        }
        if (prefs != null && !token.equals(prefs.getString(KEY_TOKEN, null))) {
            prefs.edit().putString(KEY_TOKEN, token).apply();
        }
        return token;
    }
}
