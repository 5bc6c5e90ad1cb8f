/*
 * Builds one row view for each entry in the shared PurchaseConstant.defaultPayMethods list and
 * marks the row at mSelectedIndex as selected. Left to right, each row holds a tip icon, the
 * method's icon loaded from a downloaded image folder, the method name with an optional balance
 * line and bonus badge, and a selection marker. changePayMethod stores a new selection and
 * currency, then asks the list to redraw, so every row is rebuilt with the new state. Tapping a
 * visible tip icon opens a notice window and calls onClosed(false) on the listener.
 */
package com.bravalio.platform.android.newpay.vertical.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Environment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.newpay.model.Currency;
import com.bravalio.platform.android.newpay.model.PayMethod;
import com.bravalio.platform.android.newpay.model.PurchaseConstant;
import com.bravalio.platform.android.newpay.model.PurchaseUtils;
import com.bravalio.platform.android.newpay.model.VirtualBalance;
import com.bravalio.platform.android.newpay.vertical.VerticalPayWindow;
import com.bravalio.platform.android.newpay.vertical.widget.MyCardNoticeWindow;
import com.bravalio.platform.android.newpay.vertical.widget.WebATMNoticeWindow;
import com.bravalio.platform.android.utility.XinydPictureUtils;

import java.util.ArrayList;

public class DefaultPayMethodsAdapter extends BaseAdapter {
    private Activity mActivity; 
    /**
     * Position of the highlighted row. It starts at 0, so the first method is marked until
     * changePayMethod is called.
     */
    private int mSelectedIndex = 0;
    /**
     * Currency id used to choose which balance entry appears in a row's name text.
     */
    private String mCurrentCurrencyId;
    /**
     * Handed on to the notice windows, and told onClosed(false) when one is opened. It may be
     * null, which the click handler checks.
     */
    private VerticalPayWindow.OnControlWindowListener mOnControlWindowListener = null; 

    public DefaultPayMethodsAdapter(Activity activity, String currentCurrencyId, VerticalPayWindow.OnControlWindowListener listener) {
        mActivity = activity;
        mCurrentCurrencyId = currentCurrencyId;
        mOnControlWindowListener = listener;
    }

    /**
     * notifyDataSetChanged makes the list call getView again, so every visible row re-reads both
     * new values rather than only the two rows that changed.
     */
    public void changePayMethod(int index, String currentCurrencyId) {
        mSelectedIndex = index;
        mCurrentCurrencyId = currentCurrencyId;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // getCount and getItem read the shared static list directly, so a change to that list
        // shows up on the next redraw.
        return PurchaseConstant.defaultPayMethods.size();
    }

