/*
 * Converts dp to pixels and reads the screen width in pixels.
 */
package io.mi.ra.kee;

import android.content.Context;
import android.content.res.Resources;

/**
 * Screen size and unit conversions.
 */
public class DisplayUtils {

    public static int dpToPx(int dp) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds to the nearest pixel, e.g. 3 dp at density 1.5 gives
        // 4.5 + 0.5 = 5.0, so 5.
        int px = (int) (dp * density + 0.5f);
        return px;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
