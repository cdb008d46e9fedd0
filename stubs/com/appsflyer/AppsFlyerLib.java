// A small stand-in for AppsFlyer 4.x's AppsFlyerLib, written for this project. There is no
// network, so no conversion data can be fetched: tracking only records that it started, and
// the conversion listener is told, once, that the data could not be loaded.
package com.appsflyer;

import android.app.Application;
import android.content.Context;
import android.util.Log;

public class AppsFlyerLib {

    private static final String TAG = "AppsFlyerLib";
    private static AppsFlyerLib instance;

    private String devKey;
    private AppsFlyerConversionListener conversionListener;
    private String customerUserId;
    private boolean tracking;

    private AppsFlyerLib() {
    }

    public static synchronized AppsFlyerLib getInstance() {
        if (instance == null) {
            instance = new AppsFlyerLib();
        }
        return instance;
    }

    public AppsFlyerLib init(String key, AppsFlyerConversionListener listener, Context context) {
        devKey = key;
        conversionListener = listener;
        return this;
    }

    public void startTracking(Application application) {
        startTracking(application, devKey);
    }

    public void startTracking(Application application, String key) {
        if (key != null) {
            devKey = key;
        }
        if (tracking) {
            return;
        }
        tracking = true;
        Log.d(TAG, "tracking started (offline stand-in)");
        if (conversionListener != null) {
            conversionListener.onInstallConversionFailure("no conversion data: offline stand-in");
        }
    }

    public void setCustomerUserId(String id) {
        customerUserId = id;
        Log.d(TAG, "customer user id " + id);
    }
}