    @Override
    public Object getItem(int position) {
        return PurchaseConstant.defaultPayMethods.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row view is built on every call and convertView is never reused. The position must
        // be a valid index into defaultPayMethods.
        final PayMethod payMethod = PurchaseConstant.defaultPayMethods.get(position);

        LinearLayout main = new LinearLayout(mActivity);
        // The row uses AbsListView.LayoutParams because its parent is a list view, which expects
        // that type on the views it holds.
        main.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, PurchaseUtils.getPXWidth(mActivity, 120)));
        main.setBackgroundColor(Color.WHITE);
        main.setOrientation(LinearLayout.HORIZONTAL);
        main.setGravity(Gravity.CENTER_VERTICAL);

        ImageView tipImage = new ImageView(mActivity);
        tipImage.setLayoutParams(new LinearLayout.LayoutParams(PurchaseUtils.getPXHeight(mActivity, 36), PurchaseUtils.getPXHeight(mActivity, 36)));
        tipImage.setBackgroundDrawable(XinydPictureUtils.getDrawableFromResource(mActivity, "paymthod_tip"));
        // Only the codes web_atm and mycard_ingame, compared ignoring case, show the tip. Other
        // rows use INVISIBLE rather than GONE, so the icon keeps its width and the icon and name
        // columns line up across rows.
        if (payMethod.getMethodCode().equalsIgnoreCase("web_atm") || payMethod.getMethodCode().equalsIgnoreCase("mycard_ingame")) {
            tipImage.setVisibility(View.VISIBLE);
        } else {
            tipImage.setVisibility(View.INVISIBLE);
        }
        tipImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                 // The click can only come from a visible tip, so the else branch is the web_atm
                 // case.
                 if (payMethod.getMethodCode().equalsIgnoreCase("mycard_ingame")) {
                     MyCardNoticeWindow mnm = new MyCardNoticeWindow(mActivity, mOnControlWindowListener); 
                     mnm.showWindow();
                 } else {
                     WebATMNoticeWindow wnw = new WebATMNoticeWindow(mActivity, mOnControlWindowListener);
                     wnw.showWindow();
                 }

                 if (mOnControlWindowListener != null) {
                     mOnControlWindowListener.onClosed(false);
                 }
            }
        });

        ImageView payIcon = new ImageView(mActivity);
        LinearLayout.LayoutParams payIconLP = new LinearLayout.LayoutParams(PurchaseUtils.getPXHeight(mActivity, 162), PurchaseUtils.getPXHeight(mActivity, 72));
        payIconLP.setMargins(PurchaseUtils.getPXHeight(mActivity, 17), 0, 0, 0);
        payIcon.setLayoutParams(payIconLP);
        // The icon file is looked up as <methodIcon>.png under pay/image/ in the external
        // Downloads files folder of Constant.activity, not of mActivity.
        Drawable drawable = XinydPictureUtils.getDrawable(Constant.activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/pay/image/", payMethod.getMethodIcon() + ".png");
        payIcon.setBackgroundDrawable(drawable);

        LinearLayout payNameLayout = new LinearLayout(mActivity);
        payNameLayout.setOrientation(LinearLayout.VERTICAL); 
        LinearLayout.LayoutParams payNameLayoutParams = new LinearLayout.LayoutParams(PurchaseUtils.getPXHeight(mActivity, 555), LinearLayout.LayoutParams.WRAP_CONTENT);
        payNameLayoutParams.setMargins(PurchaseUtils.getPXHeight(mActivity, 17), 0, 0, 0);
        payNameLayout.setLayoutParams(payNameLayoutParams);
        payNameLayout.setGravity(Gravity.LEFT); 

        TextView payName = new TextView(mActivity);
        payName.setTextSize(TypedValue.COMPLEX_UNIT_PX, PurchaseUtils.getPXWidth(mActivity, 45));
        payName.setTextColor(Color.BLACK);
        // The name text has three cases. With no balance record for the method's paymentUniqueId,
        // it is the bare name. With a record that has no currencies, it shows a balance of 0.
        // Otherwise it shows the currency matching mCurrentCurrencyId, or the first currency when
        // none match.
        String text = "";
        String paymentUniqueId = payMethod.getPaymentUniqueId();
        VirtualBalance virBalance = PurchaseConstant.allVirBalance.get(paymentUniqueId);
        if (virBalance != null) {
            ArrayList<Currency> currencyList = virBalance.getCurrencyList();
            if (currencyList.size() > 0) {
                for (int i = 0; i < currencyList.size(); i++) {
                    Currency currency = currencyList.get(i);
                    // Example: currencies [A:5, B:9] with current id B give the name, a newline,
                    // the show_balance words and "9 )". With current id C, the fallback below
                    // shows A's 5.
                    if (mCurrentCurrencyId.equals(currency.getCurrencyId())){
                        text = payMethod.getMethodName() + "\n" + PurchaseUtils.getWords("show_balance") + currency.getCurrencyCount() + " )";
                        break;
                    }
                }

                // text is still empty here only when no currency in the list matched the current
                // id.
                if (TextUtils.isEmpty(text)) {
                    text = payMethod.getMethodName() + "\n" + PurchaseUtils.getWords("show_balance") + currencyList.get(0).getCurrencyCount() + " )";
                }
            } else {
                text = payMethod.getMethodName() + "\n" + PurchaseUtils.getWords("show_balance") + "0 )";
            }
        } else {
             text = payMethod.getMethodName();
        }
        payName.setText(text);

        TextView bonusText = new TextView(mActivity);
        LinearLayout.LayoutParams bonusTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        bonusText.setLayoutParams(bonusTextParams);
        bonusText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PurchaseUtils.getPXWidth(mActivity, 30));
        bonusText.setTextColor(Color.WHITE);
        bonusText.setPadding(PurchaseUtils.getPXWidth(mActivity, 10), 0, PurchaseUtils.getPXWidth(mActivity, 10), 0);
        GradientDrawable bonusTextBackground = new GradientDrawable();
        bonusTextBackground.setColor(0xFFFD7523);
        bonusTextBackground.setCornerRadii(new float[]{
                PurchaseUtils.getPXHeight(mActivity, 5), 
                PurchaseUtils.getPXHeight(mActivity, 5), 
                PurchaseUtils.getPXHeight(mActivity, 5), 
                PurchaseUtils.getPXHeight(mActivity, 5),
                PurchaseUtils.getPXHeight(mActivity, 5), 
                PurchaseUtils.getPXHeight(mActivity, 5), 
                PurchaseUtils.getPXHeight(mActivity, 5), 
                PurchaseUtils.getPXHeight(mActivity, 5)});
        bonusText.setBackgroundDrawable(bonusTextBackground);
        // The badge label depends on Constant.language. Only zh_TW gets a translated label; en_EN
        // and every other value get Bonus.
        String language = Constant.language;
        switch (language) {
            case "zh_TW":
                bonusText.setText("额外赠送");
                break;
            case "en_EN":
                bonusText.setText("Bonus");
                break;
            default:
                bonusText.setText("Bonus");
                break;
        }

        
        // The bonus badge is added under the name only when the method's rebate rate times the
        // shared currencyAmount is positive. A zero rate or zero amount leaves just the name.
        if (payMethod.getRebateRate()*PurchaseConstant.currencyAmount > 0) {
            payNameLayout.addView(payName);
            payNameLayout.addView(bonusText);
        } else {
            payNameLayout.addView(payName);
        }

        ImageView selected = new ImageView(mActivity);
        LinearLayout.LayoutParams selectedLP = new LinearLayout.LayoutParams(PurchaseUtils.getPXHeight(mActivity, 50), PurchaseUtils.getPXHeight(mActivity, 50));
        selected.setLayoutParams(selectedLP);
        // Only the row at mSelectedIndex gets the selected marker. If that index is outside the
        // list, every row shows unselected.
        if (position == mSelectedIndex) {
            selected.setBackgroundDrawable(XinydPictureUtils.getDrawableFromResource(mActivity, "pay_method_selected"));
        } else {
            selected.setBackgroundDrawable(XinydPictureUtils.getDrawableFromResource(mActivity, "pay_method_unselected"));
        }

        // The order of these calls fixes the left-to-right order of the row's parts.
        main.addView(tipImage);
        main.addView(payIcon);
        main.addView(payNameLayout);
        main.addView(selected);

        return main;
    }
}
