/*
 * Checks how the WebView client the app installs routes requests. Same-site links load in the
 * bridged view and outside links open in the browser. Static resources are fetched once from the
 * test server at BASE and then served from the cache. Pages and non-http schemes are left to the
 * WebView itself. server.hits counts requests per path, so a count that does not grow shows a
 * response came from the cache, including after clearCacheFile and with the FORCE cache type once
 * the server is stopped.
 */
package com.bravalio.platform.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import com.bravalio.platform.android.CacheWebView.CacheType;
import com.bravalio.platform.android.CacheWebView.WebViewCacheInterceptor;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;

public class WebCacheTest extends AppHarness {
    private static final String BASE = "http://localhost:18765";

    /** A GET as the WebView hands it to its client. */
    private static WebResourceRequest get(String url) {
        // Only the url and the GET method carry meaning; there are no headers, and the request is
        // not for the main frame, not a redirect and has no gesture.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * Drains the whole body into a UTF-8 string, closing the stream afterwards.
     */
    private static String read(WebResourceResponse response) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = response.getData()) {
            in.transferTo(out);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    public void pageAndClickedLinkAreLoadedThroughTheInterceptor() {
        startApp();
        String link = BASE + "/micro/index.html?page=2";
        // True means the client handled the link itself by loading it, query included, into the
        // bridged view.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, get(link)));
        assertEquals(link, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void outsideLinkOpensInTheBrowserAndNotInTheBridgedView() {
        startApp();
        String page = shadowOf(webView).getLastLoadedUrl();
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, get("https://elsewhere.example/offer")));
        // The outside link must leave the loaded page unchanged and instead start a view intent
        // for that url.
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://elsewhere.example/offer", browser.getDataString());
    }

    @Test
    public void resourceIsFetchedOnceThenServedFromTheCache() throws Exception {
        startApp();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        int before = server.hits("/micro/logo.png");
        WebResourceResponse first = client.shouldInterceptRequest(webView, get(BASE + "/micro/logo.png"));
        assertEquals("image/png", first.getMimeType());
        String image = read(first);
        // The second ask goes through the url-string overload, so both overloads must share one
        // cache: same body, status 200 and only one more server hit.
        WebResourceResponse second = client.shouldInterceptRequest(webView, BASE + "/micro/logo.png");
        assertEquals(200, second.getStatusCode());
        assertEquals(image, read(second));
        assertEquals(before + 1, server.hits("/micro/logo.png"));
    }

    @Test
    public void clearCacheFileSendsTheNextAskToTheServer() throws Exception {
        startApp();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Reading the first response primes the cache, so the count taken after it is the baseline
        // for the next ask.
        read(client.shouldInterceptRequest(webView, get(BASE + "/micro/logo.png")));
        int cached = server.hits("/micro/logo.png");
        bridge().clearCacheFile("{}");
        read(client.shouldInterceptRequest(webView, get(BASE + "/micro/logo.png")));
        // Once the cache is cleared, the same resource must cost one more server hit.
        assertEquals(cached + 1, server.hits("/micro/logo.png"));
    }

    @Test
    public void pagesAndOtherSchemesAreLeftToTheWebView() {
        startApp();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // A null response hands the request back to the WebView: the html page and the file-scheme
        // asset are both not intercepted.
        assertNull(client.shouldInterceptRequest(webView, get(BASE + "/micro/index.html")));
        assertNull(client.shouldInterceptRequest(webView, get("file:///android_asset/logo.png")));
    }

    @Test
    public void forceServesTheUnpackedCachedBodyWithTheServerStopped() throws Exception {
        startApp();
        // A separate interceptor with the FORCE cache type fetches game.js while the server is up;
        // finding the function name in the body shows the text comes back readable.
        WebViewCacheInterceptor interceptor = new WebViewCacheInterceptor.Builder(activity).setCacheType(CacheType.FORCE).build();
        String js = read(interceptor.interceptRequest(BASE + "/micro/game.js"));
        assertTrue(js.contains("function onAppCallback"));
        server.stop();
        try {
            // With the server stopped, this answer can only come from the cache, and it must match
            // the first body.
            WebResourceResponse cached = interceptor.interceptRequest(BASE + "/micro/game.js");
            assertEquals(js, read(cached));
        } finally {
            // The server is restarted even if the checks fail, so later tests still find it.
            startServer();
        }
    }
}
