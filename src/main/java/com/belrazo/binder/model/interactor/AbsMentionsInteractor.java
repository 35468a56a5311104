/*
 * Shared base for interactors that fetch the feeds mentioning the current user on an entity, once
 * or as a live subscription, built like the favorites base but for the "mentionmes" property. init
 * must run first to set the entity and the change callback, because both retrieval paths return
 * with a warning when no entity is set. Replies go to the abstract handleMentionsResponse and
 * handleMentionsUpdate, which subclasses implement against the shared mFeeds cache.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.log.Logger;
import com.belrazo.log.LoggerFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public abstract class AbsMentionsInteractor implements MentionsInteractor {
    private static final Logger log = LoggerFactory.getLogger(AbsMentionsInteractor.class);

    protected MxBinderSdk mBinderSdk;
    protected Map<String, BinderFeed> mFeeds;
    protected Map<String, String> mInnerBinderMap;

    protected EntityBase mEntity;
    protected OnMentionFeedCallback mOnMentionMeFeedCallback;

    /**
     * Non-null only while a subscription is registered; it doubles as the listener key passed to
     * unregisterSubscribeListener.
     */
    private String subscribeRequestId;

    public AbsMentionsInteractor() {
        mBinderSdk = SdkFactory.getBinderSdk();

        mFeeds = new HashMap<String, BinderFeed>();
        mInnerBinderMap = new HashMap<String, String>();
    }

    @Override
    public <T extends EntityBase> void init(T entity, OnMentionFeedCallback callback) {
        mEntity = entity;
        mOnMentionMeFeedCallback = callback;
    }

    @Override
    public void subscribe(final Interactor.Callback<List<BinderFeed>> callback) {
        if (mEntity == null) {
            log.warn("subscribe(), no entity!");
            return;
        }

        // Without this, a second subscribe call would leave the earlier listener registered and
        // still receiving updates.
        unsubscribe();

        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        subscribeRequestId = UUID.randomUUID().toString();
        // Registered before sendLongRequest so the listener exists when the first reply arrives
        // under the same id.
        mBinderSdk.registerSubscribeListener(subscribeRequestId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onExecute(JsonResponse response, String requestId) {
                // The first answer to the subscription reaches the caller's callback, the same way
                // a one-shot retrieval does.
                handleMentionsResponse(response, callback);
            }

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                // Later pushes on the same request id are handled as incremental changes.
                handleMentionsUpdate(response);
            }
        });
        req.setRequestId(subscribeRequestId);
        req.setObjectId(mEntity.getObjectId());
        req.setSubscribe(true);
        req.addDataItem("property", "mentionmes");
        log.info("retrieveMentionFeeds(), req={}", req);
        mBinderSdk.sendLongRequest(req);
    }

    /**
     * Retrieves the feeds that mention me, once, without subscribing.
     */
    @Override
    public void retrieveMentionFeeds(final Interactor.Callback<List<BinderFeed>> callback) {
        if (mEntity == null) {
            log.warn("retrieveMentionFeeds(), no entity!");
            return;
        }

        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(mEntity.getObjectId());
        req.addDataItem("property", "mentionmes");

        log.info("retrieveMentionFeeds(), req={}", req);

        mBinderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                handleMentionsResponse(response, callback);
            }
        });
    }

    /**
     * Clears cached feeds and ids, then drops the subscription; the entity and callback set by
     * init are kept, so subscribe can be called again afterwards.
     */
    @Override
    public void cleanup() {
        if (mFeeds != null) {
            mFeeds.clear();
        }

        if (mInnerBinderMap != null) {
            mInnerBinderMap.clear();
        }

        unsubscribe();
    }

    protected abstract void handleMentionsResponse(JsonResponse response, Interactor.Callback<List<BinderFeed>> callback);

    protected abstract void handleMentionsUpdate(JsonResponse response);

    private void unsubscribe() {
        if (!StringUtils.isEmpty(subscribeRequestId)) {
            mBinderSdk.unregisterSubscribeListener(subscribeRequestId);
            subscribeRequestId = null;
        }
    }
}
