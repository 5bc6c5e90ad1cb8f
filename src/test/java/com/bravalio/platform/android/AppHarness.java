package com.bravalio.platform.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;
import android.webkit.WebView;

import com.bravalio.platform.android.microend.JavaScriptCallNavite;
import com.bravalio.platform.android.microend.MainActivity;
import com.bravalio.platform.android.microend.MicroEndUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import standin.PlatformServer;

/**
 * Starts the app as Android would, with the platform stand-in running, and reads what the WebView
 * is given: the page URL and each JS callback.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    protected static PlatformServer server;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected WebView webView;
    protected final List<String> loaded = new ArrayList<String>();
    private String lastSeen;

    @BeforeClass
    public static void startServer() throws Exception {
        server = PlatformServer.start();
    }

    /** MyApplication and MainActivity through onResume, then waits for the game page. */
    protected MainActivity startApp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = MicroEndUtils.gameWebView;
        await(() -> loaded.contains(Constant.MircorEndUrl));
        return activity;
    }

    protected JavaScriptCallNavite bridge() {
        return (JavaScriptCallNavite) shadowOf(webView).getJavascriptInterface("androidApp");
    }

    /** Runs the UI thread's tasks one at a time, noting each URL the WebView is given. */
    protected void pump() {
        record();
        while (!ShadowLooper.shadowMainLooper().isIdle()) {
            ShadowLooper.runMainLooperOneTask();
            record();
        }
    }

    private void record() {
        String url = shadowOf(webView).getLastLoadedUrl();
        if (url != null && !url.equals(lastSeen)) {
            loaded.add(url);
            lastSeen = url;
        }
    }

    /**
     * Waits up to 30 s: the first start's loading count runs for 10 s on AsyncTask's serial
     * executor, and a later start's task waits behind it.
     */
    protected void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            pump();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out; the WebView was given " + loaded);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The params of the next JS callback of that method, taken off the list. */
    protected JSONObject awaitJs(String method) {
        JSONObject[] found = new JSONObject[1];
        await(() -> {
            for (String url : loaded) {
                JSONObject message = jsMessage(url);
                if (message != null && message.optString("method").equals(method)) {
                    loaded.remove(url);
                    found[0] = message.optJSONObject("params");
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Waits a little for background work, then tells whether a callback of that method came. */
    protected boolean sawJs(String method) throws InterruptedException {
        Thread.sleep(500);
        pump();
        for (String url : loaded) {
            JSONObject message = jsMessage(url);
            if (message != null && message.optString("method").equals(method)) {
                return true;
            }
        }
        return false;
    }

    /** javascript:onAppCallback('...') back to its JSON message; null for other URLs. */
    protected static JSONObject jsMessage(String url) {
        String prefix = "javascript:onAppCallback('";
        if (!url.startsWith(prefix)) {
            return null;
        }
        String quoted = url.substring(prefix.length(), url.length() - 2);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < quoted.length(); i++) {
            char c = quoted.charAt(i);
            text.append(c == '\\' ? quoted.charAt(++i) : c);
        }
        try {
            return new JSONObject(text.toString());
        } catch (Exception e) {
            throw new AssertionError("not a JSON message: " + url, e);
        }
    }

    /** Makes this a device that the platform has not seen yet. */
    protected void newDevice() {
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "device-" + System.nanoTime());
    }

    /** autoLogin through the bridge; the user's answer. */
    protected JSONObject login() {
        bridge().autoLogin("{}");
        return awaitJs("autoLogin");
    }
}
