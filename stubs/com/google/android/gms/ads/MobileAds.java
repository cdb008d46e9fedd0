// A small stand-in for Google AdMob's MobileAds, written for this project: nothing is
// initialised and no ad server is ever contacted.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {

    private MobileAds() {
    }

    /** Accepts the app id and does nothing else. */
    public static void initialize(Context context, String applicationId) {
    }

    /** Reports completion on the main thread, as the ads SDK does; there is nothing to set up. */
    public static void initialize(Context context, final OnInitializationCompleteListener listener) {
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onInitializationComplete(new InitializationStatus() {
                });
            }
        });
    }
}
