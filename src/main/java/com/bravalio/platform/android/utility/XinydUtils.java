package com.bravalio.platform.android.utility;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.bravalio.platform.android.Constant;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.ByteString;

import org.json.JSONObject;

import standin.PlayBilling;

/**
 * The SDK's helpers: the platform request, orders and Google purchases, the platform calls whose
 * answer text goes to the page unchanged, and the small Android helpers.
 */
public class XinydUtils {
    private static final String TAG = "XinydSDK";

    /**
     * The error code of an answer that never came: the platform could not be reached.
     */
    public static final int NETWORK_ERROR = -233;

    private static final OkHttpClient client = new OkHttpClient();

    public static void logE(String msg) {
        Log.e(TAG, msg);
    }

    /**
     * POSTs the payload as a form, with the method name and the game id, to the platform and
     * returns the answer text. Throws when the platform cannot be reached or answers an HTTP error.
     */
    public static String makeRequest(String url, HashMap<String, String> payload, String method) throws IOException {
        FormBody.Builder form = new FormBody.Builder().add("method", method).add("game_id", String.valueOf(Constant.gameID));
        for (Map.Entry<String, String> entry : payload.entrySet()) {
            form.add(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
        }
        Request request = new Request.Builder().url(url).post(form.build()).build();
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("platform answered HTTP " + response.code());
            }
            return response.body().string();
        }
    }

    /**
     * makeRequest on a worker thread: the answer text, or the reason the platform could not be
     * reached.
     */
    public static void callPlatform(final String method, final HashMap<String, String> payload, final OnPlatformAnswer answer) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String result;
                try {
                    result = makeRequest(Constant.platformURL, payload, method);
                } catch (IOException e) {
                    logE(method + " failed: " + e);
                    answer.onUnreachable(e);
                    return;
                }
                answer.onAnswer(result);
            }
        }).start();
    }

    /**
     * callPlatform for the page: the listener gets the answer text, or, when the platform cannot
     * be reached, {"error_code":-233,"error_msg":...}.
     */
    public static void requestPlatform(String method, HashMap<String, String> payload, final OnGetResultFromWeb listener) {
        callPlatform(method, payload, new OnPlatformAnswer() {
            @Override
            public void onAnswer(String result) {
                listener.onResult(result);
            }

            @Override
            public void onUnreachable(IOException e) {
                listener.onResult("{\"error_code\":" + NETWORK_ERROR + ",\"error_msg\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}");
            }
        });
    }

    /**
     * The current user's uid and token, which the platform asks of every call made for a user.
     */
    public static HashMap<String, String> sessionPayload() {
        HashMap<String, String> payload = new HashMap<String, String>();
        if (Constant.CURRENT_USER != null) {
            payload.put("uid", Constant.CURRENT_USER.getUserId());
            payload.put("token", Constant.CURRENT_USER.getSession().getToken());
        }
        return payload;
    }

    /**
     * A stable id of this device: the hash of its Android id and build fingerprint.
     */
    public static String getDeviceId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return ByteString.encodeUtf8(androidId + "/" + Build.FINGERPRINT).md5().hex();
    }

    public static void initialUniqueOrder(String payType, String serverId, String giftbagId, OnInitialUniqueOrderListener listener) {
        createOrder(orderPayload(payType, serverId, giftbagId), listener);
    }

    public static HashMap<String, String> orderPayload(String payType, String serverId, String giftbagId) {
        HashMap<String, String> payload = sessionPayload();
        payload.put("pay_type", payType);
        payload.put("server_id", serverId);
        payload.put("giftbag_id", giftbagId);
        payload.put("package_name", Constant.packageName);
        return payload;
    }

    /**
     * The platform creates the order; its answer text, {"error_code":0,"data":{"order_sn",
     * "third_product_id"}} or an error, goes to onSuccess, and an unreachable platform to onFailed.
     */
    public static void createOrder(HashMap<String, String> payload, final OnInitialUniqueOrderListener listener) {
        callPlatform("initial_unique_order", payload, new OnPlatformAnswer() {
            @Override
            public void onAnswer(String result) {
                listener.onSuccess(result);
            }

            @Override
            public void onUnreachable(IOException e) {
                listener.onFailed(getWords("getpaymentFailed"));
            }
        });
    }

    public static void doNewGooglePurchase(String serverId, String giftbagId) {
        googlePurchase(orderPayload("google", serverId, giftbagId), true);
    }

    /**
     * Creates the order, buys its product on Google Play, has the platform complete the order with
     * the purchase token, then consumes the purchase (subscriptions are not consumed). Unpaid shows
     * getpaymentFailed, a refused completion offerFailed.
     */
    public static void googlePurchase(HashMap<String, String> order, final boolean consume) {
        createOrder(order, new OnInitialUniqueOrderListener() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    if (json.optInt("error_code", -1) != 0) {
                        XinydToastUtil.showMessage(Constant.activity, json.optString("error_msg", getWords("getpaymentFailed")));
                        return;
                    }
                    JSONObject data = json.getJSONObject("data");
                    String orderSn = data.optString("order_sn", "");
                    String productId = data.optString("third_product_id", "");
                    String purchaseToken = PlayBilling.purchase(Constant.activity, productId, orderSn);
                    if (TextUtils.isEmpty(purchaseToken)) {
                        XinydToastUtil.showMessage(Constant.activity, getWords("getpaymentFailed"));
                        return;
                    }

                    HashMap<String, String> payload = sessionPayload();
                    payload.put("order_sn", orderSn);
                    payload.put("third_product_id", productId);
                    payload.put("purchase_token", purchaseToken);
                    JSONObject complete = new JSONObject(makeRequest(Constant.platformURL, payload, "complete_google_order"));
                    if (complete.optInt("error_code", -1) != 0) {
                        XinydToastUtil.showMessage(Constant.activity, getWords("offerFailed"));
                    } else if (consume) {
                        PlayBilling.consume(purchaseToken);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    XinydToastUtil.showMessage(Constant.activity, getWords("offerFailed"));
                }
            }

            @Override
            public void onFailed(String errorMsg) {
                XinydToastUtil.showMessage(Constant.activity, errorMsg);
            }
        });
    }

    public static void getFacebookFanCount(OnGetResultFromWeb listener) {
        requestPlatform("get_fan_count", new HashMap<String, String>(), listener);
    }

    public static void getTranslateFrontend(String msgID, String time, String sid, String text, String target,
                                            String source, String gameId, OnGetResultFromWeb listener) {
        HashMap<String, String> payload = new HashMap<String, String>();
        payload.put("msg_id", msgID);
        payload.put("time", time);
        payload.put("sid", sid);
        payload.put("text", text);
        payload.put("target", target);
        payload.put("source", source);
        payload.put("game_id", gameId);
        requestPlatform("translate", payload, listener);
    }

    public static void accountLogin(String email, String password, OnGetResultFromWeb listener) {
        HashMap<String, String> payload = new HashMap<String, String>();
        payload.put("email", email);
        payload.put("password", password);
        requestPlatform("account_login", payload, listener);
    }

    public static void anonyUpgrade(String email, String password, String repassword, OnGetResultFromWeb listener) {
        HashMap<String, String> payload = sessionPayload();
        payload.put("email", email);
        payload.put("password", password);
        payload.put("repassword", repassword);
        requestPlatform("anony_upgrade", payload, listener);
    }

    public static void openBrowser(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Constant.activity.startActivity(intent);
    }

    public static boolean selfPermissionGranted(String permission) {
        return Constant.activity.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The string resource of that name; the key itself when there is none.
     */
    public static String getWords(String key) {
        int id = Constant.activity.getResources().getIdentifier(key, "string", Constant.resPackageName);
        return id == 0 ? key : Constant.activity.getString(id);
    }

    public interface OnPlatformAnswer {
        void onAnswer(String result);

        void onUnreachable(IOException e);
    }

    public interface OnGetResultFromWeb {
        void onResult(String result);
    }

    public interface OnGetGamePackageInfoListener {
        void onSuccess();

        void onFailed();
    }

    public interface OnInitialUniqueOrderListener {
        void onSuccess(String result);

        void onFailed(String errorMsg);
    }
}
