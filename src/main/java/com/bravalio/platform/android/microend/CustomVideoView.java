package com.bravalio.platform.android.microend;

import android.content.Context;
import android.widget.VideoView;

/**
 * The full-screen video view of monitorVedioPlayer; MainActivity creates it hidden.
 */
public class CustomVideoView extends VideoView {
    public CustomVideoView(Context context) {
        super(context);
    }
}
