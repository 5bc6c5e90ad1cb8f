package com.bravalio.platform.android;

import org.junit.Test;

/**
 * The README's start command (not one of the tests): starts the app under Robolectric with the
 * platform stand-in running and prints what the WebView was given.
 */
public class AppStart extends AppHarness {
    @Test
    public void start() {
        startApp();
        // What the page's script does once it has loaded.
        bridge().hideLoading("{}");
        bridge().autoLogin("{}");
        await(() -> loaded.stream().anyMatch(url -> url.contains("autoLogin")));
        for (String url : loaded) {
            System.out.println(url.startsWith("javascript:") ? "JS callback: " + jsMessage(url) : "WebView loaded: " + url);
        }
    }
}
