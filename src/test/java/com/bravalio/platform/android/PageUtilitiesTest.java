/*
 * Drives the page-to-native bridge methods with JSON strings, as the page would send them, and
 * checks either the reply the app sends back to JavaScript or the side effect on Android services,
 * logs and the recorded Facebook and AppsFlyer calls. The @Before method starts the app anew for
 * each test. Replies are read by callback name through awaitJs, so each check follows the bridge
 * call it waits on.
 */
package com.bravalio.platform.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.util.Log;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import standin.AppsFlyer;
import standin.Facebook;

public class PageUtilitiesTest extends AppHarness {

    @Before
    public void start() {
        startApp();
    }

    @Test
    public void getFacebookFanCountCountsTheFacebookAccounts() throws Exception {
        // The count is read before the login so the test holds whatever accounts earlier tests
        // left; a facebookLogin from a new device must then raise it by exactly one.
        bridge().getFacebookFanCount("{}");
        int fans = awaitJs("getFacebookFanCount").getJSONObject("data").getInt("fan_count");
        newDevice();
        bridge().facebookLogin("{}");
        awaitJs("facebookLogin");
        bridge().getFacebookFanCount("{}");
        assertEquals(fans + 1, awaitJs("getFacebookFanCount").getJSONObject("data").getInt("fan_count"));
    }

    @Test
    public void translateFrontendAnswersTheTaggedText() throws Exception {
        // The reply echoes msgID and prefixes the text with the target language in brackets:
        // target "ko" and "attack at dawn" give "[ko] attack at dawn"; time, sid and source are
        // not checked.
        bridge().translateFrontend("{\"msgID\":\"m7\",\"time\":\"12:00\",\"sid\":\"s1\",\"text\":\"attack at dawn\",\"target\":\"ko\",\"source\":\"en\"}");
        JSONObject data = awaitJs("translateFrontend").getJSONObject("data");
        assertEquals("m7", data.getString("msgID"));
        assertEquals("[ko] attack at dawn", data.getString("text"));
    }

    @Test
    public void malformedJsonFromThePageSendsNothingBack() throws Exception {
        bridge().translateFrontend("{not json");
        // Unparsable input must end the call without any translateFrontend reply reaching the
        // page.
        assertFalse(sawJs("translateFrontend"));
    }

    @Test
    public void fbShareSharesTheLinkAndRefusesAnEmptyOne() {
        // Facebook.shares keeps every share made so far, so its size before the call is the index
        // of this test's entry.
        int shared = Facebook.shares.size();
        bridge().fbShare("{\"is_to_app\":false,\"link\":\"https://game.example/event\",\"tag\":\"#war\",\"quote\":\"Join me\"}");
        // is_to_app false is expected to give the "web" share type, followed by link, tag and
        // quote in that order.
        assertArrayEquals(new String[]{"web", "https://game.example/event", "#war", "Join me"}, Facebook.shares.get(shared));
        bridge().fbShare("{\"link\":\"\"}");
        // The empty link must add no entry, so the size is still one above the starting count.
        assertEquals(shared + 1, Facebook.shares.size());
    }

    @Test
    public void setLanguageThenGetAppBasicInfo() throws Exception {
        // setLanguage writes Constant.language, which getAppBasicInfo then reports as lang beside
        // osType "android" and version 1.
        bridge().setLanguage("{\"newLang\":\"ko_KR\"}");
        assertEquals("ko_KR", Constant.language);
        bridge().getAppBasicInfo("{}");
        JSONObject appInfo = awaitJs("getAppBasicInfo").getJSONObject("appInfo");
        assertEquals("android", appInfo.getString("osType"));
        assertEquals(1, appInfo.getInt("version"));
        assertEquals("ko_KR", appInfo.getString("lang"));
    }

    @Test
    public void languageSetOnceStorageMayBeWrittenIsTheOneRead() throws Exception {
        bridge().setLanguage("{\"newLang\":\"ko_KR\"}");
        // The write-storage permission is granted only between the two calls, so the second
        // language is set once storage may be written and must be the one read back.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        bridge().setLanguage("{\"newLang\":\"ja_JP\"}");
        bridge().getAppBasicInfo("{}");
        assertEquals("ja_JP", awaitJs("getAppBasicInfo").getJSONObject("appInfo").getString("lang"));
    }

    @Test
    public void consoleCallsLogUnderJsSdk() {
        bridge().consoleLog("{\"message\":\"ready\"}");
        bridge().consoleError("{\"message\":\"broken\"}");
        bridge().consoleWarn("{\"message\":\"slow\"}");
        // The three console calls are expected to log under the tag JS_SDK in call order, as info,
        // error and warn; the second is checked by its message.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("JS_SDK");
        assertEquals(3, logs.size());
        assertEquals(Log.INFO, logs.get(0).type);
        assertEquals("broken", logs.get(1).msg);
        assertEquals(Log.WARN, logs.get(2).type);
    }

    @Test
    public void openBrowserViewsTheUrl() {
        bridge().openBrowser("{\"url\":\"https://game.example/news\"}");
        // The started activity is the view intent for the url the page sent.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://game.example/news", intent.getDataString());
    }

    @Test
    public void afTrackingHandsTheEventToAppsFlyer() {
        bridge().afTracking("{\"event_name\":\"level_up\",\"params\":{\"level\":5,\"hero\":\"mage\"}}");
        // The newest AppsFlyer entry holds the event name and then the params object turned into a
        // map; the JSON number 5 must come through as Integer 5 for Map.of equality to hold.
        Object[] event = AppsFlyer.events.get(AppsFlyer.events.size() - 1);
        assertEquals("level_up", event[0]);
        assertEquals(Map.of("level", 5, "hero", "mage"), event[1]);
    }

    @Test
    public void copyToClipboardCopiesTheText() {
        bridge().copyToClipboard("{\"text\":\"invite-123\"}");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("invite-123", clipboard.getText().toString());
    }

    @Test
    public void getCurrentVolumeAnswersTheMusicLevel() throws Exception {
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The volume is expected as a fraction of the maximum: with a maximum of 15, max / 2 is 7
        // by integer division, so 7 / 15 ≈ 0.467 within 0.001.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, max / 2, 0);
        // A silent ringer is what should make isMute the string "1", even though the music stream
        // is not at zero.
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        bridge().getCurrentVolume("{}");
        JSONObject params = awaitJs("getCurrentVolume");
        assertEquals((float) (max / 2) / max, params.getDouble("volume"), 0.001);
        assertEquals("1", params.getString("isMute"));
    }

    @Test
    public void pingURLsTimesEachUrl() throws Exception {
        // Results come back in the order of the urls; the first is served by the test server and
        // must succeed with a non-negative time, while the second must fail.
        bridge().pingURLs("{\"urls\":[\"http://localhost:18765/micro/index.html\",\"http://localhost:9/closed\"]}");
        JSONArray results = awaitJs("pingURLs").getJSONArray("pingResults");
        assertEquals("http://localhost:18765/micro/index.html", results.getJSONObject(0).getString("url"));
        assertTrue(results.getJSONObject(0).getBoolean("success"));
        assertTrue(results.getJSONObject(0).getLong("time") >= 0);
        assertFalse(results.getJSONObject(1).getBoolean("success"));
    }
}
