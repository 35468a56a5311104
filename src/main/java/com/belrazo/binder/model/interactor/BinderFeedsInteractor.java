package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.UserBinder;

import java.util.Collection;
import java.util.List;

/**
 * Feeds (activity stream) of one binder: load, send text and voice messages, favorite, delete and copy.
 */
public interface BinderFeedsInteractor extends Interactor {

    void init(BinderObject binder, OnBinderFeedCallback callback);

    void retrieveAllFeeds(Callback<Collection<BinderFeed>> callback);

    BinderFeed createVoiceMessageFeed(String filePath);

    void sendVoiceMessage(BinderFeed audioFeed, String filePath, long duration, String description, Callback<Void> callback);

    void sendTextMessage(String text, String richText, Callback<Void> callback);

    void forwardTextMessage(String text, String richText, Callback<Void> callback);

    void setFavorite(BinderFeed feed, boolean favorite, Callback<Void> callback);

    void createTodo(String title, String description, Callback<BinderTodo> callback);

    void deleteFeed(BinderFeed feed, boolean withResource, Callback<Void> callback);

    void copyFeedResource(BinderFeed feed, String newBinderName, Callback<Void> callback);

    void copyFeedResource(BinderFeed feed, UserBinder binder, Callback<Void> callback);

    void copyFeedResource(BinderFeed feed, UserBinder binder, BinderFolder destFolder, Callback<Void> callback);

    void cleanup();

    /**
     * Receives changes of the binder's feeds.
     */
    interface OnBinderFeedCallback {
        void onBinderFeedsCreated(List<BinderFeed> feeds);

        void onBinderFeedsUpdated(List<BinderFeed> feeds);

        void onBinderFeedsDeleted(List<BinderFeed> feeds);
    }
}
