/*
 * Turns server replies about mentions into BinderFeed objects for the mention interactor base
 * class, keeping one BinderFeed per id in the inherited mFeeds map so that the initial list and
 * later pushes hand out the same instances. handleMentionsResponse answers a one-off request
 * through the caller's callback. handleMentionsUpdate sorts pushed changes into added, updated and
 * deleted groups and reports them to mOnMentionMeFeedCallback. Both handlers read the entries
 * under the mentionmes key, each of which carries an id. New feeds take their object id from
 * mEntity, so mEntity must be set before a reply creates a feed.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.log.Logger;
import com.belrazo.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class BinderMentionsInteractorImpl extends AbsMentionsInteractor {
    private static final Logger logger = LoggerFactory.getLogger(BinderMentionsInteractorImpl.class);

    @Override
    protected void handleMentionsResponse(JsonResponse response,
                                          Interactor.Callback<List<BinderFeed>> callback) {
        // A null response returns without calling the callback, so a caller waiting on it gets
        // neither onCompleted nor onError.
        if (response == null) {
            logger.warn("no response");
            return;
        }

        JsonResponse.ResponseCodeType code = response.getCodeType();
        if (code == JsonResponse.ResponseCodeType.SUCCESS) {
            // Feeds are collected in the order the server lists them, and an id listed twice adds
            // the same cached instance twice.
            List<BinderFeed> feeds = new ArrayList<BinderFeed>();

            JsonResponseData data = response.getDatas();
            // A success with no data or no mentionmes entries still reaches onCompleted, with an
            // empty list.
            if (data != null) {
                List<JsonResponseData> dataMentions = data.datasWithKey("mentionmes");
                if (dataMentions != null && !dataMentions.isEmpty()) {
                    for (JsonResponseData item : dataMentions) {
                        String id = item.stringValueWithKey("id");

                        // The cache is checked first so that a known feed is reused rather than
                        // replaced. For example, ids [a, b] with only a cached return the old a
                        // and a new b, and b is stored for later lookups.
                        BinderFeed feed = mFeeds.get(id);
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
            // Any code other than SUCCESS passes on the response's error code and description.
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }

    @Override
    protected void handleMentionsUpdate(JsonResponse response) {
        if (response == null) {
            logger.warn("no response");
            return;
        }

        JsonResponse.ResponseCodeType code = response.getCodeType();
        // A reply that is not a success is dropped without logging and without notifying anyone.
        if (code == JsonResponse.ResponseCodeType.SUCCESS) {
            // Each list stays null until an entry of its kind appears, which lets the checks below
            // skip callbacks for kinds that did not occur.
            List<BinderFeed> updatedArray = null;
            List<BinderFeed> addedArray = null;
            List<BinderFeed> deletedArray = null;

            JsonResponseData data = response.getDatas();
            if (data != null) {
                List<JsonResponseData> feeds = data.datasWithKey("mentionmes");
                if (feeds != null && !feeds.isEmpty()) {
                    for (JsonResponseData item : feeds) {
                        String id = item.stringValueWithKey("id");
                        String operation = item.stringValueWithKey("operation");
                        // ADD reuses a cached feed for a known id, so a repeated ADD reports the
                        // existing instance again instead of making a second one.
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
                            BinderFeed feed = mFeeds.get(id);
                            if (feed != null) {
                                if (updatedArray == null) {
                                    updatedArray = new ArrayList<BinderFeed>();
                                }
                                updatedArray.add(feed);
                            }
                        } else if ("DELETE".equals(operation)) {
                            // DELETE takes the feed out of the cache and reports the removed
                            // instance, and unknown ids are ignored. Entries with any other
                            // operation, or with none, are skipped.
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

            // Callbacks fire in the order created, updated, deleted, each at most once per reply,
            // whatever the order of the entries inside it.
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
