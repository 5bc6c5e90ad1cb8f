/*
 * Sends named events to AppsFlyer with a value map built from JSON object text. initTracking must
 * run first, because tracking passes the stored application context, which is null before it.
 */
package com.bravalio.platform.android;

import android.content.Context;
import android.text.TextUtils;

import com.bravalio.platform.android.utility.XinydUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

import standin.AppsFlyer;

/**
 * Event tracking through AppsFlyer.
 */
public class XinydTracking {
    private static Context appContext;

    public static void initTracking(Context context) {
        // Only the application context is kept, so the static field holds no activity.
        appContext = context.getApplicationContext();
        AppsFlyer.init(appContext);
    }

    /**
     * paramsJsonText, a JSON object text or empty, gives the event's values.
     */
    public static void tracking(String eventName, String paramsJsonText) {
        Map<String, Object> values = new HashMap<String, Object>();
        try {
            if (!TextUtils.isEmpty(paramsJsonText)) {
                JSONObject params = new JSONObject(paramsJsonText);
                Iterator<String> keys = params.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Only top-level keys are copied, with their parsed types:
                    // {"uid":"7","auto":true} gives uid "7" and auto true, and nested objects stay
                    // JSONObject values.
                    values.put(key, params.get(key));
                }
            }
        } catch (Exception e) {
            XinydUtils.logE("tracking params are no JSON object: " + paramsJsonText);
        }
        // A parse failure is only logged; the event is still sent, with the values copied so far.
        AppsFlyer.logEvent(appContext, eventName, values);
    }
}
