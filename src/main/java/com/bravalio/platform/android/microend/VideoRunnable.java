package com.bravalio.platform.android.microend;

import android.net.Uri;
import android.view.View;

import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.utility.XinydUtils;

import org.json.JSONObject;

/**
 * Runs on the UI thread. The view is shown before the lookup; an unknown name, for which
 * getIdentifier returns 0, ends at once as a finished video would: hidden, and JS is told.
 */
class VideoRunnable implements Runnable {
    private final String vedioName;

    private final JSONObject json;

    VideoRunnable(String name, JSONObject object) {
        vedioName = name;
        json = object;
    }

    @Override
    public void run() {
        MicroEndUtils.startVideo.setVisibility(View.VISIBLE);

        //根据视频名称获取视频id
        int videoId = Constant.activity.getResources().getIdentifier(vedioName,
                "raw",
                Constant.resPackageName);
        XinydUtils.logE("videoName: " + vedioName + " ;videoId: " + videoId);

        if(videoId > 0){
            String uri = "android.resource://" + Constant.packageName + "/" + videoId;
            MicroEndUtils.startVideo.setVideoURI(Uri.parse(uri));
            // The completion listener is attached only after start().
            MicroEndUtils.startVideo.start();
            //设置视频播完监听事件
            MicroEndUtils.startVideo.setOnCompletionListener(new VideoCompletionListener(this, json));

        } else {
            new VideoCompletionListener(this, json).onCompletion(null);
        }
    }



}
