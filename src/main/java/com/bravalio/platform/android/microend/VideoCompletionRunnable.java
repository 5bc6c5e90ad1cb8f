/*
 * On the UI thread, hides the start video view and then sends the JSON from monitorVedioPlayer
 * back to JS under that same method name.
 */
package com.bravalio.platform.android.microend;

import android.view.View;

import org.json.JSONObject;

class VideoCompletionRunnable implements Runnable {
    final VideoCompletionListener outer;

    private final JSONObject json;

    VideoCompletionRunnable(VideoCompletionListener listener, JSONObject object) {
        outer = listener;
        json = object;
    }

    @Override
    public void run() {
        MicroEndUtils.startVideo.setVisibility(View.GONE);
        MicroEndUtils.nativeCallJS("monitorVedioPlayer", json);
    }
}
