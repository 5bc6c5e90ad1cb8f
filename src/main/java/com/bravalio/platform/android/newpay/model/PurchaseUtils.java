package com.bravalio.platform.android.newpay.model;

import android.app.Activity;
import android.util.DisplayMetrics;

import com.bravalio.platform.android.utility.XinydUtils;

/**
 * The pay window is designed on a 1080 x 1920 screen; these scale a design size to this one.
 */
public class PurchaseUtils {
    private static final int DESIGN_WIDTH = 1080;
    private static final int DESIGN_HEIGHT = 1920;

    public static int getPXWidth(Activity activity, int designPx) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        return designPx * metrics.widthPixels / DESIGN_WIDTH;
    }

    public static int getPXHeight(Activity activity, int designPx) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        return designPx * metrics.heightPixels / DESIGN_HEIGHT;
    }

    public static String getWords(String key) {
        return XinydUtils.getWords(key);
    }
}
