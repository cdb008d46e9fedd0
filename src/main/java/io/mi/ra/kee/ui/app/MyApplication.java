package io.mi.ra.kee.ui.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import androidx.multidex.MultiDexApplication;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.helper.PreferenceStore;
import io.mi.ra.kee.ui.helper.SessionPrefs;
import io.mi.ra.kee.ui.login.SignUpActivity;

import java.util.Map;

/**
 * Application subclass registered for the whole process. onCreate stores the static instance, so
 * getInstance() returns null until onCreate has run.
 */
public class MyApplication extends MultiDexApplication {

    public static final String TAG = "MyApplication";
    private static MyApplication instance;
    public static int launches;
    private RequestQueue requestQueue;

    private SessionPrefs helper;
    private PreferenceStore preferenceStore;
    private FirebaseAnalytics analytics;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    public static synchronized MyApplication getInstance() {
        return instance;
    }

    /**
     * A request without a tag gets TAG; one that already carries a tag keeps it, so a screen can
     * cancel its own requests by that tag.
     */
    public <T> void addToRequestQueue(Request<T> req) {
        if (req.getTag() == null) {
            req.setTag(TAG);
        }
        getRequestQueue().add(req);
    }

    /**
     * A null or empty tag falls back to TAG, so cancelPendingRequests(TAG) also cancels these
     * requests.
     */
    public <T> void addToRequestQueue(Request<T> req, String tag) {
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(req);
    }

    /**
     * Does nothing if no request was ever queued, because the queue is only created on first use.
     */
    public void cancelPendingRequests(Object tag) {
        if (requestQueue != null) {
            requestQueue.cancelAll(tag);
        }
    }

    /**
     * Forgets the cached answer to a GET of this URL, so the next such request asks the server.
     * Volley keys its cache by method and URL.
     */
    public void removeCachedGet(String url) {
        getRequestQueue().getCache().remove(Request.Method.GET + ":" + url);
    }

    /**
     * Created lazily with the application context, so the queue outlives any single activity.
     * When the system property "api.base" is set (for example http://127.0.0.1:8080), every
     * request's scheme, host and port are replaced by it; unset, URLs stay as written.
     */
    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            final String apiBase = System.getProperty("api.base");
            requestQueue = apiBase == null ? Volley.newRequestQueue(getApplicationContext())
                    : Volley.newRequestQueue(getApplicationContext(), new HurlStack(new HurlStack.UrlRewriter() {
                @Override
                public String rewriteUrl(String originalUrl) {
                    int host = originalUrl.indexOf("://") + 3;
                    int path = originalUrl.indexOf('/', host);
                    return apiBase.replaceAll("/+$", "") + (path < 0 ? "" : originalUrl.substring(path));
                }
            }));
        }
        return requestQueue;
    }

    public SessionPrefs getHelper() {
        if (helper == null) {
            helper = new SessionPrefs(this);
        }
        return helper;
    }

    public PreferenceStore getPreferenceStore() {
        if (preferenceStore == null) {
            preferenceStore = new PreferenceStore(this);
        }
        return preferenceStore;
    }

    public void logout() {
        getHelper().clearSession();
        getHelper().resetAuthApi();
        // After clearing, the first-run flags are set to "true" again so the next sign-in starts
        // from the first-run screens.
        getHelper().setFirstRunLanguage("true");
        getHelper().setFirstRunDesign("true");
        getHelper().setFirstRunCompose("true");

        Intent intent = new Intent(this, SignUpActivity.class);
        // NEW_TASK is required when starting an activity from a non-activity context. CLEAR_TASK
        // drops the existing back stack, so Back cannot return to signed-in screens.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        MobileAds.initialize(this, getString(R.string.admob_app_id));

        prefs = getSharedPreferences("SELNEZO", MODE_PRIVATE);
        prefsEditor = prefs.edit();

        analytics = FirebaseAnalytics.getInstance(this);

        // Only the first singleton set wins. If one already exists, this builder's instance is
        // discarded.
        Picasso picasso = new Picasso.Builder(this).build();
        try {
            Picasso.setSingletonInstance(picasso);
        } catch (IllegalStateException ignored) {
            // a singleton instance was already set
        }

        AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {

            @Override
            public void onInstallConversionDataLoaded(Map<String, String> conversionData) {
                for (String attrName : conversionData.keySet()) {
                    Log.d("AppsFlyer_4.10.0", "conversion_attribute: " + attrName + " = " + conversionData.get(attrName));
                    Bundle params = new Bundle();

                    // Only "af_message" is used as a Firebase event name and saved to the
                    // "SELNEZO" prefs. Other attributes are only logged. commit() writes
                    // synchronously.
                    if(attrName.equals("af_message")) {
                        analytics.logEvent(conversionData.get(attrName), params);
                        prefsEditor.putString("af_message", conversionData.get(attrName));
                        prefsEditor.commit();
                    }
                }
            }

            @Override
            public void onInstallConversionFailure(String errorMessage) {
                Log.d("AppsFlyer_4.10.0", "error onAttributionFailure : " + errorMessage);
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> conversionData) {
                for (String attrName : conversionData.keySet()) {
                    Log.d("AppsFlyer_4.10.0", "onAppOpen_attribute: " + attrName + " = " + conversionData.get(attrName));
                }
            }

            @Override
            public void onAttributionFailure(String errorMessage) {
                Log.d("AppsFlyer_4.10.0", "error onAttributionFailure : " + errorMessage);
            }
        };


        // The listener is registered at init, before startTracking begins the session.
        AppsFlyerLib.getInstance().init("YOUR_APPSFLYER_DEV_KEY", conversionListener, getApplicationContext());
        AppsFlyerLib.getInstance().startTracking(this);
    }
}
