/*
 * Sends debug messages to the Android log under one fixed tag.
 */
package com.bravalio.platform.android.CacheWebView;

import android.util.Log;

public class CacheWebViewLog {
    private static  final  String  TAG ="CacheWebView";
    public static  void d(String  log){
        Log.d(TAG,log);
    }
    /**
     * Logs only when show is true.
     */
    public static void d(String  log,boolean  show){
        if(show){
            d(log);
        }
    }
}
