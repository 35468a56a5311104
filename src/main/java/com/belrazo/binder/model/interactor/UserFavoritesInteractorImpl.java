/*
 * Fills and maintains the inherited favorites feed cache from server replies. Each favorite item
 * names an inner binder, and its feed id is read from that binder's last_feed property through the
 * SDK. The feed is cached in mFeeds under that id, and mInnerBinderMap links the inner binder id
 * to the feed id. handleFavoritesResponse answers a list request with the feeds it names.
 * handleFavoritesUpdate applies ADD, UPDATE and DELETE operations and reports them through
 * mOnFavoriteFeedCallback.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.log.Logger;
import com.belrazo.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class UserFavoritesInteractorImpl extends AbsFavoritesInteractor {

    private static final Logger logger = LoggerFactory.getLogger(AbsFavoritesInteractor.class);

    @Override
    protected void handleFavoritesResponse(JsonResponse response,
                                           Interactor.Callback<List<BinderFeed>> callback) {
        // A null response is only logged; the callback gets neither onCompleted nor onError, so a
        // caller waiting on it gets no answer.
        if (response == null) {
            logger.warn("no response");
            return;
        }
        JsonResponse.ResponseCodeType code = response.getCodeType();
        if (code == JsonResponse.ResponseCodeType.SUCCESS) {
            // Unlike the contacts cache, the callback gets only the feeds named in this reply, in
            // reply order; an empty or missing favorites list yields an empty list through
            // onCompleted.
            List<BinderFeed> feeds = new ArrayList<BinderFeed>();
            JsonResponseData data = response.getDatas();
            if (data != null) {
                List<JsonResponseData> dataFavorites = data.datasWithKey("favorites");
                if (dataFavorites != null && !dataFavorites.isEmpty()) {
                    for (JsonResponseData item : dataFavorites) {
                        String innerBinderId = item.stringValueWithKey("id");
                        // Two favorites whose binders report the same last_feed id map to one
                        // cached feed, which then appears twice in the result.
                        String id = mBinderSdk.getPropertyStringValue(
                                innerBinderId, "", "last_feed");
                        // The link is recorded only when the feed is new; if the feed id is
                        // already cached, mInnerBinderMap keeps whatever it held.
                        BinderFeed feed = mFeeds.get(id);
                        if (feed == null) {
                            feed = new BinderFeed();
                            feed.setObjectId(innerBinderId);
                            feed.setId(id);
                            mFeeds.put(id, feed);
                            mInnerBinderMap.put(innerBinderId, id);
                        }
                        feeds.add(feed);
                    }
                }
            }

            if (callback != null) {
                callback.onCompleted(feeds);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }

    /**
     * Same batching as the contacts change handler. UPDATE reports only feeds already cached,
     * other operations are skipped, and events fire created, updated, deleted, each only if
     * non-empty.
     */
    @Override
    protected void handleFavoritesUpdate(JsonResponse response) {
        if (response == null) {
            logger.warn("no response");
            return;
        }
        JsonResponse.ResponseCodeType code = response.getCodeType();
        if (code == JsonResponse.ResponseCodeType.SUCCESS) {
            JsonResponseData data = response.getDatas();
            List<BinderFeed> addedArray = null;
            List<BinderFeed> updatedArray = null;
            List<BinderFeed> deletedArray = null;
            if (data != null) {
                List<JsonResponseData> feeds = data.datasWithKey("favorites");
                if (feeds != null && !feeds.isEmpty()) {
                    for (JsonResponseData item : feeds) {
                        String innerBinderId = item.stringValueWithKey("id");
                        // The feed id is looked up for every item, but DELETE ignores it and goes
                        // through mInnerBinderMap instead.
                        String id = mBinderSdk.getPropertyStringValue(
                                innerBinderId, "", "last_feed");
                        String operation = item.stringValueWithKey("operation");
                        if ("ADD".equals(operation)) {
                            // Like the initial load, an ADD records the inner binder link, so a
                            // later DELETE can find that feed.
                            BinderFeed feed = mFeeds.get(id);
                            if (feed == null) {
                                feed = new BinderFeed();
                                feed.setObjectId(innerBinderId);
                                feed.setId(id);
                                mFeeds.put(id, feed);
                                mInnerBinderMap.put(innerBinderId, id);
                            }
                            if (addedArray == null) {
                                addedArray = new ArrayList<BinderFeed>();
                            }
                            addedArray.add(feed);
                        } else if ("UPDATE".equals(operation)) {
                            BinderFeed feed = mFeeds.get(id);
                            if (feed != null) {
                                if (updatedArray == null) {
                                    updatedArray = new ArrayList<BinderFeed>();
                                }
                                updatedArray.add(feed);
                            }
                        } else if ("DELETE".equals(operation)) {
                            // Because the link is removed first, a second DELETE for the same
                            // inner binder finds no feed id and reports nothing.
                            String feedId = mInnerBinderMap.remove(innerBinderId);
                            if (!StringUtils.isEmpty(feedId)) {
                                BinderFeed feed = mFeeds.remove(feedId);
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
            }

            // dispatch events
            if (mOnFavoriteFeedCallback != null) {
                // The cache changes above apply even when no callback is set; only the events are
                // skipped.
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
