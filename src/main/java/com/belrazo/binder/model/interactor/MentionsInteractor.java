package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.EntityBase;

import java.util.List;

/**
 * Feeds that mention the user, in one binder or in all of them: load and subscribe to changes.
 */
public interface MentionsInteractor extends Interactor {

    <T extends EntityBase> void init(T entity, OnMentionFeedCallback callback);

    void subscribe(Callback<List<BinderFeed>> callback);

    void retrieveMentionFeeds(Callback<List<BinderFeed>> callback);

    void cleanup();

    /**
     * Receives changes of the mention feeds after subscribe.
     */
    interface OnMentionFeedCallback {
        void onMentionFeedsCreated(List<BinderFeed> feeds);

        void onMentionFeedsUpdated(List<BinderFeed> feeds);

        void onMentionFeedsDeleted(List<BinderFeed> feeds);
    }
}
