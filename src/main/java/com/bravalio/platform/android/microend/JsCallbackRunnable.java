/*
 * Runnable that loads a stored javascript: URL into the shared game WebView; nativeCallJS posts it
 * to the UI thread.
 */
package com.bravalio.platform.android.microend;

public class JsCallbackRunnable implements Runnable{

    private final String jsMethod;

    JsCallbackRunnable(String url) {
        jsMethod = url;
    }

    @Override
    public void run() {
        MicroEndUtils.gameWebView.loadUrl(jsMethod);
    }

}
