package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.EntityBase;

import java.util.List;

/**
 * Favorite feeds of a binder or of the user: load, subscribe to changes and unfavorite.
 */
public interface FavoritesInteractor extends Interactor {

    <T extends EntityBase> void init(T entity, OnFavoriteFeedCallback callback);

    void subscribe(Callback<List<BinderFeed>> callback);

    void retrieveFavoriteFeeds(Callback<List<BinderFeed>> callback);

    void unfavoriteFeed(BinderFeed feed, Callback<Void> callback);

    void cleanup();

    /**
     * Receives changes of the favorite feeds after subscribe.
     */
    interface OnFavoriteFeedCallback {
        void onFavoriteFeedsCreated(List<BinderFeed> feeds);

        void onFavoriteFeedsUpdated(List<BinderFeed> feeds);

        void onFavoriteFeedsDeleted(List<BinderFeed> feeds);
    }
}
