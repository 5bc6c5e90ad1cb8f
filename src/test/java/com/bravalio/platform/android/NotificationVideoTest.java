/*
 * Tests local notifications and the video player. pushLocalNotification must set an AlarmManager
 * alarm and write to the "local_notice" shared preferences; the tests also cover the notification
 * posted when an alarm fires, how tapping it reaches the page, and clearing. monitorVedioPlayer
 * plays a raw video and reports its end. notice() builds each request with time_stamp in seconds
 * and frontend_params as JSON nested inside a string, with its scene set to the title so each
 * notification's tap can be told apart.
 */
package com.bravalio.platform.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import com.bravalio.platform.android.microend.MainActivity;
import com.bravalio.platform.android.microend.MicroEndUtils;
import com.lanbenia.infinitywar.R;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowVideoView;

public class NotificationVideoTest extends AppHarness {
    /**
     * Read after startApp, since it comes from the activity's AlarmManager.
     */
    private ShadowAlarmManager alarms;

    @Before
    public void start() {
        startApp();
        alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
    }

    private static String notice(long timeStamp, String title) {
        // For notice(5, "A"), frontend_params holds the text {"scene":"A"}, which a tap later
        // sends to the page as data.
        return "{\"title\":\"" + title + "\",\"text\":\"Your troops are ready\",\"sub_text\":\"Barracks\",\"ticker\":\"Ready!\","
                + "\"frontend_params\":\"{\\\"scene\\\":\\\"" + title + "\\\"}\",\"time_stamp\":" + timeStamp + "}";
    }

    @Test
    public void pushLocalNotificationSchedulesOneAlarmPerNotice() {
        // Seconds here; the alarm's trigger time is in milliseconds, so it must equal inAnHour *
        // 1000.
        long inAnHour = System.currentTimeMillis() / 1000 + 3600;
        bridge().pushLocalNotification(notice(inAnHour, "First"));
        bridge().pushLocalNotification(notice(inAnHour + 60, "Second"));
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(2, scheduled.size());
        assertEquals(inAnHour * 1000, scheduled.get(0).getTriggerAtMs());
        int firstCode = shadowOf(scheduled.get(0).operation).getRequestCode();
        // The two PendingIntents must have different request codes so the second does not replace
        // the first.
        assertNotEquals(firstCode, shadowOf(scheduled.get(1).operation).getRequestCode());
        SharedPreferences stored = activity.getSharedPreferences("local_notice", Context.MODE_PRIVATE);
        // The time is stored under "tiemstamp_" plus the request code, and noticeCount gives the
        // index of the latest stored title.
        assertEquals(inAnHour * 1000, stored.getLong("tiemstamp_" + firstCode, 0));
        assertEquals("Second", stored.getString("contentTitle" + stored.getInt("noticeCount", -1), ""));
    }

    @Test
    public void alarmPostsTheNotificationWhoseTapReachesThePage() throws Exception {
        bridge().pushLocalNotification(notice(System.currentTimeMillis() / 1000 + 3600, "Troops"));
        // Sending the alarm's PendingIntent stands for the alarm firing, and pump() runs what it
        // posts.
        alarms.getScheduledAlarms().get(0).operation.send();
        pump();

        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Troops", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your troops are ready", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Barracks", notification.extras.getString(Notification.EXTRA_SUB_TEXT));
        assertEquals("Ready!", notification.tickerText.toString());
        assertEquals(R.drawable.ic_stat_name, notification.getSmallIcon().getResId());

        // The tap intent targets MainActivity; delivering it as a new intent must send the
        // notice's frontend_params to the page.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        controller.newIntent(tap);
        assertEquals("{\"scene\":\"Troops\"}", awaitJs("sdkNotifactionReceived").getString("data"));
    }

    @Test
    public void tappingTheOlderOfTwoNotificationsBringsItsOwnParams() throws Exception {
        long inAnHour = System.currentTimeMillis() / 1000 + 3600;
        bridge().pushLocalNotification(notice(inAnHour, "Older"));
        bridge().pushLocalNotification(notice(inAnHour + 60, "Newer"));
        // Both alarms fire, and only the "Older" notification is tapped; its own scene must come
        // back, not the newer one's.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            alarm.operation.send();
        }
        pump();
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            if ("Older".equals(notification.extras.getString(Notification.EXTRA_TITLE))) {
                controller.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
            }
        }
        assertEquals("{\"scene\":\"Older\"}", awaitJs("sdkNotifactionReceived").getString("data"));
    }

    /** A new process starts the in-memory count again; the notices of the earlier one stay. */
    @Test
    public void noticesOfAnEarlierProcessAreNeitherReplacedNorMissedByClear() throws Exception {
        long inAnHour = System.currentTimeMillis() / 1000 + 3600;
        // Setting the private static noticeCount back to 0 acts as a new process. Both alarms must
        // stay scheduled, and clearing after another reset must still cancel both.
        Field count = MicroEndUtils.class.getDeclaredField("noticeCount");
        count.setAccessible(true);
        count.setInt(null, 0);
        bridge().pushLocalNotification(notice(inAnHour, "Before"));
        count.setInt(null, 0);
        bridge().pushLocalNotification(notice(inAnHour + 60, "After"));
        assertEquals(2, alarms.getScheduledAlarms().size());
        count.setInt(null, 0);
        bridge().clearLocalNotification("{}");
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    @Test
    public void pastTimeStampSchedulesNothing() {
        // A time stamp a minute in the past must schedule no alarm.
        bridge().pushLocalNotification(notice(System.currentTimeMillis() / 1000 - 60, "Late"));
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    @Test
    public void clearLocalNotificationCancelsTheAlarms() {
        bridge().pushLocalNotification(notice(System.currentTimeMillis() / 1000 + 3600, "One"));
        bridge().pushLocalNotification(notice(System.currentTimeMillis() / 1000 + 7200, "Two"));
        bridge().clearLocalNotification("{}");
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    @Test
    public void monitorVedioPlayerPlaysTheVideoAndReportsItsEnd() throws Exception {
        String request = "{\"vedio_name\":\"opening_video\",\"scene\":\"intro\"}";
        bridge().monitorVedioPlayer(request);
        pump();
        ShadowVideoView video = shadowOf(MicroEndUtils.startVideo);
        assertEquals(View.VISIBLE, MicroEndUtils.startVideo.getVisibility());
        assertEquals("android.resource://com.lanbenia.infinitywar/" + R.raw.opening_video, video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

        // Finishing the video must send the request's params back unchanged in the callback and
        // hide the view.
        video.getOnCompletionListener().onCompletion(null);
        JSONObject params = awaitJs("monitorVedioPlayer");
        assertEquals(new JSONObject(request).toString(), params.toString());
        assertEquals(View.GONE, MicroEndUtils.startVideo.getVisibility());
    }

    @Test
    public void unknownVideoPlaysNothingAndEndsAtOnce() {
        // A name with no raw resource sets no URI, sends the callback at once, and leaves the view
        // hidden.
        bridge().monitorVedioPlayer("{\"vedio_name\":\"no_such_video\"}");
        pump();
        assertNull(shadowOf(MicroEndUtils.startVideo).getVideoURIString());
        assertEquals("no_such_video", awaitJs("monitorVedioPlayer").optString("vedio_name"));
        assertEquals(View.GONE, MicroEndUtils.startVideo.getVisibility());
    }
}
