package com.belrazo.binder.ui.page.image;

import com.belrazo.binder.ui.annotation.pageview.layer.callback.ModelCallback;
import com.belrazo.binder.ui.page.PagePresenter;

/**
 * Presenter of an image page; as the annotation view's ModelCallback it saves the elements drawn
 * on the page.
 */
public interface ImagePagePresenter extends PagePresenter<ImagePageView>, ModelCallback {
    /**
     * Downloads the original (full size) image and shows it as the background.
     */
    void downloadOriginalPath();
}
