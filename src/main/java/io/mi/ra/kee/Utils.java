package io.mi.ra.kee;

import android.content.Context;

/**
 * Small helpers for list animations.
 */
public class Utils {

    /**
     * How far below its place a new row starts when it slides in: one screen height, in px.
     */
    public static int getSlideDistance(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
