/*
 * Builds and keeps up to date a list of feeds for the "mentionmes" items, using the inherited
 * fields mBinderSdk, mFeeds, mInnerBinderMap and mOnMentionMeFeedCallback. Each item names an
 * inner binder by "id", and the feed id is read from the SDK as that binder's "last_feed"
 * property. mFeeds caches feeds by feed id and mInnerBinderMap maps the binder id to its feed id.
 * handleMentionsResponse turns a list response into a fresh list for the caller, and
 * handleMentionsUpdate applies ADD, UPDATE and DELETE pushes. Both share the caches, so a feed
 * made by one is reused by the other.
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

public class UserMentionsInteractorImpl extends AbsMentionsInteractor {
    private static final Logger logger = LoggerFactory.getLogger(UserMentionsInteractorImpl.class);

    /**
     * Handles the response to the mentions list request.
     *
     * @param response The instance of {@link JsonResponse}.
     * @param callback The callback.
     */
    @Override
    protected void handleMentionsResponse(
            JsonResponse response, Interactor.Callback<List<BinderFeed>> callback) {

        // A null response is only logged; the callback is not called at all.
        if (response == null) {
            logger.warn("no response");
            return;
        }

        JsonResponse.ResponseCodeType code = response.getCodeType();
        if (code == JsonResponse.ResponseCodeType.SUCCESS) {
            // A new list each call, while mFeeds is never cleared here, so feeds missing from this
            // response stay cached.
            List<BinderFeed> feeds = new ArrayList<>();

            JsonResponseData data = response.getDatas();
            if (data != null) {
                List<JsonResponseData> dataMentions = data.datasWithKey("mentionmes");
                if (dataMentions != null && !dataMentions.isEmpty()) {
                    for (JsonResponseData item : dataMentions) {
                        String innerBinderId = item.stringValueWithKey("id");

                        // The feed id comes from the SDK's current property value, not from the
                        // item itself.
                        String id = mBinderSdk.getPropertyStringValue(innerBinderId, "", "last_feed");
                        // Reusing the cached feed keeps the same object across calls.
                        BinderFeed feed = mFeeds.get(id);
                        if (feed == null) {
                            feed = new BinderFeed();
                            feed.setObjectId(innerBinderId);
                            feed.setId(id);

                            mFeeds.put(id, feed);
                            mInnerBinderMap.put(innerBinderId, id);
                        }
                        // Every item yields an entry, so two items for the same binder add the
                        // same feed object twice.
                        feeds.add(feed);
                    }
                }
            }

            // Success with no data or an empty list still completes, with an empty list.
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
     * Handles subscription updates of the mentions list.
     *
     * @param response The instance of {@link JsonResponse}.
     */
    @Override
    protected void handleMentionsUpdate(JsonResponse response) {
        // A null push is logged and dropped.
        if (response == null) {
            logger.warn("no response");
            return;
        }

        JsonResponse.ResponseCodeType code = response.getCodeType();
        if (code == JsonResponse.ResponseCodeType.SUCCESS) {
            JsonResponseData data = response.getDatas();
            List<BinderFeed> updatedArray = null;
            List<BinderFeed> addedArray = null;
            List<BinderFeed> deletedArray = null;

            if (data != null) {
                List<JsonResponseData> feeds = data.datasWithKey("mentionmes");
                if (feeds != null && !feeds.isEmpty()) {
                    for (JsonResponseData item : feeds) {
                        String innerBinderId = item.stringValueWithKey("id");
                        // Looked up for every item, but the DELETE branch finds its feed through
                        // mInnerBinderMap instead.
                        String id = mBinderSdk.getPropertyStringValue(innerBinderId, "", "last_feed");
                        String operation = item.stringValueWithKey("operation");
                        if ("ADD".equals(operation)) {
                            // An ADD for a feed id already cached reuses that object and still
                            // reports it as created.
                            BinderFeed feed = mFeeds.get(id);
                            if (feed == null) {
                                feed = new BinderFeed();
                                feed.setObjectId(innerBinderId);
                                feed.setId(id);
                                // An ADD push records the binder in mInnerBinderMap, so a later
                                // DELETE for this binder can find the feed id.
                                mFeeds.put(id, feed);
                                mInnerBinderMap.put(innerBinderId, id);
                            }

                            if (addedArray == null) {
                                addedArray = new ArrayList<>();
                            }
                            addedArray.add(feed);
                        } else if ("UPDATE".equals(operation)) {
                            // An UPDATE for an unknown feed id is ignored; a known feed is only
                            // reported, not changed.
                            BinderFeed feed = mFeeds.get(id);
                            if (feed != null) {
                                if (updatedArray == null) {
                                    updatedArray = new ArrayList<>();
                                }
                                updatedArray.add(feed);
                            }
                        } else if ("DELETE".equals(operation)) {
                            // the feed id is looked up via the inner binder id
                            String feedId = mInnerBinderMap.remove(innerBinderId);
                            // An empty or missing mapping means the binder was never recorded, so
                            // the DELETE is dropped.
                            if (!StringUtils.isEmpty(feedId)) {
                                BinderFeed feed = mFeeds.remove(feedId);
                                if (feed != null) {
                                    if (deletedArray == null) {
                                        deletedArray = new ArrayList<>();
                                    }
                                    deletedArray.add(feed);
                                }
                            }
                        }
                    }
                }
            }

            // When data or its list is missing, all three lists stay null and no callback is made;
            // otherwise the groups go out in the order created, updated, deleted.
            if (mOnMentionMeFeedCallback != null) {
                if (addedArray != null && !addedArray.isEmpty()) {
                    mOnMentionMeFeedCallback.onMentionFeedsCreated(addedArray);
                }
                if (updatedArray != null && !updatedArray.isEmpty()) {
                    mOnMentionMeFeedCallback.onMentionFeedsUpdated(updatedArray);
                }
                if (deletedArray != null && !deletedArray.isEmpty()) {
                    mOnMentionMeFeedCallback.onMentionFeedsDeleted(deletedArray);
                }
            }
        }
    }
}
