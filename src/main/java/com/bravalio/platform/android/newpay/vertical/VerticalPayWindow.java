/*
 * Shows one giftbag for purchase and pays for it with the method the user picks from
 * PurchaseConstant.defaultPayMethods. The tapped row index is kept in mSelectedIndex and handed to
 * DefaultPayMethodsAdapter, and the pay button later reads the method at that same index from
 * PurchaseConstant, so the adapter and the static list must stay in the same order. The adapter
 * gets an OnControlWindowListener, so windows it opens can hide this dialog and bring it back.
 */
package com.bravalio.platform.android.newpay.vertical;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bravalio.platform.android.newpay.model.PayMethod;
import com.bravalio.platform.android.newpay.model.PurchaseConstant;
import com.bravalio.platform.android.newpay.model.PurchaseUtils;
import com.bravalio.platform.android.newpay.vertical.adapter.DefaultPayMethodsAdapter;
import com.bravalio.platform.android.utility.XinydToastUtil;
import com.bravalio.platform.android.utility.XinydUtils;

import org.json.JSONObject;

/**
 * The pay window of a giftbag: its name and price, the pay methods of PurchaseConstant with the
 * chosen one marked, and a pay button that pays with it. Google Play pays in the app; any other
 * method gets an order whose payment page the platform names, opened in the browser.
 */
public class VerticalPayWindow extends Dialog {
    private final Activity mActivity;
    private final String mServerId;
    private final String mGiftbagId;
    private final String mCurrencyId;
    private final DefaultPayMethodsAdapter mAdapter;
    /**
     * Index into PurchaseConstant.defaultPayMethods; 0 picks the first method until the user taps
     * another.
     */
    private int mSelectedIndex = 0;

    public VerticalPayWindow(Activity activity, boolean isLandscape, String serverId, String giftbagId, String giftbagName,
                             String price, String currencyId) {
        super(activity);
        mActivity = activity;
        mServerId = serverId;
        mGiftbagId = giftbagId;
        mCurrencyId = currencyId;
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout main = new LinearLayout(activity);
        main.setOrientation(LinearLayout.VERTICAL);
        main.setBackgroundColor(Color.WHITE);

        TextView title = new TextView(activity);
        title.setTextColor(Color.BLACK);
        // Text size is 50 design pixels scaled to the screen width, e.g. 50 * 720 / 1080 = 33 px
        // on a 720-wide screen.
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, PurchaseUtils.getPXWidth(activity, 50));
        title.setText(PurchaseUtils.getWords("pay_title") + "\n" + giftbagName + "  " + price);
        main.addView(title);

        mAdapter = new DefaultPayMethodsAdapter(activity, currencyId, new OnControlWindowListener() {
            @Override
            public void onClosed(boolean reopen) {
                // hide, rather than dismiss, keeps the same dialog and its selection so that show
                // can bring it back unchanged.
                if (reopen) {
                    show();
                } else {
                    hide();
                }
            }
        });
        ListView methods = new ListView(activity);
        methods.setAdapter(mAdapter);
        methods.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mSelectedIndex = position;
                mAdapter.changePayMethod(position, mCurrencyId);
            }
        });
        // Height 0 with weight 1 makes the list fill the space between the title and the pay
        // button, so the button stays on screen however long the list is.
        main.addView(methods, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        Button pay = new Button(activity);
        pay.setText(PurchaseUtils.getWords("pay_button"));
        pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                payWithSelectedMethod();
            }
        });
        main.addView(pay);

        setContentView(main);
        // Landscape uses 640 design pixels of width, e.g. 640 * 2400 / 1080 = 1422 px on a
        // 2400-wide screen; portrait fills the width, and the height fills the screen in both.
        getWindow().setLayout(isLandscape ? PurchaseUtils.getPXWidth(activity, 640) : ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
    }

    private void payWithSelectedMethod() {
        // Guards an empty list, or one replaced by a shorter list from initPayParams after the row
        // was tapped; the tap on pay is then ignored.
        if (mSelectedIndex >= PurchaseConstant.defaultPayMethods.size()) {
            return;
        }
        PayMethod method = PurchaseConstant.defaultPayMethods.get(mSelectedIndex);
        // The dialog closes before the order starts, so any error shows as a toast over the game.
        dismiss();
        // The method code decides the path, case-insensitively: google buys through Play Billing
        // inside the app, and every other code gets a platform order.
        if ("google".equalsIgnoreCase(method.getMethodCode())) {
            XinydUtils.doNewGooglePurchase(mServerId, mGiftbagId);
            return;
        }
        XinydUtils.initialUniqueOrder(method.getMethodCode(), mServerId, mGiftbagId, new XinydUtils.OnInitialUniqueOrderListener() {
            @Override
            public void onSuccess(String result) {
                // onSuccess runs on the request's worker thread and receives the platform's answer
                // text, which may still be an error.
                try {
                    JSONObject json = new JSONObject(result);
                    // A missing error_code reads as -1; the toast shows the platform's error_msg,
                    // or getpaymentFailed when it has none.
                    if (json.optInt("error_code", -1) != 0) {
                        XinydToastUtil.showMessage(mActivity, json.optString("error_msg", XinydUtils.getWords("getpaymentFailed")));
                        return;
                    }
                    final String payUrl = json.getJSONObject("data").getString("pay_url");
                    // The browser is started from the UI thread; the toasts need no such step
                    // because XinydToastUtil posts them itself.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            XinydUtils.openBrowser(payUrl);
                        }
                    });
                } catch (Exception e) {
                    XinydToastUtil.showMessage(mActivity, XinydUtils.getWords("getpaymentFailed"));
                }
            }

            @Override
            public void onFailed(String errorMsg) {
                // Called when the platform cannot be reached; errorMsg is then the
                // getpaymentFailed text.
                XinydToastUtil.showMessage(mActivity, errorMsg);
            }
        });
    }

    /**
     * A window over this one tells it to hide (false) and, once closed, to show again (true).
     */
    public interface OnControlWindowListener {
        void onClosed(boolean reopen);
    }
}
