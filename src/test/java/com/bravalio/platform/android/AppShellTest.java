/*
 * Checks the shell around the game page: the start screen with its logo and loading count, the
 * WebView settings and the JS bridge, the lifecycle and notification callbacks to the page, the
 * file chooser, the back key, the layout shift for the soft keyboard, and Xinyd's refusal to run
 * before init. Every test first calls startApp, which builds MainActivity through onResume and
 * waits until the WebView has been given Constant.MircorEndUrl.
 */
package com.bravalio.platform.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;

import com.bravalio.platform.android.exception.XinydCallMethodBeforeInitException;
import com.bravalio.platform.android.microend.MainActivity;
import com.bravalio.platform.android.microend.MicroEndUtils;
import com.lanbenia.infinitywar.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDisplay;

public class AppShellTest extends AppHarness {

    @Test
    public void startShowsLogoAndCountAndLoadsTheGamePage() {
        startApp();
        // Right after start, the start image is visible with a background, and the loading text
        // has begun counting.
        assertEquals(View.VISIBLE, MicroEndUtils.startImageView.getVisibility());
        assertNotNull(MicroEndUtils.startImageView.getBackground());
        assertTrue(MicroEndUtils.loading.getText().toString().startsWith("loading... "));
        WebSettings settings = webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertEquals(100, settings.getTextZoom());
        assertNotNull(bridge());
        // The test configuration points the game page at localhost port 18765.
        assertEquals("http://localhost:18765/micro/index.html", Constant.MircorEndUrl);
        // The count finishes at "loading... 100%"; await allows up to 30 s because the count takes
        // about 10 s.
        await(() -> "loading... 100%".equals(MicroEndUtils.loading.getText().toString()));
    }

    @Test
    public void hideLoadingHidesTheStartScreen() {
        startApp();
        // hideLoading does its view work on the main looper, so pump() has to run before the
        // checks. The count also ends at 100.
        bridge().hideLoading("{}");
        pump();
        assertEquals(View.GONE, MicroEndUtils.startImageView.getVisibility());
        assertEquals(View.GONE, MicroEndUtils.loading.getVisibility());
        assertEquals(100, MicroEndUtils.count);
    }

    @Test
    public void pauseAndResumeReachThePage() {
        startApp();
        // Pausing must send onPause with empty params once the posted task runs, and resuming must
        // send onRestart.
        controller.pause();
        pump();
        assertEquals(new JSONObject().toString(), awaitJs("onPause").toString());
        controller.resume();
        assertNotNull(awaitJs("onRestart"));
    }

    @Test
    public void tappedNotificationReachesThePage() throws Exception {
        startApp();
        // The apostrophe in the extra tests the quoting in the javascript: URL. jsMessage drops
        // each backslash escape, so the page must get the exact text back as data.
        controller.newIntent(new Intent().putExtra("frontend_params", "{\"gift\":\"daily's\"}"));
        JSONObject params = awaitJs("sdkNotifactionReceived");
        assertEquals(0, params.getInt("errorCode"));
        assertEquals("{\"gift\":\"daily's\"}", params.getString("data"));
    }

    @Test
    public void fileChooserHandsTheImageOrNullToThePage() {
        startApp();
        // One slot for each of the two chooser calls below.
        Uri[][] received = new Uri[2][];
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, (ValueCallback<Uri[]>) value -> received[0] = value, null);
        ShadowActivity shadow = shadowOf(activity);
        // The chooser is started for a result; a RESULT_OK carrying a data Uri must hand exactly
        // that one Uri to the callback.
        Intent chooser = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri image = Uri.parse("content://media/images/7");
        shadow.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(image));
        assertArrayEquals(new Uri[]{image}, received[0]);

        // This callback ignores its value and only records that it ran, so a cancelled result must
        // still call it; otherwise received[1] stays null and the check throws.
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, (ValueCallback<Uri[]>) value -> received[1] = new Uri[]{null}, null);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(received[1][0]);
    }

    @Test
    public void backKeyIsSwallowed() {
        startApp();
        // onKeyDown must consume the back key, and the activity must not finish.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void softKeyboardShiftsTheContentUpAndBack() {
        startApp();
        View decor = activity.getWindow().getDecorView();
        View content = activity.findViewById(R.id.content);
        int top = content.getTop();
        // The visible frame is the display's: a keyboard takes 300 px of the 470 px high window.
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        // Shrinking the display by 300 px and sending a global layout must move the content up by
        // 300. Restoring the height must move it back to its first top.
        display.setHeight(decor.getHeight() - 300);
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(top - 300, content.getTop());
        display.setHeight(decor.getHeight());
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(top, content.getTop());
    }

    @Test
    public void xinydRefusesCallsBeforeInit() {
        startApp();
        // A null Constant.activity is what makes xinydOnStart throw
        // XinydCallMethodBeforeInitException. The finally block puts the activity back so later
        // tests still find Xinyd initialized.
        Activity started = Constant.activity;
        Constant.activity = null;
        try {
            Xinyd.xinydOnStart();
            fail("no XinydCallMethodBeforeInitException");
        } catch (XinydCallMethodBeforeInitException expected) {
        } finally {
            Constant.activity = started;
        }
    }
}
