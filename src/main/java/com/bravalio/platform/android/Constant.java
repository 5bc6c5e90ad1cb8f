package com.bravalio.platform.android;

import android.app.Activity;

import com.bravalio.platform.android.model.XinydUser;

/**
 * The SDK's shared settings. Xinyd.init fills the game's own values, the platform_url setting gives
 * platformURL, and the platform's answers give the rest (game package info, login).
 */
public class Constant {
    public static Activity activity;
    public static String packageName;
    public static String resPackageName;
    public static int gameID;
    public static String language;
    public static String platformURL;

    /**
     * The game page's address, from the platform's game package info.
     */
    public static String MircorEndUrl;

    /**
     * The user of the last successful login; null before it.
     */
    public static XinydUser CURRENT_USER;

    /**
     * Non-empty when store purchases are sandboxed (game package info).
     */
    public static String purchaseExtra = "";
    public static String OneStoreAppId = "";
    public static String OneStoreBase64PublicKey = "";
}
