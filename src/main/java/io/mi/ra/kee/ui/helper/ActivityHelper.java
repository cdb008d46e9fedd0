package io.mi.ra.kee.ui.helper;

import android.app.Activity;
import android.content.pm.ActivityInfo;

/**
 * The calls that CuratorActivity, LeaderboardActivity, DonorBadge and UsersListActivity make at the
 * end of onCreate. Those screens are fully set up by then, so the set-up pairs have no work left;
 * the theme comes from the manifest. Only lockOrientation changes anything: it keeps the screen
 * in portrait.
 */
public class ActivityHelper {

    public static void setUp(Activity activity) {
    }

    public static void finishSetUp(Activity activity) {
    }

    public static void initialize(Activity activity) {
    }

    public static void configure(Activity activity) {
    }

    public static void setup(Activity activity) {
    }

    public static void prepare(Activity activity) {
    }

    public static void applyTheme(Activity activity) {
    }

    public static void lockOrientation(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
}
