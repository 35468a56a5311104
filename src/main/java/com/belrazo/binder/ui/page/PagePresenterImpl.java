/*
 * Presenter that connects one BinderPage to a PageProfileInteractor and a PageView. initialize
 * creates the interactor, registers this object as its page callback and starts the subscription,
 * and cleanup releases the interactor. onViewCreate and onViewDestroy attach and detach the view
 * reference.
 */
package com.belrazo.binder.ui.page;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderPageElement;
import com.belrazo.binder.model.interactor.PageProfileInteractor;
import com.belrazo.binder.model.interactor.PageProfileInteractorImpl;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.log.Logger;
import com.belrazo.log.LoggerFactory;

import java.util.List;

public class PagePresenterImpl implements PageProfileInteractor.OnBinderPageCallback, PagePresenter<PageView> {
    private static final Logger logger = LoggerFactory.getLogger(PagePresenterImpl.class);
    private MxBinderSdk binderSdk = SdkFactory.getBinderSdk();
    private PageProfileInteractor interactor;
    private PageView view;
    private BinderPage page;

    @Override
    public void initialize(BinderPage object) {
        this.page = object;
        interactor = new PageProfileInteractorImpl();
        // The interactor is given the page and this callback before subscribe, so any change
        // notification it sends can reach this object.
        interactor.init(object, this);
        interactor.subscribe();
    }

    @Override
    public void cleanup() {
        // The null check lets cleanup run before initialize or twice. Clearing the field stops a
        // second cleanup call on the same interactor.
        if (interactor != null) {
            interactor.cleanup();
            interactor = null;
        }
    }

    @Override
    public void onViewCreate(PageView view) {
        this.view = view;
    }

    @Override
    public void onViewDestroy() {
        // The view is dropped when it is destroyed, so the presenter holds no reference to it
        // afterward.
        this.view = null;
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
