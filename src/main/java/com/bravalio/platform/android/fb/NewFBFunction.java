package com.bravalio.platform.android.fb;

import android.app.Activity;

import com.bravalio.platform.android.Xinyd;

import standin.Facebook;

/**
 * Facebook sign-in, sign-out and share for the SDK.
 */
public class NewFBFunction {
    private static NewFBFunction instance;
    private Activity mActivity;

    private NewFBFunction(Activity activity) {
        mActivity = activity;
    }

    public static NewFBFunction getInstance(Activity activity) {
        if (instance == null) {
            instance = new NewFBFunction(activity);
        }
        instance.mActivity = activity;
        return instance;
    }

    /**
     * Signs in and answers {account id, access token}.
     */
    public String[] login() {
        return Facebook.logIn(mActivity);
    }

    public void logout() {
        Facebook.logOut();
    }

    /**
     * Shares the link with its hashtag and quote, in the Facebook app or its web dialog.
     */
    public void share(boolean isToApp, String link, String hashTag, String quote, Xinyd.OnFbShareWithHashTagListener listener) {
        if (Facebook.share(isToApp ? "app" : "web", link, hashTag, quote)) {
            listener.onSuccess();
        } else {
            listener.onFailed();
        }
    }
}
