/*
 * Prepares shared state before any activity starts. It creates the single game WebView from the
 * application context and stores it in MicroEndUtils.gameWebView for MainActivity to configure and
 * show. It then starts tracking and sets up the WebView cache interceptor singleton.
 */
package com.bravalio.platform.android.microend;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.bravalio.platform.android.CacheWebView.WebViewCacheInterceptor;
import com.bravalio.platform.android.CacheWebView.WebViewCacheInterceptorInst;
import com.bravalio.platform.android.XinydTracking;

public class MyApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        MicroEndUtils.gameWebView = new WebView(getApplicationContext());
        MicroEndUtils.gameWebView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // init tracking
        XinydTracking.initTracking(getApplicationContext());

        //Interceptor init
        WebViewCacheInterceptor.Builder builder = new WebViewCacheInterceptor.Builder(this);
        WebViewCacheInterceptorInst.getInstance().init(builder);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // attachBaseContext runs before onCreate, so classes in secondary dex files can be loaded
        // by the time onCreate runs.
        MultiDex.install(this);
    }
}
