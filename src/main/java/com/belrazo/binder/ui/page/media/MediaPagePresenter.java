package com.belrazo.binder.ui.page.media;

import com.belrazo.binder.ui.page.PagePresenter;

/**
 * Presenter of a media page.
 */
public interface MediaPagePresenter extends PagePresenter<MediaPageView> {
    /**
     * Plays the page's media from its URL (audio or video by page type).
     */
    void playOnline();
}
