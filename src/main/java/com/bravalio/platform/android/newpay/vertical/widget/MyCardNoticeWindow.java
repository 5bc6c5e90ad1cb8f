/*
 * Shows the MyCard notice, the mycard_notice string, through NoticeWindow, whose close button
 * brings the pay window back.
 */
package com.bravalio.platform.android.newpay.vertical.widget;

import android.app.Activity;

import com.bravalio.platform.android.newpay.vertical.VerticalPayWindow;

/**
 * The notice of the MyCard pay method.
 */
public class MyCardNoticeWindow extends NoticeWindow {
    public MyCardNoticeWindow(Activity activity, VerticalPayWindow.OnControlWindowListener listener) {
        super(activity, listener, "mycard_notice");
    }
}
