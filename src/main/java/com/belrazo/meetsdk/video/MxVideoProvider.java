package com.belrazo.meetsdk.video;

import android.support.annotation.NonNull;

import com.belrazo.meetsdk.VideoProvider;
import com.belrazo.mxvideo.IAVProvider;

/**
 * The session's side of a video provider: its engine and learning when it has left.
 */
public interface MxVideoProvider extends VideoProvider {

    /**
     * Told once when the provider leaves the video conference by quitVideo.
     */
    interface OnVideoLeftListener {
        void onVideoLeft(@NonNull VideoProvider videoProvider);
    }

    /**
     * Returns the video engine, or null before joining and after leaving.
     */
    IAVProvider getAvProvider();

    void setOnLeftListener(OnVideoLeftListener listener);
}
