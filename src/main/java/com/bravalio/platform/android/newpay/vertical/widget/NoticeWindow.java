/*
 * Shows a pay method's notice text, looked up by string resource name, in a plain dialog over the
 * pay window. Each subclass picks the key; showWindow builds the content and shows it. The close
 * button dismisses the notice and calls onClosed(true) so the pay window shows itself again.
 */
package com.bravalio.platform.android.newpay.vertical.widget;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravalio.platform.android.newpay.model.PurchaseUtils;
import com.bravalio.platform.android.newpay.vertical.VerticalPayWindow;

/**
 * A pay method's notice over the pay window, with a close button that closes it and tells the pay
 * window to show again.
 */
public class NoticeWindow extends Dialog {
    private final Activity mActivity;
    private final VerticalPayWindow.OnControlWindowListener mListener;
    private final String mNoticeKey;

    /**
     * Package-private, so the notice windows of this package create it, each passing its own
     * resource key.
     */
    NoticeWindow(Activity activity, VerticalPayWindow.OnControlWindowListener listener, String noticeKey) {
        super(activity);
        mActivity = activity;
        mListener = listener;
        mNoticeKey = noticeKey;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /**
     * Builds the views anew on each call, and setContentView replaces any earlier content instead
     * of stacking it.
     */
    public void showWindow() {
        LinearLayout main = new LinearLayout(mActivity);
        main.setOrientation(LinearLayout.VERTICAL);
        main.setBackgroundColor(Color.WHITE);

        TextView notice = new TextView(mActivity);
        notice.setTextColor(Color.BLACK);
        // A key with no string resource shows the key itself.
        notice.setText(PurchaseUtils.getWords(mNoticeKey));
        main.addView(notice);

        Button close = new Button(mActivity);
        close.setText(PurchaseUtils.getWords("close_button"));
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // With a null listener, closing only dismisses the notice.
                if (mListener != null) {
                    mListener.onClosed(true);
                }
            }
        });
        main.addView(close);

        setContentView(main);
        show();
    }
}
