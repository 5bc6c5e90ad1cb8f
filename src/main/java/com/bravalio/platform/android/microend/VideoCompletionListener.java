/*
 * Completion listener for the start video: it posts a VideoCompletionRunnable with the video's
 * JSON to the UI thread. VideoRunnable calls it directly when no video is found.
 */
package com.bravalio.platform.android.microend;

import android.media.MediaPlayer;

import com.bravalio.platform.android.Constant;

import org.json.JSONObject;

class VideoCompletionListener implements MediaPlayer.OnCompletionListener {
    final VideoRunnable outer;

    private final JSONObject json;

    VideoCompletionListener(VideoRunnable runnable, JSONObject object) {
        outer = runnable;
        json = object;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Constant.activity.runOnUiThread(new VideoCompletionRunnable(this, json));
    }
}
