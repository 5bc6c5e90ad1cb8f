/*
 * A static facade over the platform SDK: init fills Constant, and checkInit, which only tests
 * Constant.activity, guards the lifecycle hooks and some calls. Provider logins and binds sign in
 * first, then send a session payload with the provider account through callPlatform. callPlatform
 * parses the platform's answer into error_code, error_msg and the whole JSON object before each
 * call's handler picks a listener method. A successful login stores the user in
 * Constant.CURRENT_USER. The store objects are made lazily by pay and then served by the resume,
 * activity-result and destroy hooks.
 */
package com.bravalio.platform.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.bravalio.platform.android.amazon.AmazonPurchasing;
import com.bravalio.platform.android.exception.XinydCallMethodBeforeInitException;
import com.bravalio.platform.android.exception.XinydLoginException;
import com.bravalio.platform.android.fb.NewFBFunction;
import com.bravalio.platform.android.model.XinydUser;
import com.bravalio.platform.android.newpay.model.PurchaseConstant;
import com.bravalio.platform.android.newpay.vertical.VerticalPayWindow;
import com.bravalio.platform.android.utility.OneStorePurchase;
import com.bravalio.platform.android.utility.XinydUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import standin.ProviderSignIn;

/**
 * The platform SDK's facade: init, the activity lifecycle, logins and binds, purchases and the
 * page's platform calls. Network work runs off the UI thread; listeners are called from there.
 */
public class Xinyd {
    /**
     * Set by the first amazon pay and never reset, so from then on every resume replays Amazon
     * purchases.
     */
    private static boolean amazonReady = false;
    /**
     * Made by the first onestore pay and dropped in xinydOnDestroy, so the next onestore pay after
     * a destroy makes a new one.
     */
    private static OneStorePurchase oneStorePurchase = null;

    /**
     * Fills Constant. appId, appKey, debug, loginMode and the int option are taken for the
     * platform's other builds; this one does not use them.
     */
    public static void init(Activity activity, int gameId, String language, int option, String appId, String appKey,
                            boolean debug, String loginMode, String packageName, String resPackageName) {
        // Every init overwrites all these values, so a later init with another activity moves all
        // later calls to it.
        Constant.activity = activity;
        Constant.gameID = gameId;
        Constant.language = language;
        Constant.packageName = packageName;
        Constant.resPackageName = resPackageName;
        Constant.platformURL = XinydUtils.getWords("platform_url");
    }

    private static void checkInit() throws XinydCallMethodBeforeInitException {
        // Only the activity is tested. tpBind, tpUnbind, getTpUserGameInfo, pay and the other
        // calls without checkInit run even before init.
        if (Constant.activity == null) {
            throw new XinydCallMethodBeforeInitException();
        }
    }

    /**
     * Like the start, pause, stop, restart and new-intent hooks, it only throws when init has not
     * run.
     */
    public static void xinydOnCreate(Bundle savedInstanceState) throws XinydCallMethodBeforeInitException {
        checkInit();
    }

    public static void xinydOnStart() throws XinydCallMethodBeforeInitException {
        checkInit();
    }

    /**
     * Replays unfinished store purchases of the stores set up so far.
     */
    public static void xinydOnResume() throws XinydCallMethodBeforeInitException {
        checkInit();
        // amazonReady is true only after an amazon pay, so a resume before any purchase touches no
        // store.
        if (amazonReady) {
            AmazonPurchasing.amazonPayResume();
        }
        if (oneStorePurchase != null) {
            oneStorePurchase.queryPurchase();
        }
    }

    public static void xinydOnPause() throws XinydCallMethodBeforeInitException {
        checkInit();
    }

    public static void xinydOnStop() throws XinydCallMethodBeforeInitException {
        checkInit();
    }

    public static void xinydOnDestroy() throws XinydCallMethodBeforeInitException {
        checkInit();
        if (oneStorePurchase != null) {
            // The object is released before the field is cleared, so no later hook reaches a
            // released purchase object.
            oneStorePurchase.onDestory();
            oneStorePurchase = null;
        }
    }

    public static void xinydOnRestart() throws XinydCallMethodBeforeInitException {
        checkInit();
    }

    public static void xinydOnNewIntent(Intent intent) throws XinydCallMethodBeforeInitException {
        checkInit();
    }

