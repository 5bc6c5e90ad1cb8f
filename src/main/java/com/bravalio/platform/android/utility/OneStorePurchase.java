/*
 * Wraps the ONE store PurchaseClient to buy in-app products and report each purchase to the
 * platform server. The constructor connects the client and starts a billing support check on the
 * UI thread. doOneStorePurchase first asks the server for an order, then buy starts the store flow
 * with that order number as the developer payload. Purchases returned by the flow, and leftover
 * purchases found by queryPurchase, go to completeOneStoreOrder, which posts them on a worker
 * thread and records the outcome through OneStoreOrderDBManager. The host must forward
 * onActivityResult and call onDestory.
 */
package com.bravalio.platform.android.utility;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.onestore.iap.api.IapEnum;
import com.onestore.iap.api.IapResult;
import com.onestore.iap.api.PurchaseClient;
import com.onestore.iap.api.PurchaseData;
import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.model.OneStoreOrder;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class OneStorePurchase {
    /**
     * API version passed to every PurchaseClient call in this class.
     */
    private int IAP_API_VERSION = 5;
    /**
     * Request code for the purchase screen. onActivityResult forwards only results that carry this
     * code.
     */
    private int PURCHASE_REQUEST_CODE = 531;
    private Activity mActivity;
    private PurchaseClient mPurchaseClient;
    /**
     * Set to true by the asynchronous support check. It stays false while the check has not
     * returned or after it fails, and BillingErrorMsg then holds the reason.
     */
    private boolean isBillingSupported = false;
    private String BillingErrorMsg = "";
    /**
     * Order number used by completeOneStoreOrder when a purchase carries no developer payload.
     */
    private String orderSn = "";

    public OneStorePurchase(final Activity activity) {
        mActivity = activity;
        PurchaseClient.ServiceConnectionListener mServiceConnectionListener = new PurchaseClient.ServiceConnectionListener() {
            @Override
            public void onConnected() {
                XinydUtils.logE("one store connected");
            }

            @Override
            public void onDisconnected() {
                XinydUtils.logE("one store disconnected");
            }

            @Override
            public void onErrorNeedUpdateException() {
                // When the store app needs an update or install, the store's own update or install
                // flow is launched from the given activity.
                PurchaseClient.launchUpdateOrInstallFlow(activity);
            }
        };

        // The client is built with the app's public key from Constant and connected at once. The
        // support check is then posted to the UI thread.
        mPurchaseClient = new PurchaseClient(activity, Constant.OneStoreBase64PublicKey);
        mPurchaseClient.connect(mServiceConnectionListener);

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                isBillingSupported();
            }
        });
    }

    private void isBillingSupported() {
        // The outcome only lands in fields: success sets isBillingSupported, and each error case
        // stores either a Korean user message or the IapResult text in BillingErrorMsg.
        mPurchaseClient.isBillingSupportedAsync(IAP_API_VERSION, new PurchaseClient.BillingSupportedListener() {
            @Override
            public void onSuccess() {
                // 상품 구매가 가능한 상태
                isBillingSupported = true;
            }

            @Override
            public void onError(IapResult result) {
                // 상품 구매가 불가능한 상태
                BillingErrorMsg = result.toString();
            }

            @Override
            public void onErrorRemoteException() {
                // 원스토어 서비스와 연결에 실패한 경우 발생
                XinydUtils.logE("无法连接ONE store服务");
                BillingErrorMsg = "원스토어 서비스에 연결할 수 없습니다.";
            }

            @Override
            public void onErrorSecurityException() {
                // 거래를 요청하는 앱이 정상적인 앱이 아닌 경우 발생
                 XinydUtils.logE("应用状态异常下请求支付");
                BillingErrorMsg = "게임 앱 사용에 오류를 확인였습니다.";
            }

            @Override
            public void onErrorNeedUpdateException() {
                // 원스토어 업데이트 또는 설치로의 진행 요청시 발생
                XinydUtils.logE("需要更新ONE store客户端");
                BillingErrorMsg = "원스토어 클라이언트를 업데이트하여야 합니다.";
            }
        });
    }

    /**
     * Asks the store on the UI thread for the in-app purchases it still holds and reports each one
     * through completeOneStoreOrder, so a purchase found here is sent to the server again. All
     * error callbacks do nothing.
     */
    public void queryPurchase() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PurchaseClient.QueryPurchaseListener mQueryPurchaseListener = new PurchaseClient.QueryPurchaseListener() {

                    @Override
                    public void onSuccess(List<PurchaseData> purchaseDataList, String productType) {
                        // Only results for the IN_APP product type are handled; results for any
                        // other type are dropped.
                        if (IapEnum.ProductType.IN_APP.getType().equalsIgnoreCase(productType)) {
                            for (PurchaseData purchaseData : purchaseDataList) {
                                // 상품 아이템이 소비 가능한 상태인 경우
                                completeOneStoreOrder(purchaseData);
                            }
                        }
                    }

                    @Override
                    public void onError(IapResult result) {
                        // 상품 조회가 불가능한 상태
                    }

                    @Override
                    public void onErrorRemoteException() {
                        // 원스토어 서비스와 연결에 실패한 경우 발생
                    }

                    @Override
                    public void onErrorSecurityException() {
                        // 거래를 요청하는 앱이 정상적인 앱이 아닌 경우 발생
                    }

                    @Override
                    public void onErrorNeedUpdateException() {
                        // 원스토어 업데이트 또는 설치로의 진행 요청시 발생
                    }
                };

                String productType = IapEnum.ProductType.IN_APP.getType();
                mPurchaseClient.queryPurchasesAsync(IAP_API_VERSION, productType, mQueryPurchaseListener);
            }
        });
    }

    /**
     * Runs the store purchase screen on the UI thread for productId. orderId is passed as the
     * developer payload, which completeOneStoreOrder later reads back to match the purchase to its
     * order. The product name and game user id are sent empty, and promotions are off.
     */
    public void buy(final String orderId, final String productId) {
        // 상품 구매를 요청합니다.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String productName = "";
                String productType = IapEnum.ProductType.IN_APP.getType();
                String gameUserId = "";
                boolean promotionApplicable = false;
                mPurchaseClient.launchPurchaseFlowAsync(IAP_API_VERSION, mActivity, PURCHASE_REQUEST_CODE, productId, productName, productType, orderId, gameUserId, promotionApplicable, new PurchaseClient.PurchaseFlowListener() {
                    // On success the store has charged the user, and the purchase is reported the
                    // same way as a queried one.
                    @Override
                    public void onSuccess(PurchaseData purchaseData) {
                        // 결제가 정상적으로 완료된 상태
                        completeOneStoreOrder(purchaseData);
                    }

                    // Each failure below shows a toast on Constant.activity: either the IapResult
                    // text or a fixed Korean message, and nothing is retried.
                    @Override
                    public void onError(IapResult result) {
                        // 결제가 정상적으로 완료되지 않은 상태
                        XinydToastUtil.showMessage(Constant.activity, result.toString());
                    }

                    @Override
                    public void onErrorRemoteException() {
                        // 원스토어 서비스와 연결에 실패한 경우 발생
                        XinydUtils.logE("无法连接ONE store服务");
                        XinydToastUtil.showMessage(Constant.activity, "원스토어 서비스에 연결할 수 없습니다.");
                    }

                    @Override
                    public void onErrorSecurityException() {
                        // 거래를 요청하는 앱이 정상적인 앱이 아닌 경우 발생
                         XinydUtils.logE("应用状态异常下请求支付");
                        XinydToastUtil.showMessage(Constant.activity, "게임 앱 사용에 오류를 확인였습니다.");
                    }

                    @Override
                    public void onErrorNeedUpdateException() {
                        // 원스토어 업데이트 또는 설치로의 진행 요청시 발생
                        XinydUtils.logE("需要更新ONE store客户端");
                        XinydToastUtil.showMessage(Constant.activity, "원스토어 클라이언트를 업데이트하여야 합니다.");
                    }
                });
            }
        });

    }

    /**
     * Recovers the order number from the developer payload set in buy, falling back to orderSn
     * when the payload is empty. It then reports the order with the store's purchase id and
     * product id.
     */
    private void completeOneStoreOrder(PurchaseData purchaseData) {
        XinydUtils.logE("purchaseData: "+purchaseData.toString());
        String orderId = "";
        if (TextUtils.isEmpty(purchaseData.getDeveloperPayload())) {
            orderId = orderSn;
        } else {
            orderId = purchaseData.getDeveloperPayload();
        }
        String purchaseId = purchaseData.getPurchaseId();
        String productId = purchaseData.getProductId();
        completeOneStoreOrder(orderId, purchaseId, productId);
    }

    /**
     * The server call blocks, so it runs on a new thread. Each call starts its own thread, so
     * reporting the same purchase twice sends two requests.
     */
    public void completeOneStoreOrder(final String orderId, final String purchaseId, final String productId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Fields for the complete_onestore_order_new action. is_sandbox carries
                // Constant.purchaseExtra exactly as stored.
                HashMap<String, String> payload = new HashMap<String, String>();
                payload.put("os_type", "android");
                payload.put("appid", Constant.OneStoreAppId);
                payload.put("order_sn", orderId);
                payload.put("package_name", Constant.packageName);
                payload.put("purchase_id", purchaseId);
                payload.put("third_product_id", productId);
                payload.put("is_sandbox", Constant.purchaseExtra);

                try {
                    String response = XinydUtils.makeRequest(Constant.platformURL, payload, "complete_onestore_order_new");
                    JSONObject json = new JSONObject(response);
                    // getInt throws when error_code is missing, and that case ends in the catch
                    // below.
                    int retcode = json.getInt("error_code");
                    XinydUtils.logE("order_sn:"+orderId+",r:" + response);
                    // A non-zero error_code stores the order with status 1 and shows the
                    // offerFailed message; zero stores it with status 2. In both cases the last
                    // field is 1 when purchaseExtra is non-empty and 0 otherwise.
                    if (retcode != 0) {
                        OneStoreOrder order = new OneStoreOrder(Constant.CURRENT_USER.getUserId(), orderId, purchaseId, productId, 1, !TextUtils.isEmpty(Constant.purchaseExtra) ? 1: 0);
                        OneStoreOrderDBManager.updateOneStoreOrder(mActivity, order);
                        // The toast is posted to the UI thread because this code runs on the
                        // worker thread.
                        Constant.activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                XinydToastUtil.showMessage(Constant.activity, XinydUtils.getWords("offerFailed"));
                            }
                        });
                    } else {
                        OneStoreOrder order = new OneStoreOrder(Constant.CURRENT_USER.getUserId(), orderId, purchaseId, productId, 2, !TextUtils.isEmpty(Constant.purchaseExtra) ? 1: 0);
                        OneStoreOrderDBManager.updateOneStoreOrder(mActivity, order);
                    }

                } catch (Exception e) {
                    XinydToastUtil.showMessage(Constant.activity, e.getMessage()); 
                }
            }
        }).start();
    }

    /**
     * First step of a purchase: the server creates an order for serverId and giftbagId. Only a
     * reply with error_code 0 goes on to buy, using the returned third_product_id and order_sn; a
     * missing field becomes an empty string.
     */
    public void doOneStorePurchase(String serverId, String giftbagId) {
        XinydUtils.initialUniqueOrder("onestore", serverId, giftbagId, new XinydUtils.OnInitialUniqueOrderListener() {
            @Override
            public void onSuccess(String result) {
                XinydUtils.logE("do onestore purchase res: "+result);
                try {
                    JSONObject json = new JSONObject(result);
                    // The default of -1 means a reply without error_code counts as a failure.
                    if (json.optInt("error_code", -1) == 0) {
                        JSONObject data = json.getJSONObject("data");
                        String productId = data.optString("third_product_id", "");
                        String orderId = data.optString("order_sn", "");
                        buy(orderId, productId);
                    } else {
                        // Shows the server's error_msg, or a fixed Chinese message when that field
                        // is missing.
                        XinydToastUtil.showMessage(Constant.activity, json.optString("error_msg", "創建訂單失敗"));
                    }
                } catch (Exception e) {
                    XinydToastUtil.showMessage(Constant.activity, e.getMessage()); 
                }
            }

            @Override
            public void onFailed(String errorMsg) {
                XinydToastUtil.showMessage(Constant.activity, errorMsg); 
            }
        });
    }

    /**
     * Only successful results with PURCHASE_REQUEST_CODE are handed to the client, which completes
     * the flow started in buy. A cancelled result is not forwarded here.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PURCHASE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            mPurchaseClient.handlePurchaseData(data);
        }
    }

    private interface OnCreateOrderListener {
        void onSuccess(String result);

        void onFailed(int errorCode, String errorMsg);
    }

    /**
     * Call when the host activity is destroyed, to end the client's connection to the store
     * service.
     */
    public void onDestory() {
        if (mPurchaseClient != null) {
            mPurchaseClient.terminate();
        }
    }
}
