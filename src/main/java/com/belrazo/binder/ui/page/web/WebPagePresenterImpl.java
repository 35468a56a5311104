/*
 * Decides how a single web page is shown and drives a WebPageView to match. initialize stores the
 * page and subscribes an interactor to page changes, with this object as the callback.
 * onViewCreate attaches a view and shows the content, and a vector update from the interactor
 * shows it again. Web pages whose original document ends in .eml or .html go to showWebEmail with
 * the vector URL; other web pages download the vector file with progress and then go to
 * showWebDoc, and URL pages go to showWebContent. onViewDestroy cleans up the interactor and drops
 * the view.
 */
package com.belrazo.binder.ui.page.web;

import com.belrazo.binder.model.Constants.BinderPageType;
import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderPageElement;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.interactor.PageProfileInteractor;
import com.belrazo.binder.model.interactor.PageProfileInteractorImpl;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class WebPagePresenterImpl implements PageProfileInteractor.OnBinderPageCallback, WebPagePresenter {

    private PageProfileInteractor interactor;
    private WebPageView view;
    /**
     * Stays set after onViewDestroy; only a later initialize replaces it.
     */
    private BinderPage page;

    public void initialize(BinderPage page) {
        this.page = page;
        // Each initialize call creates and subscribes a new interactor; only onViewDestroy cleans
        // one up.
        this.interactor = new PageProfileInteractorImpl();
        interactor.init(this.page, this);
        interactor.subscribe();
    }

    public void onViewCreate(WebPageView view) {
        this.view = view;
        showPageContent();
    }

    /**
     * Does nothing when no page is set or when its type is neither web nor URL.
     */
    private void showPageContent() {
        if (page != null) {
            int type = page.getType();
            switch (type) {
                case BinderPageType.PAGE_TYPE_WEB:
                    // display original content if it is an eml or html document.
                    String docName = page.getOriginalDocumentName();
                    // The suffix test is case-sensitive, so a name ending in ".HTML" takes the
                    // download branch instead.
                    if (StringUtils.isNotEmpty(docName)
                            && (docName.endsWith(".eml") || docName.endsWith(".html"))) {
                        // Like the other branches, this call checks view for null.
                        if (view != null) {
                            view.showWebEmail(page.getVectorUrl());
                        }
                    } else {
                        if (view != null) {
                            view.showProgress();
                        }
                        // The download can finish after onViewDestroy has cleared the view, which
                        // is why each callback checks view for null.
                        page.downloadVectorPath(new EntityBase.OnDownloadListener() {

                            @Override
                            public void onComplete(String fileId, String localPath) {
                                if (view != null) {
                                    view.hideProgress();
                                    view.showWebDoc(localPath);
                                }
                            }

                            @Override
                            public void onError(String fileId, int errorCode, String errorMessage) {
                                if (view != null) {
                                    // On failure the progress is hidden and no content is shown.
                                    view.hideProgress();
                                }
                            }

                            @Override
                            public void onProgressUpdate(String uuid, long current, long maxProgress) {
                                if (view != null) {
                                    // Both values are narrowed to int, so byte counts above
                                    // Integer.MAX_VALUE wrap around.
                                    view.setProgress((int) current, (int) maxProgress);
                                }
                            }
                        });
                    }
                    break;
                case BinderPageType.PAGE_TYPE_URL:
                    // web content page
                    if (view != null) {
                        view.showWebContent(page.getUrl(), true);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onViewDestroy() {
        if (interactor != null) {
            interactor.cleanup();
            interactor = null;
        }
        // The page field is kept, so a later onViewCreate shows the same page again.
        view = null;
    }

    @Override
    public void onPageElementsCreated(List<BinderPageElement> elements) {

    }

    @Override
    public void onPageElementsUpdated(List<BinderPageElement> elements) {

    }

    @Override
    public void onPageElementsDeleted(List<BinderPageElement> elements) {

    }

    @Override
    public void onPageUpdated() {

    }

    @Override
    public void onPageVectorUpdated() {
        // Shows the content again whenever the page's vector changes, which for downloaded web
        // pages starts another download.
        showPageContent();
    }

    @Override
    public void onPageDeleted() {

    }

    @Override
    public void onPageCommentsCreated(List<BinderComment> comments) {

    }

    @Override
    public void onPageCommentsUpdated(List<BinderComment> comments) {

    }

    @Override
    public void onPageCommentsDeleted(List<BinderComment> comments) {

    }

}
