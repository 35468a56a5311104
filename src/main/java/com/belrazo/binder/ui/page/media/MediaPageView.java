package com.belrazo.binder.ui.page.media;

import com.belrazo.binder.ui.page.PageView;

/**
 * View of a video, audio or note page: a thumbnail background and playback hand-off.
 */
public interface MediaPageView extends PageView {
    void playVideo(String url, String name);

    void playAudio(String url);
}
