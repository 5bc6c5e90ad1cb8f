/*
 * Bridges the game's JavaScript, running in a WebView, to native SDK calls. Each bridge method
 * that takes a string parses it as JSON, reads fields with optString defaults, and calls Xinyd,
 * XinydUtils or an Android service. Results go back through nativeCallJS, which wraps a method
 * name and a params object into a javascript:onAppCallback('...') URL and loads it in gameWebView.
 * The static views, gameWebView and noticeCount are shared state that other code must set up
 * before these methods can reach the screen or JS. Local notifications are scheduled with
 * AlarmManager, and their ids are kept in the "local_notice" SharedPreferences. The user's
 * language is kept in a small text file.
 */
package com.bravalio.platform.android.microend;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravalio.platform.android.CacheWebView.WebViewCacheInterceptorInst;
import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.Xinyd;
import com.bravalio.platform.android.XinydResponse;
import com.bravalio.platform.android.XinydTracking;
import com.bravalio.platform.android.exception.XinydCallMethodBeforeInitException;
import com.bravalio.platform.android.exception.XinydLoginException;
import com.bravalio.platform.android.fb.NewFBFunction;
import com.bravalio.platform.android.model.XinydUser;
import com.bravalio.platform.android.newpay.request.PurchaseRequest;
import com.bravalio.platform.android.utility.XinydFileUtils;
import com.bravalio.platform.android.utility.XinydUtils;

