/*
 * Keeps one process-wide interceptor behind a static instance: init builds it, and loadUrl, both
 * interceptRequest forms and clearCache only forward to it, so init must run before any of them.
 */
package com.bravalio.platform.android.CacheWebView;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

/**
 * The app's one interceptor: MyApplication builds it, MainActivity's WebViewClient calls it.
 */
public class WebViewCacheInterceptorInst {
    private static final WebViewCacheInterceptorInst instance = new WebViewCacheInterceptorInst();
    private WebViewCacheInterceptor mInterceptor;

    public static WebViewCacheInterceptorInst getInstance() {
        return instance;
    }

    public void init(WebViewCacheInterceptor.Builder builder) {
        // Each call builds a new interceptor, with its own Cache over the builder's folder, and
        // replaces the last one.
        mInterceptor = builder.build();
    }

    public void loadUrl(WebView webView, String url) {
        mInterceptor.loadUrl(webView, url);
    }

    public WebResourceResponse interceptRequest(String url) {
        return mInterceptor.interceptRequest(url);
    }

    public WebResourceResponse interceptRequest(WebResourceRequest request) {
        return mInterceptor.interceptRequest(request);
    }

    public void clearCache() {
        mInterceptor.clearCache();
    }
}
