package com.bravalio.platform.android.utility;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.bravalio.platform.android.Constant;

public class XinydPictureUtils {
    /**
     * The drawable resource of that name; null when there is none.
     */
    public static Drawable getDrawableFromResource(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "drawable", Constant.resPackageName);
        return id == 0 ? null : context.getResources().getDrawable(id);
    }

    /**
     * The image file dir + fileName; null when it is missing or no image.
     */
    public static Drawable getDrawable(String dir, String fileName) {
        return Drawable.createFromPath(dir + fileName);
    }
}
