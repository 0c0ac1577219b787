/*
 * Small helpers for sizing views to the display and for turning a bitmap into text.
 */
package com.dorlavia.unity.plugin.common;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

public class Util {
    /**
     * The display's real size in pixels, system bars included.
     */
    public static Point screenSize(Activity activity) {
        Point point = new Point();
        activity.getWindowManager().getDefaultDisplay().getRealSize(point);
        return point;
    }

    public static boolean isTablet(Context context) {
        // Masks the size bits out of screenLayout, so LARGE and XLARGE count as tablets and NORMAL
        // or SMALL do not.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static float pxFromDp(Context context, float dp) {
        // Scales by the density factor: 16 dp at density 2 gives 32 px.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static String encodeTobase64(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        // PNG is lossless and ignores the quality of 100; DEFAULT breaks the Base64 output into
        // lines.
        return Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
    }
}
