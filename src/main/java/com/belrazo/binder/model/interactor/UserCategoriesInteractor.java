package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserCategory;

import java.util.List;

/**
 * The user's binder categories: list, create, rename, delete, assign and order.
 */
public interface UserCategoriesInteractor extends Interactor {

    void init(OnUserCategoryCallback callback);

    void retrieveCategories(Callback<List<UserCategory>> callback);

    void retrieveBinders(UserCategory category, Callback<List<UserBinder>> callback);

    void updateCategory(UserCategory category, String name, Callback<Void> callback);

    void createCategory(String name, Callback<UserCategory> callback);

    void deleteCategory(UserCategory category, Callback<Void> callback);

    void assignToCategory(UserBinder binder, UserCategory category, Callback<Void> callback);

    void assignToCategory(UserBinder binder, UserCategory category, UserBinder nextBoard, Callback<Void> callback);

    void moveCategory(UserCategory category, UserCategory nextCategory, Callback<Void> callback);

    void cleanup();

    /**
     * Receives changes of the user's categories.
     */
    interface OnUserCategoryCallback {
        void onUserCategoriesCreated(List<UserCategory> categories);

        void onUserCategoriesUpdated(List<UserCategory> categories);

        void onUserCategoriesDeleted(List<UserCategory> categories);
    }
}
