/*
 * Implements the favorites handlers by turning server replies into BinderFeed objects cached in
 * mFeeds by id. The one-shot reply, and the first reply to a subscription, builds the full list
 * for the caller's callback. Later subscription updates are split into added, updated and deleted
 * feeds and reported through the favorite-feed callback set at init. Reusing cached instances
 * keeps a feed the same object across the initial list and later updates.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.log.Logger;
import com.belrazo.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class BinderFavoritesInteractorImpl extends AbsFavoritesInteractor {
    private static final Logger log = LoggerFactory.getLogger(BinderFavoritesInteractorImpl.class);

    @Override
    protected void handleFavoritesResponse(JsonResponse response, Interactor.Callback<List<BinderFeed>> callback) {
        // A null response is logged and dropped without calling the callback, so the caller gets
        // no answer in that case.
        if (response == null) {
            log.warn("no response");
            return;
        }

        JsonResponse.ResponseCodeType code = response.getCodeType();
        if (code == JsonResponse.ResponseCodeType.SUCCESS) {
            List<BinderFeed> feeds = new ArrayList<BinderFeed>();
            JsonResponseData data = response.getDatas();
            // Missing data or an empty "favorites" list still completes with an empty list rather
            // than an error.
            if (data != null) {
                List<JsonResponseData> dataFavorites = data.datasWithKey("favorites");
                if (dataFavorites != null && !dataFavorites.isEmpty()) {
                    for (JsonResponseData item : dataFavorites) {
                        String id = item.stringValueWithKey("id");
                        BinderFeed feed = mFeeds.get(id);

                        // An unknown id gets a new feed owned by the entity's object and is
                        // cached; a known id reuses the cached instance.
                        if (feed == null) {
                            feed = new BinderFeed();
                            feed.setObjectId(mEntity.getObjectId());
                            feed.setId(id);
                            mFeeds.put(id, feed);
                        }

                        feeds.add(feed);
                    }
                }
            }

            if (callback != null) {
                callback.onCompleted(feeds);
            }
        } else {
            // Any non-success code goes to onError with the response's code and description, and
            // the cache is left unchanged.
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }

    @Override
    protected void handleFavoritesUpdate(JsonResponse response) {
        if (response == null) {
            log.warn("no response");
            return;
        }

        JsonResponse.ResponseCodeType code = response.getCodeType();
        // Updates with a non-success code are dropped without notifying anyone.
        if (code == JsonResponse.ResponseCodeType.SUCCESS) {
            JsonResponseData data = response.getDatas();
            // Each list is created only when its first feed arrives, so a reply with no matching
            // items leaves all three null and fires nothing.
            List<BinderFeed> addedArray = null;
            List<BinderFeed> updatedArray = null;
            List<BinderFeed> deletedArray = null;
            if (data != null) {
                List<JsonResponseData> feeds = data.datasWithKey("favorites");
                if (feeds != null && !feeds.isEmpty()) {
                    for (JsonResponseData item : feeds) {
                        String id = item.stringValueWithKey("id");
                        String operation = item.stringValueWithKey("operation");
                        // ADD creates or reuses a cached feed and reports it as created, even if
                        // it was already cached.
                        if ("ADD".equals(operation)) {
                            BinderFeed feed = mFeeds.get(id);

                            if (feed == null) {
                                feed = new BinderFeed();
                                feed.setObjectId(mEntity.getObjectId());
                                feed.setId(id);
                                mFeeds.put(id, feed);
                            }

                            if (addedArray == null) {
                                addedArray = new ArrayList<BinderFeed>();
                            }

                            addedArray.add(feed);
                        } else if ("UPDATE".equals(operation)) {
                            // UPDATE is reported only for ids already cached; an update for an
                            // unknown id is dropped.
                            BinderFeed feed = mFeeds.get(id);
                            if (feed != null) {
                                if (updatedArray == null) {
                                    updatedArray = new ArrayList<BinderFeed>();
                                }

                                updatedArray.add(feed);
                            }
                        } else if ("DELETE".equals(operation)) {
                            // DELETE removes the feed from the cache and reports it only if the id
                            // was cached; any other operation falls through every branch and is
                            // ignored.
                            BinderFeed feed = mFeeds.remove(id);

                            if (feed != null) {
                                if (deletedArray == null) {
                                    deletedArray = new ArrayList<BinderFeed>();
                                }

                                deletedArray.add(feed);
                            }
                        }
                    }
                }
            }

            // Callbacks fire in the fixed order created, updated, deleted, each only when its list
            // is non-empty. For items [{a, ADD}, {b, UPDATE}] with b not cached, only
            // onFavoriteFeedsCreated runs, with [a].
            if (mOnFavoriteFeedCallback != null) {
                if (addedArray != null && !addedArray.isEmpty()) {
                    mOnFavoriteFeedCallback.onFavoriteFeedsCreated(addedArray);
                }

                if (updatedArray != null && !updatedArray.isEmpty()) {
                    mOnFavoriteFeedCallback.onFavoriteFeedsUpdated(updatedArray);
                }

                if (deletedArray != null && !deletedArray.isEmpty()) {
                    mOnFavoriteFeedCallback.onFavoriteFeedsDeleted(deletedArray);
                }
            }
        }
    }
}
