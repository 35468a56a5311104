/*
 * Downloads a page's vector file for a PdfPageView and forwards progress and the finished path to
 * it. Unlike the media presenter it caches nothing, so every onViewCreate starts a new download.
 * After onViewDestroy the callbacks find no view and do nothing.
 */
package com.belrazo.binder.ui.page.pdf;

import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.EntityBase;

public class PdfPagePresenterImpl implements PdfPagePresenter {

    private BinderPage page;
    private PdfPageView view;

    @Override
    public void initialize(BinderPage page) {
        this.page = page;
    }

    @Override
    public void cleanup() {

    }

    @Override
    public void onViewCreate(PdfPageView view) {
        this.view = view;

        // Progress is shown first, and onComplete or onError of the download hides it.
        this.view.showProgress();
        if (page != null) {
            page.downloadVectorPath(new EntityBase.OnDownloadListener() {
                @Override
                public void onComplete(String requestId, String path) {
                    if (PdfPagePresenterImpl.this.view != null) {
                        PdfPagePresenterImpl.this.view.hideProgress();
                        PdfPagePresenterImpl.this.view.showBackground(path);
                    }
                }

                @Override
                public void onError(String requestId, int errorCode, String errorMessage) {
                    if (PdfPagePresenterImpl.this.view != null) {
                        PdfPagePresenterImpl.this.view.hideProgress();
                    }
                }

                @Override
                public void onProgressUpdate(String requestId, long progress, long max) {
                    if (PdfPagePresenterImpl.this.view != null) {
                        // The long byte counts are narrowed to int for the view.
                        PdfPagePresenterImpl.this.view.setProgress((int) progress, (int) max);
                    }
                }
            });
        }
    }

    @Override
    public void onViewDestroy() {
        this.view = null;
    }
}