    public static void xinydOnActivityResult(int requestCode, int resultCode, Intent data) throws XinydCallMethodBeforeInitException {
        checkInit();
        // Every result goes to ONE store unfiltered; matching the request code is left to
        // OneStorePurchase.
        if (oneStorePurchase != null) {
            oneStorePurchase.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Does nothing and, unlike the other hooks, does not check init.
     */
    public static void xinydOnRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    /**
     * Asks the platform for the game's package info on the calling thread (not the UI thread): the
     * micro-end URL and the store settings.
     */
    public static void getGamePackageInfo(XinydUtils.OnGetGamePackageInfoListener listener) throws XinydCallMethodBeforeInitException {
        checkInit();
        try {
            HashMap<String, String> payload = new HashMap<String, String>();
            payload.put("package_name", Constant.packageName);
            // The payload carries only package_name. A missing data object throws here and reaches
            // onFailed with no Constant value changed.
            JSONObject json = new JSONObject(XinydUtils.makeRequest(Constant.platformURL, payload, "get_game_package_info"));
            JSONObject data = json.getJSONObject("data");
            // Each setting defaults to an empty string when the answer lacks it, overwriting any
            // earlier value.
            Constant.MircorEndUrl = data.optString("micro_end_url", "");
            Constant.OneStoreAppId = data.optString("onestore_app_id", "");
            Constant.OneStoreBase64PublicKey = data.optString("onestore_public_key", "");
            Constant.purchaseExtra = data.optString("purchase_extra", "");
        } catch (Exception e) {
            XinydUtils.logE("getGamePackageInfo failed: " + e);
            listener.onFailed();
            return;
        }
        // onSuccess runs outside the try, so an exception it throws reaches the caller instead of
        // also triggering onFailed.
        listener.onSuccess();
    }

    /**
     * The device's anonymous login.
     */
    public static void mafiaLogin(XydLoginListener listener, boolean isAuto) throws XinydCallMethodBeforeInitException {
        checkInit();
        HashMap<String, String> payload = new HashMap<String, String>();
        // A device login sends only the device id, not the session payload that the provider calls
        // start from.
        payload.put("device_id", XinydUtils.getDeviceId(Constant.activity));
        login("device_login", payload, listener);
    }

    public static void fbLogin(XydLoginListener listener) throws XinydCallMethodBeforeInitException {
        checkInit();
        tpLogin("fb", listener);
    }

    public static void googleLogin(XydLoginListener listener) throws XinydCallMethodBeforeInitException {
        checkInit();
        tpLogin("google", listener);
    }

    public static void lineLogin(XydLoginListener listener) throws XinydCallMethodBeforeInitException {
        checkInit();
        tpLogin("line", listener);
    }

    /**
     * The provider's sign-in: {account id, token}.
     */
    private static String[] signIn(String tpType) {
        // Facebook goes through NewFBFunction; every other type, such as google or line, is passed
        // by name to ProviderSignIn. Index 0 is the account id and index 1 the token, as tpPayload
        // reads them.
        if ("fb".equals(tpType)) {
            return NewFBFunction.getInstance(Constant.activity).login();
        }
        return ProviderSignIn.signIn(Constant.activity, tpType);
    }

    private static HashMap<String, String> tpPayload(String tpType, String[] account) {
        // Starts from the session payload and adds the provider fields; e.g. google with {a, t}
        // adds tp_type=google, tp_uid=a and tp_token=t. account needs at least two entries.
        HashMap<String, String> payload = XinydUtils.sessionPayload();
        payload.put("tp_type", tpType);
        payload.put("tp_uid", account[0]);
        payload.put("tp_token", account[1]);
        return payload;
    }

    private static void tpLogin(String tpType, XydLoginListener listener) {
        // The sign-in returns on the caller's thread before the platform call is made.
        login("tp_login", tpPayload(tpType, signIn(tpType)), listener);
    }

    private static void login(String method, HashMap<String, String> payload, final XydLoginListener listener) {
        callPlatform(method, payload, new PlatformAnswer() {
            @Override
            public void onAnswer(int code, String msg, JSONObject json) {
                // E.g. {"error_code":0,"error_msg":"ok","data":{...}} reaches onComplete with
                // XinydResponse(true, "ok"). An answer without error_code has code -1 and reaches
                // onFail(-1, ""). Code 0 without a data object reaches onException.
                JSONObject data = json.optJSONObject("data");
                if (code != 0) {
                    listener.onFail(code, msg);
                } else if (data == null) {
                    listener.onException(new XinydLoginException("the login answer holds no user"));
                } else {
                    XinydUser user = new XinydUser(data);
                    // Stored before onComplete, so the listener can already call afterAutoLogin or
                    // other code that reads the current user.
                    Constant.CURRENT_USER = user;
                    listener.onComplete(new XinydResponse(true, msg), user);
                }
            }

            @Override
            public void onError(Exception e) {
                listener.onException(new XinydLoginException(e.getMessage()));
            }
        });
    }

    /**
     * Records the login for tracking.
     */
    public static void afterAutoLogin(boolean isAuto) throws JSONException {
        // Needs a finished login, since CURRENT_USER is null before one; e.g. uid 123 and isAuto
        // true send the login event with {"uid":"123","auto":true}.
        JSONObject params = new JSONObject();
        params.put("uid", Constant.CURRENT_USER.getUserId());
        params.put("auto", isAuto);
        XinydTracking.tracking("login", params.toString());
    }

    /**
     * Signs in to the provider and binds that account to the current user.
     */
    public static void tpBind(final String tpType, final TpBindListener listener) {
        // Kept final so the success handler can answer the provider account id; the sign-in runs
        // on the caller's thread before the bind call.
        final String[] account = signIn(tpType);
        callPlatform("tp_bind", tpPayload(tpType, account), new PlatformAnswer() {
            @Override
            public void onAnswer(int code, String msg, JSONObject json) {
                if (code == 0) {
                    listener.onComplete(account[0]);
                } else {
                    listener.onFailed(code, msg, tpType);
                }
            }

            @Override
            public void onError(Exception e) {
                // Transport and parse failures reach onException with XinydUtils.NETWORK_ERROR as
                // the code.
                listener.onException(XinydUtils.NETWORK_ERROR, e);
            }
        });
    }

    public static void tpUnbind(String tpType, final TpUnbindListener listener) {
        // Unbinding needs no provider sign-in, only the session and the type name.
        HashMap<String, String> payload = XinydUtils.sessionPayload();
        payload.put("tp_type", tpType);
        callPlatform("tp_unbind", payload, new PlatformAnswer() {
            @Override
            public void onAnswer(int code, String msg, JSONObject json) {
                if (code == 0) {
                    listener.onComplete();
                } else {
                    listener.onFailed(code, msg);
                }
            }

            @Override
            public void onError(Exception e) {
                // The listener has no exception callback, so failures come as NETWORK_ERROR with
                // the exception's message.
                listener.onFailed(XinydUtils.NETWORK_ERROR, e.getMessage());
            }
        });
    }

    /**
     * Answers a JSON array text of the types bound to the current user.
     */
    public static void getCurrentUserBindedTpTypes(final GetBindedTpTypesListener listener) throws XinydCallMethodBeforeInitException {
        checkInit();
        callPlatform("get_binded_tp_types", XinydUtils.sessionPayload(), new PlatformAnswer() {
            @Override
            public void onAnswer(int code, String msg, JSONObject json) {
                if (code == 0) {
                    // The data array goes back as its JSON text, e.g. ["fb"] for one bound type.
                    listener.onComplete(json.optJSONArray("data").toString());
                } else {
                    listener.onFailed(code, msg);
                }
            }

            @Override
            public void onError(Exception e) {
                listener.onFailed(XinydUtils.NETWORK_ERROR, e.getMessage());
            }
        });
    }

    /**
     * The game info, on that server, of the platform user that this provider account belongs to.
     */
    public static void getTpUserGameInfo(String tpType, String serverId, final GetTpUserGameInfoListener listener) {
        HashMap<String, String> payload = tpPayload(tpType, signIn(tpType));
        // The payload holds the session, the freshly signed-in provider account and the server id.
        payload.put("server_id", serverId);
        callPlatform("get_tp_user_game_info", payload, new PlatformAnswer() {
            @Override
            public void onAnswer(int code, String msg, JSONObject json) {
                if (code == 0) {
                    listener.onSuccess(json.optJSONObject("data").toString());
                } else {
                    // A refusal still hands the listener an empty JSON object text as the player
                    // info.
                    listener.onFailed(msg, code, "{}");
                }
            }

            @Override
            public void onError(Exception e) {
                listener.onException(e);
            }
        });
    }

    public static void setLanguage(String language) {
        // Changes only Constant.language and needs no init.
        Constant.language = language;
    }

    public static void fbShareWithHashTag(boolean isToApp, String title, String link, String des, String imgLink, String tag,
                                          String quote, String playerId, String type, OnFbShareWithHashTagListener listener) {
        // NewFBFunction reports the share's result to the listener before this returns.
        NewFBFunction.getInstance(Constant.activity).share(isToApp, link, tag, quote, listener);
    }

    /**
     * payType "google" opens the pay window; "amazon" and "onestore" buy through their store,
     * each set up once.
     */
    public static void pay(boolean isLandscape, String payType, String serverId, String giftbagId, String giftbagName,
                           String defaultPrice, String googleCurrency, String googlePrice, boolean showGoogle, boolean isSandbox,
                           String channelId, String extra, int currencyAmount, String currencyUnit) {
        // Amazon is set up on its first use in the process. Any payType other than amazon or
        // onestore, not only google, opens the pay window.
        if ("amazon".equals(payType)) {
            if (!amazonReady) {
                AmazonPurchasing.initAmazonPay();
                amazonReady = true;
            }
            AmazonPurchasing.amazonPay(serverId, giftbagId);
        } else if ("onestore".equals(payType)) {
            if (oneStorePurchase == null) {
                oneStorePurchase = new OneStorePurchase(Constant.activity);
            }
            oneStorePurchase.doOneStorePurchase(serverId, giftbagId);
        } else {
            // Stored in the shared PurchaseConstant before the window is built; the price label
            // joins currency and price, e.g. USD and 4.99 give USD 4.99.
            PurchaseConstant.currencyAmount = currencyAmount;
            new VerticalPayWindow(Constant.activity, isLandscape, serverId, giftbagId, giftbagName,
                    googleCurrency + " " + googlePrice, currencyUnit).show();
        }
    }

    public static void buySubscription(String serverId, String giftbagId, String channelId, String extra) {
        // A google order payload, marked with is_subscription 1 and carrying the channel and
        // extra, goes to googlePurchase.
        HashMap<String, String> order = XinydUtils.orderPayload("google", serverId, giftbagId);
        order.put("channel_id", channelId);
        order.put("extra", extra);
        order.put("is_subscription", "1");
        XinydUtils.googlePurchase(order, false);
    }

    /**
     * Times one GET to each URL off the UI thread and answers one JSON object text per URL:
     * {"url", "success" (an answer came), "time" (milliseconds)}. isReport is for the platform's
     * other builds.
     */
    public static void reportMessageToBackupPlatformWithPingAddress(final String[] urls, boolean isReport,
                                                                    final OnReportPingResultListener listener) {
        // Each call starts its own thread and client; with 3-second connect and read timeouts, a
        // silent host costs each URL a few seconds.
        new Thread(new Runnable() {
            @Override
            public void run() {
                OkHttpClient client = new OkHttpClient.Builder().connectTimeout(3, TimeUnit.SECONDS)
                        .readTimeout(3, TimeUnit.SECONDS).build();
                JSONArray results = new JSONArray();
                for (String url : urls) {
                    long start = System.currentTimeMillis();
                    boolean success;
                    // Any answer, a 404 or 500 included, counts as success, and try-with-resources
                    // closes it. A malformed URL throws from the builder and counts as a failure.
                    try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
                        success = true;
                    } catch (Exception e) {
                        success = false;
                    }
                    try {
                        JSONObject result = new JSONObject();
                        result.put("url", url);
                        result.put("success", success);
                        // Elapsed wall time includes a failure's wait, so a connect timeout shows
                        // roughly 3000.
                        result.put("time", System.currentTimeMillis() - start);
                        // The array holds each result as a JSON text string, not as a nested
                        // object.
                        results.put(result.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Called on the worker thread; an empty urls array answers an empty array.
                listener.onComplete(results);
            }
        }).start();
    }

    /**
     * onAnswer gets every answer that parses, error codes included; onError gets only transport
     * and parse failures.
     */
    private interface PlatformAnswer {
        void onAnswer(int code, String msg, JSONObject json);

        void onError(Exception e);
    }

    /**
     * A platform call on a worker thread; an unreachable platform or an answer that is no JSON
     * object goes to onError.
     */
    private static void callPlatform(String method, HashMap<String, String> payload, final PlatformAnswer answer) {
        XinydUtils.callPlatform(method, payload, new XinydUtils.OnPlatformAnswer() {
            @Override
            public void onAnswer(String result) {
                JSONObject json;
                try {
                    // E.g. an HTML error page is no JSON object and goes to onError.
                    json = new JSONObject(result);
                } catch (JSONException e) {
                    answer.onError(e);
                    return;
                }
                // A missing error_code becomes -1 and a missing error_msg an empty string, so such
                // an answer never counts as success.
                answer.onAnswer(json.optInt("error_code", -1), json.optString("error_msg", ""), json);
            }

            @Override
            public void onUnreachable(IOException e) {
                answer.onError(e);
            }
        });
    }

    public interface XydLoginListener {
        void onComplete(XinydResponse response, XinydUser user);

        void onFail(int code, String msg);

        void onException(XinydLoginException e);
    }

    /**
     * In tpBind, onException always has XinydUtils.NETWORK_ERROR as its code.
     */
    public interface TpBindListener {
        void onComplete(String tpUid);

        void onException(int code, Exception e);

        void onFailed(int code, String msg, String tpType);
    }

    public interface TpUnbindListener {
        void onComplete();

        void onFailed(int code, String msg);
    }

    public interface GetBindedTpTypesListener {
        void onComplete(String tpTypes);

        void onFailed(int code, String msg);
    }

    /**
     * onFailed takes the message before the code, unlike the other listeners.
     */
    public interface GetTpUserGameInfoListener {
        void onSuccess(String playerInfo);

        void onFailed(String msg, int code, String playerInfo);

        void onException(Exception e);
    }

    public interface OnFbShareWithHashTagListener {
        void onSuccess();

        void onFailed();

        void onCancel();
    }

    /**
     * results holds one JSON object text per URL, in the order of the urls array.
     */
    public interface OnReportPingResultListener {
        void onComplete(JSONArray results);
    }
}
