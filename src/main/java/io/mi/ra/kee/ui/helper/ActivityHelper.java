package io.mi.ra.kee.ui.helper;

import android.app.Activity;
import android.content.pm.ActivityInfo;

/**
 * The pair of calls that CuratorActivity, LeaderboardActivity, DonorBadge and UsersListActivity make
 * at the end of onCreate, under four names: apply the theme (it comes from the manifest, so nothing
 * is left to do), then lock the orientation (the screen keeps portrait).
 */
public class ActivityHelper {

    public static void setUp(Activity activity) {
        applyTheme(activity);
    }

    public static void finishSetUp(Activity activity) {
        lockOrientation(activity);
    }

    public static void initialize(Activity activity) {
        applyTheme(activity);
    }

    public static void configure(Activity activity) {
        lockOrientation(activity);
    }

    public static void setup(Activity activity) {
        applyTheme(activity);
    }

    public static void prepare(Activity activity) {
        lockOrientation(activity);
    }

    public static void applyTheme(Activity activity) {
    }

    public static void lockOrientation(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
}
