/*
 * Decides for each WebView request whether OkHttp answers it. The builder fixes the cache folder,
 * size and type, and the constructor makes one Cache and one client that every call shares. Both
 * interceptRequest overloads end in the URL form. That form filters by scheme and MIME type and
 * serves a FORCE hit from the cache folder. Otherwise it turns a blocking OkHttp GET into the
 * WebResourceResponse, and a null answer at any step leaves the request to the WebView.
 */
package com.bravalio.platform.android.CacheWebView;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.bravalio.platform.android.CacheWebView.utils.MimeTypeMapUtils;
import com.bravalio.platform.android.CacheWebView.utils.OKHttpFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Cache;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Serves the page's static resources (http(s) GETs with a known MIME type, html pages aside)
 * through OkHttp and its disk cache. Everything else answers null, so the WebView loads it itself.
 */
public class WebViewCacheInterceptor {
    private final File mCacheDir;
    private final CacheType mCacheType;
    private final Cache mCache;
    private final OkHttpClient mClient;

    WebViewCacheInterceptor(Builder builder) {
        mCacheDir = builder.mCacheDir;
        mCacheType = builder.mCacheType;
        mCache = new Cache(mCacheDir, builder.mCacheSize);
        mClient = new OkHttpClient.Builder().cache(mCache).build();
    }

    public void loadUrl(WebView webView, String url) {
        CacheWebViewLog.d("loadUrl: " + url);
        webView.loadUrl(url);
    }

    public WebResourceResponse interceptRequest(WebResourceRequest request) {
        // Other methods go to the WebView because the OkHttp request built below is always a bare
        // GET, without the page's body or headers.
        if (!"GET".equalsIgnoreCase(request.getMethod())) {
            return null;
        }
        return interceptRequest(request.getUrl().toString());
    }

    public WebResourceResponse interceptRequest(String url) {
        String mimeType = MimeTypeMapUtils.getMimeTypeFromUrl(url);
        if (!url.startsWith("http://") && !url.startsWith("https://") || TextUtils.isEmpty(mimeType)
                || mimeType.equals("text/html")) {
            return null;
        }
        // A FORCE hit skips OkHttp, so it is never revalidated, and it is served as UTF-8 without
        // the stored status or headers.
        if (mCacheType == CacheType.FORCE) {
            InputStream cached = OKHttpFile.getCacheFile(mCacheDir, url);
            if (cached != null) {
                CacheWebViewLog.d("from cache file: " + url);
                return new WebResourceResponse(mimeType, "UTF-8", cached);
            }
        }
        try {
            Response response = mClient.newCall(new Request.Builder().url(url).build()).execute();
            ResponseBody body = response.body();
            CacheWebViewLog.d((response.cacheResponse() != null ? "from cache: " : "from network: ") + url);
            MediaType contentType = body.contentType();
            // E.g. a content type of text/css; charset=ISO-8859-1 gives ISO-8859-1, while no type
            // or no charset falls back to UTF-8.
            String encoding = contentType != null && contentType.charset() != null ? contentType.charset().name() : "UTF-8";
            Map<String, String> headers = new HashMap<String, String>();
            for (String name : response.headers().names()) {
                // header(name) gives one value per name (OkHttp answers the last), so a repeated
                // header reaches the WebView once.
                headers.put(name, response.header(name));
            }
            // WebResourceResponse rejects an empty reason phrase, so a response without a message
            // gets OK.
            String reason = TextUtils.isEmpty(response.message()) ? "OK" : response.message();
            // The body stream passes to the WebView, so the response is not closed here.
            return new WebResourceResponse(mimeType, encoding, response.code(), reason, headers, body.byteStream());
        } catch (IOException e) {
            CacheWebViewLog.d("fetch failed: " + url + " " + e);
            return null;
        }
    }

    /**
     * Empties the cache folder.
     */
    public void clearCache() {
        try {
            mCache.evictAll();
        } catch (IOException e) {
            CacheWebViewLog.d("clearCache failed: " + e);
        }
    }

    public static class Builder {
        private File mCacheDir;
        /**
         * 100 MiB, i.e. 104,857,600 bytes; the builder has no setter for it.
         */
        private long mCacheSize = 100 * 1024 * 1024;
        private CacheType mCacheType = CacheType.NORMAL;

        public Builder(Context context) {
            mCacheDir = new File(context.getCacheDir(), "CacheWebViewCache");
        }

        public Builder setCacheType(CacheType cacheType) {
            mCacheType = cacheType;
            return this;
        }

        public WebViewCacheInterceptor build() {
            return new WebViewCacheInterceptor(this);
        }
    }
}
