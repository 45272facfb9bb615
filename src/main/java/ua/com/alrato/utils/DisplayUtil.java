/*
 * Converts Android screen sizes from pixels to density-independent pixels by dividing by the
 * display density.
 */
package ua.com.alrato.utils;

import android.content.Context;
import android.util.DisplayMetrics;

public class DisplayUtil {

    public static float getScreenWidthDp(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // For example, 1080 px wide at density 3.0 gives 360 dp.
        return metrics.widthPixels / metrics.density;
    }

    public static float pxToDp(Context context, float px) {
        return px / context.getResources().getDisplayMetrics().density;
    }
}
