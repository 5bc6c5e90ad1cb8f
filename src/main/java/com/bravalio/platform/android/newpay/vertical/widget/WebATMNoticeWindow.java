/*
 * Shows the WebATM notice, the webatm_notice string, through NoticeWindow, whose close button
 * brings the pay window back.
 */
package com.bravalio.platform.android.newpay.vertical.widget;

import android.app.Activity;

import com.bravalio.platform.android.newpay.vertical.VerticalPayWindow;

/**
 * The notice of the WebATM pay method.
 */
public class WebATMNoticeWindow extends NoticeWindow {
    public WebATMNoticeWindow(Activity activity, VerticalPayWindow.OnControlWindowListener listener) {
        super(activity, listener, "webatm_notice");
    }
}
