/*
 * Holds a media page's logic for a MediaPageView. It fetches the page's background once, reports
 * download progress, and chooses audio or video playback by page type. initialize must supply the
 * page before onViewCreate is called. onViewCreate stores the view that the download callbacks and
 * playOnline use, and onViewDestroy clears it so that late callbacks are dropped.
 */
package com.belrazo.binder.ui.page.media;

import com.belrazo.binder.model.Constants.BinderPageType;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.log.Logger;
import com.belrazo.log.LoggerFactory;

import org.apache.commons.lang3.StringUtils;

public class MediaPagePresenterImpl implements MediaPagePresenter {

    private static final Logger logger = LoggerFactory.getLogger(MediaPagePresenterImpl.class);

    private BinderPage page;
    private MediaPageView view;
    /**
     * Local path of the downloaded background. Once it is set, later onViewCreate calls show it
     * without downloading again.
     */
    private String backgroundPath;

    @Override
    public void initialize(BinderPage page) {
        this.page = page;
    }

    @Override
    public void cleanup() {
    }

    @Override
    public void onViewCreate(MediaPageView view) {
        if (page == null) {
            throw new IllegalStateException();
        }

        this.view = view;

        // Only an empty cache starts a download. Progress stays visible until onComplete or
        // onError hides it.
        if (StringUtils.isEmpty(backgroundPath)) {
            this.view.showProgress();
            page.downloadBackgroundPath(new EntityBase.OnDownloadListener() {
                @Override
                public void onComplete(String requestId, String path) {
                    // The path is cached even when no view is attached, so the next onViewCreate
                    // can use it straight away.
                    backgroundPath = path;
                    if (MediaPagePresenterImpl.this.view != null) {
                        MediaPagePresenterImpl.this.view.hideProgress();
                        MediaPagePresenterImpl.this.view.showBackground(path);
                    }
                }

                @Override
                public void onError(String requestId, int errorCode, String errorMessage) {
                    if (MediaPagePresenterImpl.this.view != null) {
                        MediaPagePresenterImpl.this.view.hideProgress();
                    }
                }

                @Override
                public void onProgressUpdate(String requestId, long progress, long max) {
                    if (MediaPagePresenterImpl.this.view != null) {
                        // The long byte counts are narrowed to int for the progress layer.
                        MediaPagePresenterImpl.this.view.setProgress((int) progress, (int) max);
                    }
                }
            });
        } else {
            this.view.showBackground(backgroundPath);
        }
    }

    @Override
    public void onViewDestroy() {
        this.view = null;
    }

    @Override
    public void playOnline() {
        if (page != null) {
            // Both branches use the same vector URL. Audio pages pass only the URL, while video
            // and note pages also pass the vector name, and any other type does nothing. view must
            // already have been set by onViewCreate.
            String vectorUrl = page.getVectorUrl();
            int type = page.getType();
            switch (type) {
                case BinderPageType.PAGE_TYPE_AUDIO:
                    // play audio
                    view.playAudio(vectorUrl);
                    break;
                case BinderPageType.PAGE_TYPE_VIDEO:
                case BinderPageType.PAGE_TYPE_NOTE:
                    // play video
                    view.playVideo(vectorUrl, page.getVectorName());
                    break;
                default:
                    break;
            }
        }
    }
}
