package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.EntityBase;

import java.util.List;

/**
 * Searches the feeds, pages and todos of a binder by keyword.
 */
public interface BinderSearchInteractor extends Interactor {

    <T extends EntityBase> void search(String keyword, T binder, OnSearchCallback callback);

    <T extends EntityBase> void search(String keyword, T binder, int from, int size, OnSearchCallback callback);

    /**
     * Receives the search result, with the keyword it was for.
     */
    interface OnSearchCallback {
        void onSearchRequestSuccess(List<BinderFeed> feeds, List<BinderPage> pages, List<BinderTodo> todos, String keyword);

        void onSearchRequestFailed(int errorCode, String message);
    }
}
