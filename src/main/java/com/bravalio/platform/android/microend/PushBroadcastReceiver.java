/*
 * Turns a broadcast carrying notification extras into a posted system notification. The title,
 * texts, ticker, sound name and frontend params all come from the intent. The notice id serves as
 * both the PendingIntent request code and the notification id under the tag SDK notification, so a
 * later broadcast with the same id replaces the earlier notice. Tapping the notice launches
 * MainActivity with frontend_params, which MainActivity.onNewIntent forwards to the page. On
 * Android 8.0 and later, the sound name also names the channel the notification is posted to.
 */
package com.bravalio.platform.android.microend;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

public class PushBroadcastReceiver extends BroadcastReceiver {
    private static int notificationCount = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing noticeId extra gives 0, so all broadcasts without one share id 0.
        int noticeId = intent.getIntExtra("noticeId", 0);
        String contentTitle = intent.getStringExtra("contentTitle");
        String contentText = intent.getStringExtra("contentText");
        String subText = intent.getStringExtra("subText");
        String ticker = intent.getStringExtra("ticker");
        String soundName = intent.getStringExtra("soundName");
        String frontendParams = intent.getStringExtra("frontendParams");

        Uri notificationSound = null;
        String packageName = context.getPackageName();
        // A named sound is used only if a raw resource of that name exists; otherwise
        // getIdentifier returns 0 and no custom sound is set. An empty name is replaced with 1,
        // which then serves as the channel id.
        if (!TextUtils.isEmpty(soundName)) {
            int soundId = context.getResources().getIdentifier(soundName, "raw", packageName);
            if (soundId > 0) {
                notificationSound = Uri.parse("android.resource://" + packageName + "/" + soundId);
            }
        } else {
            soundName = "1";
        }

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intentToNotification = new Intent(Intent.ACTION_MAIN);
        intentToNotification.setComponent(new ComponentName(packageName, "com.bravalio.platform.android.microend.MainActivity"));
        intentToNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // The id travels as a string extra, while frontend_params is passed on exactly as
        // received.
        intentToNotification.putExtra("notice_id", String.valueOf(noticeId));
        intentToNotification.putExtra("frontend_params", frontendParams);
        intentToNotification.putExtra("xinyd_notification_count", notificationCount);

        // The notice id as request code keeps each notification's extras apart.
        PendingIntent pIntent = PendingIntent.getActivity(context, noticeId, intentToNotification, PendingIntent.FLAG_UPDATE_CURRENT);

        // From 8.0 on, the builder must be tied to a channel, here the one whose id is the sound
        // name.
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //Android 8.0+ 创建NotificationChannel
            NotificationChannel notificationChannel = new NotificationChannel(
                    soundName,
                    "channel_" + soundName,
                    NotificationManager.IMPORTANCE_MAX);
            notificationChannel.enableLights(true); //开启通知灯
            notificationChannel.setLightColor(Color.GREEN); //通知灯颜色
            notificationChannel.setShowBadge(true); //是否在久按桌面图标时显示此渠道的通知
            notificationChannel.setBypassDnd(true);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            if (notificationSound != null) {
                notificationChannel.setSound(notificationSound, Notification.AUDIO_ATTRIBUTES_DEFAULT);
            }

            // Creating a channel whose id already exists keeps that channel's earlier sound and
            // importance, so sounds are kept apart only through distinct channel ids.
            mNotificationManager.createNotificationChannel(notificationChannel);
            builder = new Notification.Builder(context, soundName);
        } else {
            builder = new Notification.Builder(context);
        }

        if(!TextUtils.isEmpty(contentTitle)) {
            builder.setContentTitle(contentTitle);
        }

        if(!TextUtils.isEmpty(contentText)) {
            builder.setContentText(contentText);
        }

        if(!TextUtils.isEmpty(subText)) {
            builder.setSubText(subText);
        }

        if(!TextUtils.isEmpty(ticker)) {
            builder.setTicker(ticker);
        }

        if(notificationSound != null) {
            builder.setSound(notificationSound);
        }

        //依次查找ic_stat_name和platform资源作为小图标
        try {
            // getIdentifier returns 0 for a missing name, so the first non-zero match wins, with
            // drawable tried before mipmap for each name.
            int iconId = 0;
            if(iconId == 0) {
                iconId = context.getResources().getIdentifier("ic_stat_name", "drawable", packageName);
            }
            if(iconId == 0) {
                iconId = context.getResources().getIdentifier("ic_stat_name", "mipmap", packageName);
            }
            if(iconId == 0) {
                iconId = context.getResources().getIdentifier("platform", "drawable", packageName);
            }
            if(iconId == 0) {
                iconId = context.getResources().getIdentifier("platform", "mipmap", packageName);
            }
            builder.setSmallIcon(iconId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // decodeResource gives null when the resource cannot be decoded, so the mipmap named icon
        // is tried only after the drawable fails.
        Bitmap bitmap = null;
        try {
            if(bitmap == null) {
                bitmap = BitmapFactory.decodeResource(context.getResources(), context.getResources().getIdentifier("icon", "drawable", packageName));
            }
            if(bitmap == null) {
                bitmap = BitmapFactory.decodeResource(context.getResources(), context.getResources().getIdentifier("icon", "mipmap", packageName));
            }
            builder.setLargeIcon(bitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }

        int defaults;
        // With a custom sound, DEFAULT_SOUND is left out of the defaults so it does not take the
        // place of the chosen sound; vibration is on in both cases.
        if (notificationSound == null) {
            defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
        } else {
            defaults = Notification.DEFAULT_VIBRATE;
            builder.setSound(notificationSound);
        }

        Notification notification;
        // On 8.0 and later the channel id is set again on the builder and must equal the id of the
        // channel created above.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification = builder
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setContentIntent(pIntent)
                    .setAutoCancel(true)
                    .setDefaults(defaults)
                    .setChannelId(soundName)
                    .build();
        }else {
            notification = builder
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setContentIntent(pIntent)
                    .setAutoCancel(true)
                    .setDefaults(defaults)
                    .build();
        }
        // Auto cancel, set above, removes the notice once it is tapped.
        mNotificationManager.notify("SDK notification", noticeId, notification);
    }
}
