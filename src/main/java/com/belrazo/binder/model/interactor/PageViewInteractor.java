package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.EntityBase;

import java.util.List;

/**
 * Pages of a binder as shown in a pager, and their changes.
 */
public interface PageViewInteractor extends Interactor {

    void init(BinderObject binder, BinderFileFolderInteractor.OnBinderFilePageCallback callback);

    void retrievePages(BinderFolder parent, Callback<List<EntityBase>> callback);

    void createTodo(String title, Callback<BinderTodo> callback);

    void setLocalMode(boolean local, Callback<Void> callback);

    void cleanup();
}