import java.io.File;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MicroEndUtils {

    /**
     * Every nativeCallJS message goes to this view; while it is null, results are built but
     * nothing reaches JS.
     */
    public static WebView gameWebView = null;
    /**
     * Start video view: hideLoading hides it, VideoRunnable shows and plays it, and
     * VideoCompletionRunnable hides it again.
     */
    public static CustomVideoView startVideo;
    /**
     * Splash image that hideLoading hides once a login succeeds; it is null-checked there.
     */
    public static ImageView startImageView;
    /**
     * Loading text that hideLoading hides, setting count to 100 at the same moment.
     */
    public static TextView loading;

    /**
     * hideLoading sets this to 100 whenever the loading view exists.
     */
    public static int count = 0;

    /**
     * Every bridge reply goes through here, keyed by method so JS can route it. For example,
     * "onPause" with {} becomes javascript:onAppCallback('{"method":"onPause","params":{}}'). Any
     * exception is printed, never thrown, so callers get no error back.
     */
    public static void nativeCallJS(String method, JSONObject params) {
        try {
            JSONObject result = new JSONObject();
            result.put("method", method);
            result.put("params", params);

            XinydUtils.logE("call js: " + method);

            String callback = result.toString();
            // escape backslashes first so the JS string literal holds the exact JSON text
            callback = callback.replace("\\", "\\\\");
            // The JSON sits inside a single-quoted JS literal, so each ' becomes \'. For example,
            // errorMsg "can't" turns into can\'t. This step must run after the backslash step, or
            // the backslash it adds would be doubled.
            if (callback.contains("'")) {
                callback = callback.replace("'", "\\'");
            }

            // This is a javascript: URL, so loadUrl runs the script in the current page instead of
            // navigating away.
            final String jsMethod = "javascript:onAppCallback('"+callback+"')";

            if (gameWebView != null) {
                // Below KitKat the URL is loaded on the calling thread. From KitKat on, WebView
                // calls must run on the UI thread, so the load is posted there.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    gameWebView.loadUrl(jsMethod);
                } else {
                    // runOnUiThread runs the load at once when already on the UI thread and queues
                    // it otherwise. The runnable reads gameWebView when it runs, not the value
                    // checked here.
                    Constant.activity.runOnUiThread(new JsCallbackRunnable(jsMethod));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The views can only change on the UI thread, so the work is posted there. Each view is
     * null-checked, so a call made before the splash views exist only hides the ones that are set.
     */
    public static void hideLoading() {
        Constant.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (startImageView != null) {
                    startImageView.setVisibility(View.GONE);
                }
                if (loading != null) {
                    count = 100;
                    loading.setVisibility(View.GONE);
                }

                if (startVideo != null) {
                    startVideo.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Starts the SDK auto-login and always answers JS under "autoLogin" with {errorCode, errorMsg,
     * currentUser}. On any failure currentUser is an empty object. If the SDK is not initialised,
     * the exception is printed and JS gets no reply at all.
     */
    public static void autoLogin() {
        try {
            Xinyd.mafiaLogin(new Xinyd.XydLoginListener() {
                @Override
                public void onException(XinydLoginException xe) {
                    try {
                        JSONObject currentUser = new JSONObject();
                        JSONObject data = new JSONObject();
                        // The fixed code -233 is sent for both exceptions and unsuccessful
                        // responses in every login flow here. onFail instead passes the SDK's own
                        // code through.
                        data.put("errorCode", -233);
                        // A null exception message removes the errorMsg key, because org.json's
                        // put with a null value removes the mapping.
                        data.put("errorMsg", xe.getMessage());
                        data.put("currentUser", currentUser);
                        nativeCallJS("autoLogin", data);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFail(int code, String msg) {
                    try {
                        JSONObject currentUser = new JSONObject();
                        JSONObject data = new JSONObject();
                        data.put("errorCode", code);
                        data.put("errorMsg", msg);
                        data.put("currentUser", currentUser);
                        nativeCallJS("autoLogin", data);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onComplete(XinydResponse xinydResponse, XinydUser xinydUser) {
                    // Only a successful auto-login hides the splash views. The other login methods
                    // here never call hideLoading.
                    if (xinydResponse.isSuccess()) {
                        hideLoading();

                        try {
                            JSONObject currentUser = new JSONObject();
                            currentUser.put("uid", xinydUser.getUserId());
                            currentUser.put("username", xinydUser.getEmail());
                            // userType 0 is reported as "anonymous"; any other value is reported
                            // as "email".
                            currentUser.put("tpCode", xinydUser.getUserType() == 0 ? "anonymous" : "email");
                            currentUser.put("token", xinydUser.getSession().getToken());
                            // getSession() is dereferenced twice with no check, so a user without
                            // a session throws here. The catch then prints it, and JS gets no
                            // reply.
                            currentUser.put("sid", xinydUser.getSession().getSID());

                            JSONObject data = new JSONObject();
                            data.put("errorCode", 0);
                            data.put("errorMsg", "");
                            data.put("currentUser", currentUser);
                            nativeCallJS("autoLogin", data);

                            // These two calls run after JS has been told of the login and share
                            // its try block. If any put above throws, neither of them runs.
                            Xinyd.afterAutoLogin(true);
                            PurchaseRequest.initPayParams("google");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // The response came back but was not successful: the SDK message is sent
                        // with -233 and an empty user.
                        try {
                            JSONObject currentUser = new JSONObject();
                            JSONObject data = new JSONObject();
                            data.put("errorCode", -233);
                            data.put("errorMsg", xinydResponse.getMsg());
                            data.put("currentUser", currentUser);
                            nativeCallJS("autoLogin", data);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, true);
        } catch (XinydCallMethodBeforeInitException e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs out of Facebook first, then starts the SDK Facebook login. The reply uses the same
     * shape as autoLogin, with tpCode "fb". Unlike autoLogin, a success neither hides loading nor
     * calls afterAutoLogin.
     */
    public static void facebookLogin() {

        // A failed logout is only printed, so the login below still goes ahead.
        try {
            // logout
            NewFBFunction.getInstance(Constant.activity).logout();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Only the before-init exception is caught here. Any other exception thrown by fbLogin
        // itself leaves this method.
        try {
            Xinyd.fbLogin(new Xinyd.XydLoginListener() {
                @Override
                public void onException(XinydLoginException xe) {
                    try {
                        JSONObject currentUser = new JSONObject();
                        JSONObject data = new JSONObject();
                        data.put("errorCode", -233);
                        data.put("errorMsg", xe.getMessage());
                        data.put("currentUser", currentUser);
                        nativeCallJS("facebookLogin", data);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFail(int code, String msg) {
                    try {
                        JSONObject currentUser = new JSONObject();
                        JSONObject data = new JSONObject();
                        data.put("errorCode", code);
                        data.put("errorMsg", msg);
                        data.put("currentUser", currentUser);
                        nativeCallJS("facebookLogin", data);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onComplete(XinydResponse xinydResponse, XinydUser xinydUser) {
                    if (xinydResponse.isSuccess()) {

                        try {
                            JSONObject currentUser = new JSONObject();
                            currentUser.put("uid", xinydUser.getUserId());
                            currentUser.put("username", xinydUser.getEmail());
                            // The third-party code is fixed by the login path, not taken from the
                            // user record as autoLogin does.
                            currentUser.put("tpCode", "fb");
                            currentUser.put("token", xinydUser.getSession().getToken());
                            currentUser.put("sid", xinydUser.getSession().getSID());

                            JSONObject data = new JSONObject();
                            data.put("errorCode", 0);
                            data.put("errorMsg", "");
                            data.put("currentUser", currentUser);
                            nativeCallJS("facebookLogin", data);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            JSONObject currentUser = new JSONObject();
                            JSONObject data = new JSONObject();
                            data.put("errorCode", -233);
                            data.put("errorMsg", xinydResponse.getMsg());
                            data.put("currentUser", currentUser);
                            nativeCallJS("facebookLogin", data);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        } catch (XinydCallMethodBeforeInitException e) {
            e.printStackTrace();
        }

    }

    /**
     * Same flow and reply shape as facebookLogin, with tpCode "google" and no logout first. Any
     * exception from starting the login is caught and printed.
     */
    public static void googleLogin() {
        try {
            Xinyd.googleLogin(new Xinyd.XydLoginListener() {
                @Override
                public void onException(XinydLoginException xe) {
                    try {
                        JSONObject currentUser = new JSONObject();
                        JSONObject data = new JSONObject();
                        data.put("errorCode", -233);
                        data.put("errorMsg", xe.getMessage());
                        data.put("currentUser", currentUser);
                        nativeCallJS("googleLogin", data);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFail(int code, String msg) {
                    try {
                        JSONObject currentUser = new JSONObject();
                        JSONObject data = new JSONObject();
                        data.put("errorCode", code);
                        data.put("errorMsg", msg);
                        data.put("currentUser", currentUser);
                        nativeCallJS("googleLogin", data);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onComplete(XinydResponse xinydResponse, XinydUser xinydUser) {
                    if (xinydResponse.isSuccess()) {
                        try {
                            JSONObject currentUser = new JSONObject();
                            currentUser.put("uid", xinydUser.getUserId());
                            currentUser.put("username", xinydUser.getEmail());
                            currentUser.put("tpCode", "google");
                            currentUser.put("token", xinydUser.getSession().getToken());
                            currentUser.put("sid", xinydUser.getSession().getSID());

                            JSONObject data = new JSONObject();
                            data.put("errorCode", 0);
                            data.put("errorMsg", "");
                            data.put("currentUser", currentUser);
                            nativeCallJS("googleLogin", data);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            JSONObject currentUser = new JSONObject();
                            JSONObject data = new JSONObject();
                            data.put("errorCode", -233);
                            data.put("errorMsg", xinydResponse.getMsg());
                            data.put("currentUser", currentUser);
                            nativeCallJS("googleLogin", data);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same flow and reply shape as googleLogin, under "lineLogin" with tpCode "line".
     */
    public static void lineLogin() {
        try {
            Xinyd.lineLogin(new Xinyd.XydLoginListener() {
                @Override
                public void onFail(int code, String msg) {
                    try {
                        JSONObject currentUser = new JSONObject();
                        JSONObject data = new JSONObject();
                        data.put("errorCode", code);
                        data.put("errorMsg", msg);
                        data.put("currentUser", currentUser);
                        nativeCallJS("lineLogin", data);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onException(XinydLoginException xe) {
                    try {
                        JSONObject currentUser = new JSONObject();
                        JSONObject data = new JSONObject();
                        data.put("errorCode", -233);
                        data.put("errorMsg", xe.getMessage());
                        data.put("currentUser", currentUser);
                        nativeCallJS("lineLogin", data);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onComplete(XinydResponse xinydResponse, XinydUser xinydUser) {
                    if (xinydResponse.isSuccess()) {
                        try {
                            JSONObject currentUser = new JSONObject();
                            currentUser.put("uid", xinydUser.getUserId());
                            currentUser.put("username", xinydUser.getEmail());
                            currentUser.put("tpCode", "line");
                            currentUser.put("token", xinydUser.getSession().getToken());
                            currentUser.put("sid", xinydUser.getSession().getSID());

                            JSONObject data = new JSONObject();
                            data.put("errorCode", 0);
                            data.put("errorMsg", "");
                            data.put("currentUser", currentUser);
                            nativeCallJS("lineLogin", data);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            JSONObject currentUser = new JSONObject();
                            JSONObject data = new JSONObject();
                            data.put("errorCode", -233);
                            data.put("errorMsg", xinydResponse.getMsg());
                            data.put("currentUser", currentUser);
                            nativeCallJS("lineLogin", data);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts a Google purchase from JS params. Missing server_id or giftbag_id become empty
     * strings and are passed on as they are. Nothing is reported back through nativeCallJS.
     */
    public static void doPurchase(String params) {
        try {
            JSONObject json = new JSONObject(params);
            XinydUtils.logE("doPurchase: " + json.toString());

            String serverID = json.optString("server_id", "");
            String packageID = json.optString("giftbag_id", "");

            // Unlike showPayView, this path does not check that the ids are non-empty.
            XinydUtils.doNewGooglePurchase(serverID, packageID);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds the current account to a third-party type given as tp_type. The reply under "tpBind"
     * always carries the requested type as tpCode. A success reports errorCode 0 and does not send
     * the tpUid it receives.
     */
    public static void tpBind(String params) {
        try {
            JSONObject json = new JSONObject(params);
            // The value is final so the anonymous listener below can capture it for every reply.
            final String tpType = json.optString("tp_type", "");
            Xinyd.tpBind(tpType, new Xinyd.TpBindListener() {
                @Override
                public void onComplete(String tpUid) {
                    try {
                        JSONObject data = new JSONObject();
                        data.put("errorCode", 0);
                        data.put("errorMsg", "");
                        data.put("tpCode", tpType);
                        nativeCallJS("tpBind", data);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // The SDK's code is passed through. A null exception message drops the errorMsg
                // key from the reply.
                @Override
                public void onException(int code, Exception e) {
                    try {
                        JSONObject data = new JSONObject();
                        data.put("errorCode", code);
                        data.put("errorMsg", e.getMessage());
                        data.put("tpCode", tpType);
                        nativeCallJS("tpBind", data);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onFailed(int code, String msg, String failedTpType) {
                    try {
                        JSONObject data = new JSONObject();
                        data.put("errorCode", code);
                        data.put("errorMsg", msg);
                        data.put("tpCode", tpType);
                        nativeCallJS("tpBind", data);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports under "tpUnbind", with a lowercase b, which differs from this method's name; JS must
     * listen for that exact string.
     */
    public static void tpUnBind(String params) {
        try {
            JSONObject json = new JSONObject(params);
            final String tpType = json.optString("tp_type", "");
            Xinyd.tpUnbind(tpType, new Xinyd.TpUnbindListener() {
                @Override
                public void onComplete() {
                    try {
                        JSONObject data = new JSONObject();
                        data.put("errorCode", 0);
                        data.put("errorMsg", "");
                        data.put("tpCode", tpType);
                        nativeCallJS("tpUnbind", data);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailed(int code, String msg) {
                    try {
                        JSONObject data = new JSONObject();
                        data.put("errorCode", code);
                        data.put("errorMsg", msg);
                        data.put("tpCode", tpType);
                        nativeCallJS("tpUnbind", data);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the SDK which third-party types the current user has bound. On success the string must
     * be JSON array text: if parsing fails, the exception is printed and JS gets no reply. A
     * failure sends an empty bindData array.
     */
    public static void getBindInfo() {
        try {
            Xinyd.getCurrentUserBindedTpTypes(new Xinyd.GetBindedTpTypesListener() {
                @Override
                public void onComplete(String tpTypes) {
                    try {
                        JSONArray bindData = new JSONArray(tpTypes);
                        JSONObject data = new JSONObject();
                        data.put("errorCode", 0);
                        data.put("errorMsg", "");
                        data.put("bindData", bindData);
                        nativeCallJS("getBindInfo", data);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailed(int code, String msg) {
                    try {
                        JSONArray bindData = new JSONArray();
                        JSONObject data = new JSONObject();
                        data.put("errorCode", code);
                        data.put("errorMsg", msg);
                        data.put("bindData", bindData);
                        nativeCallJS("getBindInfo", data);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (XinydCallMethodBeforeInitException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches a third-party user's game info for a server, defaulting the server id to "-1". Every
     * reply carries the requested tp_type as tpCode and playerInfo as an object.
     */
    public static void getTpUserGameInfo(String params) {
        try {
            JSONObject json = new JSONObject(params);
            final String tpType = json.optString("tp_type", "");
            String serverId = json.optString("server_id", "-1");

            Xinyd.getTpUserGameInfo(tpType, serverId, new Xinyd.GetTpUserGameInfoListener() {
                @Override
                public void onSuccess(String playerInfoText) {
                    try {
                        JSONObject playerInfo = new JSONObject(playerInfoText);
                        JSONObject data = new JSONObject();
                        data.put("errorCode", 0);
                        data.put("errorMsg", "");
                        data.put("tpCode", tpType);
                        data.put("playerInfo", playerInfo);
                        nativeCallJS("getTpUserGameInfo", data);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailed(String msg, int code, String playerInfoText) {
                    try {
                        // The failure path also parses the SDK text as a JSON object. If that text
                        // is not a valid object, the failure reply is never sent.
                        JSONObject playerInfo = new JSONObject(playerInfoText);
                        JSONObject data = new JSONObject();
                        data.put("errorCode", code);
                        data.put("errorMsg", msg);
                        data.put("tpCode", tpType);
                        data.put("playerInfo", playerInfo);
                        nativeCallJS("getTpUserGameInfo", data);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onException(Exception e) {
                    try {
                        // No player text comes with an exception, so an empty object keeps the
                        // reply's shape the same as on the other paths.
                        JSONObject playerInfo = new JSONObject();
                        JSONObject data = new JSONObject();
                        data.put("errorCode", -233);
                        data.put("errorMsg", e.getMessage());
                        data.put("tpCode", tpType);
                        data.put("playerInfo", playerInfo);
                        nativeCallJS("getTpUserGameInfo", data);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Schedules a notice from JS params whose time_stamp is in seconds. Past times are dropped
     * here, and the overload checks the time again in milliseconds.
     */
    public static void pushLocalNotification(String params) {
        try {
            JSONObject json = new JSONObject(params);

            String contentTitle = json.optString("title", "");
            String contentText = json.optString("text", "");
            String subText = json.optString("sub_text", "");
            String ticker = json.optString("ticker", "");
            String soundName = json.optString("sound_name", "");
            String frontend_params = json.optString("frontend_params", "");
            // optLong gives 0 when the key is missing or not a number, so such requests fail the
            // check below and are dropped.
            long timeStamp = json.optLong("time_stamp");

            // The check here is >= in seconds, but the overload uses > in milliseconds. For
            // example, a timeStamp equal to the current second passes here, yet timeStamp*1000 is
            // already at or before now in ms, so nothing is scheduled.
            if (timeStamp >= System.currentTimeMillis() / 1000) {
                pushLocalNotification(contentTitle, contentText, subText, ticker, soundName, timeStamp, frontend_params);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * It is both the notice id and the PendingIntent request code. A new process goes on after
     * the last id stored under "noticeCount", so it neither replaces nor misses earlier notices.
     */
    private static int noticeCount = 0;

    /** Moves noticeCount past the last id stored under "noticeCount", also by an earlier process. */
    private static void continueStoredNoticeCount() {
        // getInt falls back to -1 when nothing is stored, so a first run starts at 0. Math.max
        // keeps the in-memory value when it is ahead; for example, stored 4 and in-memory 0 give
        // 5.
        noticeCount = Math.max(noticeCount, Constant.activity.getSharedPreferences("local_notice", Context.MODE_PRIVATE).getInt("noticeCount", -1) + 1);
    }

    /**
     * Schedules one broadcast to PushBroadcastReceiver at timeStamp (in seconds), using the next
     * free notice id. The details are saved under keys ending in that id, and the counter is then
     * advanced. Times not in the future do nothing.
     */
    public static void pushLocalNotification(String contentTitle, String contentText, String subText, String ticker,
                                             String soundName, long timeStamp, String frontend_params) {
        // Converts seconds to milliseconds for the comparison and for AlarmManager. For example,
        // 1700000000 becomes 1700000000000.
        long time = timeStamp * 1000;
        if (time > System.currentTimeMillis()) {
            // Must run before the id is used, so that a fresh process does not reuse an id whose
            // alarm is still pending.
            continueStoredNoticeCount();

            Intent intent = new Intent(Constant.activity, PushBroadcastReceiver.class);
            // The receiver gets the id as an extra, together with the texts below.
            intent.putExtra("noticeId", noticeCount);
            intent.putExtra("contentTitle", contentTitle);
            intent.putExtra("contentText", contentText);
            intent.putExtra("subText", subText);
            intent.putExtra("ticker", ticker);
            intent.putExtra("soundName", soundName);
            intent.putExtra("frontendParams", frontend_params);

            // Using the id as the request code makes each notice's PendingIntent distinct. With
            // one shared code, FLAG_UPDATE_CURRENT would overwrite the earlier notice's extras,
            // and the new alarm would replace it.
            PendingIntent pi = PendingIntent.getBroadcast(Constant.activity, noticeCount, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            // Schedule the alarm!
            AlarmManager am = (AlarmManager) Constant.activity.getSystemService(Context.ALARM_SERVICE);
            // RTC_WAKEUP fires at wall-clock time even when the device sleeps. From KitKat on,
            // set() lets the system defer the delivery a little.
            am.set(AlarmManager.RTC_WAKEUP, time, pi);

            // Keeps a copy of each notice under keys suffixed with its id. The "noticeCount" key
            // below drives id reuse across processes.
            SharedPreferences sharedPreferences = Constant.activity.getSharedPreferences("local_notice", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putLong("tiemstamp_" + noticeCount, time);
            editor.putString("contentTitle" + noticeCount, contentTitle);
            editor.putString("contentText" + noticeCount, contentText);
            editor.putString("subText" + noticeCount, subText);
            editor.putString("ticker" + noticeCount, ticker);
            editor.putString("soundName" + noticeCount, soundName);
            // Stores the id just used, not the next one, which is why continueStoredNoticeCount
            // adds 1 to it.
            editor.putInt("noticeCount", noticeCount);
            // commit writes synchronously, so the id is on disk before the counter moves on, and a
            // process started right after sees it.
            editor.commit();

            // The counter moves on only after a successful schedule, so dropped requests use up no
            // id.
            noticeCount++;
        }
    }

    /**
     * Rebuilds the same component intent with request codes 0 to noticeCount-1, which matches the
     * scheduled PendingIntents because extras are ignored when matching. It covers earlier
     * processes' notices too, and it neither resets noticeCount nor clears the stored keys.
     */
    public static void clearLocalNotification() {
        // Without this step, a new process would have noticeCount 0 and the loop would cancel
        // nothing.
        continueStoredNoticeCount();
        AlarmManager am = (AlarmManager) Constant.activity.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(Constant.activity, PushBroadcastReceiver.class);
        // Goes over every id handed out so far, including ones whose alarms have already fired.
        // Cancelling an alarm that is no longer set has no effect.
        for (int i = 0; i < noticeCount; i++) {
            // 使用Intent过滤器筛选
            PendingIntent pi = PendingIntent.getBroadcast(Constant.activity, i, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            am.cancel(pi);
        }
    }

    /**
     * Forwards the fan-count web result to JS unchanged as params. If the result is not JSON
     * object text, the reply is not sent.
     */
    public static void getFacebookFanCount() {
        XinydUtils.getFacebookFanCount(new XinydUtils.OnGetResultFromWeb() {
            @Override
            public void onResult(String result) {
                try {
                    nativeCallJS("getFacebookFanCount", new JSONObject(result));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sends a chat text for translation along with its message id, time and sid. The reply goes to
     * JS under "translateFrontend", not under this method's name.
     */
    public static void getTranslateFrontend(String params) {
        try {
            JSONObject json = new JSONObject(params);

            String msgID = json.optString("msgID", "");
            String time = json.optString("time", "");
            String sid = json.optString("sid", "");
            String text = json.optString("text", "");
            String target = json.optString("target", "");
            String source = json.optString("source", "");
            // The game id comes from Constant, not from the JS params.
            String gameId = String.valueOf(Constant.gameID);

            XinydUtils.getTranslateFrontend(msgID, time, sid, text, target, source, gameId, new XinydUtils.OnGetResultFromWeb() {
                @Override
                public void onResult(String result) {
                    try {
                        // The web result must be JSON object text; otherwise parsing throws and JS
                        // gets nothing.
                        nativeCallJS("translateFrontend", new JSONObject(result));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes the new language to the SDK and also stores it, so later getUserLanguage and
     * getAppBasicInfo calls return it.
     */
    public static void setLanguage(String params) {
        try {
            JSONObject json = new JSONObject(params);
            String newLang = json.optString("newLang", "");
            Xinyd.setLanguage(newLang);
            // Runs after Xinyd.setLanguage. If that call throws, the language is not stored
            // either.
            setUserLanguage(newLang);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shares to Facebook with the fields from JS. is_to_app defaults to true and every other field
     * to an empty string.
     */
    public static void fbShare(String params) {
        try {
            JSONObject json = new JSONObject(params);

            boolean isToApp = json.optBoolean("is_to_app", true);
            String title = json.optString("title", "");
            String link = json.optString("link", "");
            String des = json.optString("des", "");
            String img_link = json.optString("img_link", "");
            String tag = json.optString("tag", "");
            String quote = json.optString("quote", "");
            String player_id = json.optString("player_id", "");
            String type = json.optString("type", "");

            // All three listener methods are empty, so JS receives no share result through
            // nativeCallJS.
            Xinyd.fbShareWithHashTag(isToApp, title, link, des, img_link, tag, quote, player_id, type, new Xinyd.OnFbShareWithHashTagListener() {
                @Override
                public void onSuccess() {
                    // success callback
                }

                @Override
                public void onFailed() {
                    // fail callback
                }

                @Override
                public void onCancel() {
                    // cancel callback
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs in with email and password through XinydUtils and forwards its JSON result to JS under
     * "accountLogin".
     */
    public static void accountLogin(String params) {
        try {
            JSONObject json = new JSONObject(params);
            String login_email = json.optString("login_email", "");
            String password = json.optString("password", "");

            // The whole web result becomes params. A non-object result means no reply is sent.
            XinydUtils.accountLogin(login_email, password, new XinydUtils.OnGetResultFromWeb() {
                @Override
                public void onResult(String result) {
                    try {
                        nativeCallJS("accountLogin", new JSONObject(result));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Upgrades an anonymous account with email, password and repeated password, and forwards the
     * result under "anonyUpgrade".
     */
    public static void anonyUpgrade(String params) {
        try {
            JSONObject json = new JSONObject(params);
            String login_email = json.optString("login_email", "");
            String password = json.optString("password", "");
            String repassword = json.optString("repassword", "");

            XinydUtils.anonyUpgrade(login_email, password, repassword, new XinydUtils.OnGetResultFromWeb() {
                @Override
                public void onResult(String result) {
                    try {
                        nativeCallJS("anonyUpgrade", new JSONObject(result));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies a JS log message to logcat at info level under the tag JS_SDK. Invalid JSON only
     * prints a stack trace.
     */
    public static void consoleLog(String params) {
        try {
            JSONObject json = new JSONObject(params);
            String message = json.optString("message", "");

            Log.i("JS_SDK", message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as consoleLog, but at error level.
     */
    public static void consoleError(String params) {
        try {
            JSONObject json = new JSONObject(params);
            String message = json.optString("message", "");

            Log.e("JS_SDK", message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as consoleLog, but at warn level.
     */
    public static void consoleWarn(String params) {
        try {
            JSONObject json = new JSONObject(params);
            String message = json.optString("message", "");

            Log.w("JS_SDK", message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the url from JS through XinydUtils; a missing url is passed on as an empty string.
     */
    public static void openBrowser(String params) {
        try {
            JSONObject json = new JSONObject(params);
            String url = json.optString("url", "");
            XinydUtils.logE("url: " + url);

            XinydUtils.openBrowser(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replies under "getAppBasicInfo" with the OS type, the integer versionCode and the stored
     * user language. Any exception, including a package lookup failure, means no reply.
     */
    public static void getAppBasicInfo() {
        try {
            //获取packagemanager的实例
            PackageManager packageManager = Constant.activity.getApplicationContext().getPackageManager();

            // Flag 0 asks for the basic package info only, which is all the versionCode needs.
            PackageInfo pi = packageManager.getPackageInfo(Constant.activity.getPackageName(), 0);

            JSONObject appInfo = new JSONObject();
            appInfo.put("osType", "android");
            // This is versionCode, an integer, not the versionName string.
            appInfo.put("version", pi.versionCode);
            // getUserLanguage may write the device locale to a file as a side effect the first
            // time it is called.
            appInfo.put("lang", getUserLanguage());


            JSONObject data = new JSONObject();
            data.put("errorCode", 0);
            data.put("errorMsg", "");
            data.put("appInfo", appInfo);
            nativeCallJS("getAppBasicInfo", data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the SDK pay view for a gift bag. It only acts when both server_id and giftbag_id are
     * non-empty; otherwise it returns silently.
     */
    public static void showPayView(String params) {
        try {
            JSONObject json = new JSONObject(params);
            XinydUtils.logE("showPayView json: " + json.toString());

            String serverId = json.optString("server_id", "");
            String giftbagId = json.optString("giftbag_id", "");
            String giftbagName = json.optString("giftbag_name", "");
            String defaultPrice = json.optString("default_price", "");
            String googleCurrency = json.optString("google_currency", "");
            String googlePrice = json.optString("google_price", "");
            String channelId = json.optString("channel_id", "");
            String extra = json.optString("extra", "");


            int currencyAmount = json.optInt("currency_amount", 0);
            String currencyUnit = json.optString("currency_unit", "");


            // Both ids must be present, so a request missing either one never reaches Xinyd.pay.
            if (!TextUtils.isEmpty(serverId) && !TextUtils.isEmpty(giftbagId)) {
                // Reading the configuration and showing the pay view are posted to the UI thread.
                Constant.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Configuration mConfiguration = Constant.activity.getResources().getConfiguration(); //获取设置的配置信息
                        int ori = mConfiguration.orientation; //获取屏幕方向
                        // Landscape passes true as the first argument and portrait passes false.
                        // Any other orientation value, such as undefined, makes no pay call at
                        // all.
                        if (ori == Configuration.ORIENTATION_LANDSCAPE) {
                            Xinyd.pay(true, "google", serverId, giftbagId, giftbagName, defaultPrice, googleCurrency, googlePrice, true, false, channelId, extra, currencyAmount, currencyUnit);
                        } else if (ori == Configuration.ORIENTATION_PORTRAIT){
                            Xinyd.pay(false, "google", serverId, giftbagId, giftbagName, defaultPrice, googleCurrency, googlePrice, true, false, channelId, extra, currencyAmount, currencyUnit);
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ends the process at once with status 0, without calling the activity's lifecycle methods.
     */
    public static void exitGame() {
        System.exit(0);
    }


    /**
     * Sends a tracking event. The raw params are logged before parsing, so they appear in the log
     * even when they are invalid JSON.
     */
    public static void afTracking(String params) {

        XinydUtils.logE("af tracking: " + params);

        try {
            JSONObject json = new JSONObject(params);

            String eventName = json.optString("event_name", "");
            // When "params" holds a JSON object, optString returns its JSON text, and that text is
            // what is passed on.
            String afParams = json.optString("params", "");

            XinydTracking.tracking(eventName, afParams);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts the "text" value on the system clipboard.
     */
    public static void copyToClipboard(String params) {
        try {
            JSONObject json = new JSONObject(params);
            // A missing key gives an empty string, which still replaces whatever the clipboard
            // held.
            String str = json.optString("text", "");

            ClipboardManager clip = (ClipboardManager) Constant.activity.getSystemService(Context.CLIPBOARD_SERVICE);
            // Uses the plain-text setText of the clipboard manager, not a ClipData.
            clip.setText(str);


        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Name of the language file that getUserLanguage, setUserLanguage and checkUserLanguage all
     * use.
     */
    private static String userLanguageTXT = "user_language.txt";
    /**
     * Looks for a stored language first in the files directory, then in the external downloads
     * path. If both are empty, it falls back to the default Locale (for example "en_US") and
     * stores it, so the next call finds a file.
     */
    public static String getUserLanguage() {

        File file = Environment.getExternalStorageDirectory();
        // If there is no external directory, the path becomes relative ("/downloads/..."), and the
        // lookup simply finds no file.
        String filePath = file == null ? "" : file.getPath();

        final String deviceIdLogExternalFilePath = filePath + "/downloads/" + Constant.packageName + "/" + "device";

        file = Constant.activity.getFilesDir();
        final String deviceIdLogWithoutPermissionFilePath = file == null ? "" : file.getAbsolutePath();

        XinydUtils.logE("deviceIdLogExternalFilePath: " + deviceIdLogExternalFilePath);
        XinydUtils.logE("deviceIdLogWithoutPermissionFilePath: " + deviceIdLogWithoutPermissionFilePath);

        // The files-directory copy wins because setUserLanguage removes it whenever it writes to
        // external storage.
        String userLang = checkUserLanguage(deviceIdLogWithoutPermissionFilePath);

        if (TextUtils.isEmpty(userLang)) {
            userLang = checkUserLanguage(deviceIdLogExternalFilePath);

            if (TextUtils.isEmpty(userLang)) {
                // Locale.toString joins language and country with an underscore, for example
                // "zh_TW".
                userLang = Locale.getDefault().toString();
                // The fallback is written back here, so which location receives it depends on the
                // storage permission.
                setUserLanguage(userLang);
            }
        }

        return userLang;
    }

    /**
     * Writes only one location per call: external storage when WRITE_EXTERNAL_STORAGE is granted,
     * otherwise the app files directory. getUserLanguage reads the files-directory copy first, so
     * a write to external storage deletes that copy.
     */
    public static void setUserLanguage(String userLang) {

        XinydUtils.logE("setUserLanguage: " + userLang);



        final String deviceIdLogExternalFilePath = Environment.getExternalStorageDirectory().getPath() + "/downloads/" + Constant.packageName + "/" + "device";
        final String deviceIdLogWithoutPermissionFilePath = Constant.activity.getFilesDir().getAbsolutePath();


        try {
            // The write location depends only on the permission at the time of this call.
            if (XinydUtils.selfPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final File deviceIdLogExternalFile = new File(deviceIdLogExternalFilePath + "/" + userLanguageTXT);
                // Removes the old file first, so the write starts from no file.
                if (deviceIdLogExternalFile.exists()) {
                    deviceIdLogExternalFile.delete();
                }
                XinydFileUtils.writeContentToFile(deviceIdLogExternalFile, userLang);
                new File(deviceIdLogWithoutPermissionFilePath + "/" + userLanguageTXT).delete();

            } else {
                final File deviceIdLogWithoutPermissionFile = new File(deviceIdLogWithoutPermissionFilePath + "/" + userLanguageTXT);
                if (deviceIdLogWithoutPermissionFile.exists()) {
                    deviceIdLogWithoutPermissionFile.delete();
                }
                XinydFileUtils.writeContentToFile(deviceIdLogWithoutPermissionFile, userLang);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns an empty string when the file is missing, is a directory or cannot be read. Callers
     * treat empty as not found.
     */
    private static String checkUserLanguage(String path) {
        String result = "";

        try {
            final File attrLangFile = new File(path + "/" + userLanguageTXT);

            // The isDirectory check keeps a directory with this name from being read as a file.
            if (attrLangFile.exists() && !attrLangFile.isDirectory()) {
                result = XinydFileUtils.readContentFromFile(attrLangFile);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Tells JS the app is pausing, with empty params.
     */
    public static void MicroEndOnPause(){
        MicroEndUtils.nativeCallJS("onPause", new JSONObject());
    }

    /**
     * Tells JS the app is restarting, with empty params.
     */
    public static void MicroEndOnRestart(){
        MicroEndUtils.nativeCallJS("onRestart", new JSONObject());
    }

    /**
     * Replies under "getCurrentVolume" with the music volume as a 0..1 ratio and a mute flag.
     */
    public static void getCurrentVolume() {
        AudioManager am = (AudioManager) Constant.activity.getSystemService(Context.AUDIO_SERVICE);
        // Held as floats so the division below is not integer division; with ints, 9/15 would give
        // 0.
        float max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        float current = am.getStreamVolume(AudioManager.STREAM_MUSIC);

        XinydUtils.logE("音量值：" + max + "-" + current);

        // For example, current 9 and max 15 give 0.6.
        float volume = current/max;
        XinydUtils.logE("音量值：" + volume);


        // Only the silent ringer mode counts as mute. Vibrate mode is reported as not muted, and
        // the music volume itself does not affect this flag.
        int mode = am.getRingerMode();
        // Sent as the string "1" or "0", not as a JSON boolean.
        boolean isMute = (mode == AudioManager.RINGER_MODE_SILENT);
        try {
            JSONObject data = new JSONObject();
            data.put("errorCode", 0);
            data.put("errorMsg", "");
            // The flag is a string while volume is a number; JS must read the two differently.
            data.put("isMute", isMute ? "1" : "0");
            data.put("volume", volume);
            nativeCallJS("getCurrentVolume", data);
        } catch (Exception e) {

        }
    }


    /**
     * Plays the raw video named by vedio_name in startVideo. The whole params object later comes
     * back to JS under "monitorVedioPlayer" when playback ends or the name is not found.
     */
    public static void monitorVedioPlayer(String params){

        try {

            XinydUtils.logE("monitorVedioPlayer: " + params);

            JSONObject json = new JSONObject(params);
            String vedioName = json.optString("vedio_name", "");

            // The view work runs on the UI thread, and the full JSON is kept so it can be echoed
            // back unchanged.
            Constant.activity.runOnUiThread(new VideoRunnable(vedioName, json));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Clears the WebView cache through the cache interceptor singleton; JS gets no reply.
     */
    public static void clearCacheFile() {
        WebViewCacheInterceptorInst.getInstance().clearCache();
    }

    /**
     * Starts a subscription purchase from the JS ids. There is no empty-value check and no reply
     * through nativeCallJS.
     */
    public static void buySubscription(String params) {
        try {
            JSONObject json = new JSONObject(params);
            XinydUtils.logE("buySubscription json: " + json.toString());

            String serverId = json.optString("server_id", "");
            String giftbagId = json.optString("giftbag_id", "");
            String channelId = json.optString("channel_id", "");
            String extra = json.optString("extra", "");

            Xinyd.buySubscription(serverId, giftbagId, channelId, extra);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pings the given URLs through the SDK and returns each result to JS under "pingURLs".
     */
    public static void pingURLs(String params) {
        try {
            JSONObject json = new JSONObject(params);
            XinydUtils.logE("pingURLs json: " + json.toString());

            // optJSONArray returns null when "urls" is missing or not an array. length() then
            // throws, the outer catch prints it, and nothing is pinged or reported.
            JSONArray jsonArray = json.optJSONArray("urls");
            // Copies the array into a String[] for the SDK, in order and with the same length.
            String[] urls = new String[jsonArray.length()];
            for (int i = 0; i < jsonArray.length(); i++) {
                urls[i] = jsonArray.getString(i);
            }

            // The false argument is passed as it is; only the listener's results reach JS.
            Xinyd.reportMessageToBackupPlatformWithPingAddress(urls, false, new Xinyd.OnReportPingResultListener() {
                @Override
                public void onComplete(JSONArray results) {
                    try {
                        JSONObject data = new JSONObject();
                        // A null result array is reported as -1, and a present one as 0, even if
                        // it is empty.
                        data.put("errorCode", results == null ? -1: 0);
                        data.put("errorMsg", "");
                        if (results != null) {
                            JSONArray pingResults = new JSONArray();
                            for (int i = 0; i < results.length(); i++) {
                                // Each element is JSON object text turned into an object. If any
                                // element fails to parse, the reply is not sent.
                                pingResults.put(new JSONObject(results.getString(i)));
                            }
                            data.put("pingResults", pingResults);
                        } else {
                            // On this path pingResults is the string "[]", not an array, so JS
                            // receives a different type than on success.
                            data.put("pingResults", new JSONArray().toString());
                        }
                        nativeCallJS("pingURLs", data);
                    } catch (Exception e) {

                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
