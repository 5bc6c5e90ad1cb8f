/*
 * Fetches one channel's pay methods and the user's balances from the platform, saves every
 * method's icon into the app's download folder, then replaces the lists in PurchaseConstant that
 * the pay window reads. The call returns at once, and the answer is handled on the worker thread
 * of XinydUtils.callPlatform, so the icon downloads also run off the UI thread. Both lists are
 * built locally and assigned only after the whole answer has parsed and every icon has been saved,
 * so any failure keeps the previous lists.
 */
package com.bravalio.platform.android.newpay.request;

import android.os.Environment;

import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.newpay.model.Currency;
import com.bravalio.platform.android.newpay.model.PayMethod;
import com.bravalio.platform.android.newpay.model.PurchaseConstant;
import com.bravalio.platform.android.newpay.model.VirtualBalance;
import com.bravalio.platform.android.utility.XinydUtils;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class PurchaseRequest {
    /**
     * Loads the channel's pay methods and the user's virtual balances from the platform into
     * PurchaseConstant, and saves each method's icon where the pay window reads it.
     */
    public static void initPayParams(String channel) {
        // The session uid and token go with the channel; with no user signed in, only the channel
        // is sent.
        HashMap<String, String> payload = XinydUtils.sessionPayload();
        payload.put("channel", channel);
        XinydUtils.requestPlatform("get_pay_methods", payload, new XinydUtils.OnGetResultFromWeb() {
            @Override
            public void onResult(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    // A missing error_code reads as -1, and an unreachable platform comes back as
                    // -233, so both are logged and change nothing.
                    if (json.optInt("error_code", -1) != 0) {
                        XinydUtils.logE("get_pay_methods refused: " + result);
                        return;
                    }
                    JSONObject data = json.getJSONObject("data");
                    // Icons go under the app's external Downloads folder in pay/image; mkdirs does
                    // nothing when the folder already exists.
                    File iconDir = new File(Constant.activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "pay/image");
                    iconDir.mkdirs();

                    ArrayList<PayMethod> methods = new ArrayList<PayMethod>();
                    JSONArray methodsJson = data.getJSONArray("methods");
                    for (int i = 0; i < methodsJson.length(); i++) {
                        JSONObject methodJson = methodsJson.getJSONObject(i);
                        PayMethod method = new PayMethod(methodJson);
                        // Each icon is fetched from its icon_url and written as the method's icon
                        // name plus .png, overwriting an older copy; a failed download throws out
                        // of the loop and drops the whole answer.
                        try (InputStream in = new URL(methodJson.getString("icon_url")).openStream()) {
                            Files.copy(in, new File(iconDir, method.getMethodIcon() + ".png").toPath(), StandardCopyOption.REPLACE_EXISTING);
                        }
                        methods.add(method);
                    }

                    HashMap<String, VirtualBalance> balances = new HashMap<String, VirtualBalance>();
                    JSONArray balancesJson = data.getJSONArray("balances");
                    for (int i = 0; i < balancesJson.length(); i++) {
                        JSONObject balanceJson = balancesJson.getJSONObject(i);
                        JSONArray currenciesJson = balanceJson.getJSONArray("currencies");
                        ArrayList<Currency> currencies = new ArrayList<Currency>();
                        for (int j = 0; j < currenciesJson.length(); j++) {
                            JSONObject currencyJson = currenciesJson.getJSONObject(j);
                            currencies.add(new Currency(currencyJson.getString("currency_id"), currencyJson.getLong("currency_count")));
                        }
                        // Balances are keyed by payment_unique_id; when an id repeats, the last
                        // entry wins.
                        balances.put(balanceJson.getString("payment_unique_id"), new VirtualBalance(currencies));
                    }

                    PurchaseConstant.defaultPayMethods = methods;
                    PurchaseConstant.allVirBalance = balances;
                } catch (Exception e) {
                    XinydUtils.logE("initPayParams failed: " + e);
                }
            }
        });
    }
}
