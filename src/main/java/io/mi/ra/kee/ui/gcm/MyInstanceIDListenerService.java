/*
 * Stores the device's Firebase messaging token each time it is refreshed, in the "ah_firebase"
 * preferences under "regId". It then sets the helper's update-FCM-token flag to "1".
 */
package io.mi.ra.kee.ui.gcm;

import android.content.SharedPreferences;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import io.mi.ra.kee.ui.app.MyApplication;

public class MyInstanceIDListenerService extends FirebaseInstanceIdService {

    private static final String TAG = MyInstanceIDListenerService.class.getSimpleName();

    private void saveRegistrationId(String id) {
        // persist the registration id to the firebase shared preference file
        SharedPreferences sharedPreferences = getApplicationContext()
                .getSharedPreferences("ah_firebase", 0);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("regId", id);
        // commit writes synchronously, so the token is on disk before the flag is set in
        // onTokenRefresh.
        editor.commit();
    }

    /**
     * Called when the InstanceID token is updated.
     */
    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();
        // The token is read from FirebaseInstanceId when the refresh happens.
        saveRegistrationId(FirebaseInstanceId.getInstance().getToken());
        MyApplication.getInstance().getHelper().setUpdateFcmToken("1");
    }
}
