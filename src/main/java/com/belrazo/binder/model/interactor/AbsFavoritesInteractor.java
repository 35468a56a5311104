/*
 * Shared base for interactors that fetch an entity's favorite feeds, either once or as a live
 * subscription. Callers run init with the entity and a change callback first; subscribe and
 * retrieveFavoriteFeeds return early with a warning while no entity is set. Both paths send a
 * RETRIEVE_LIST request for the "favorites" property on the entity's object and pass replies to
 * abstract handlers, which a subclass implements using the mFeeds cache. cleanup empties the
 * caches and drops any active subscription.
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

public abstract class AbsFavoritesInteractor implements FavoritesInteractor {
    private static final Logger log = LoggerFactory.getLogger(AbsFavoritesInteractor.class);

    protected MxBinderSdk mBinderSdk;
    /**
     * Feeds keyed by id, filled and read by subclass handlers so that a feed keeps one instance
     * across replies.
     */
    protected Map<String, BinderFeed> mFeeds;
    protected Map<String, String> mInnerBinderMap;

    protected EntityBase mEntity;
    protected OnFavoriteFeedCallback mOnFavoriteFeedCallback;

    /**
     * Request id of the live subscription, or null when none is registered; it is also the key of
     * the registered listener.
     */
    private String subscribeRequestId;

    public AbsFavoritesInteractor() {
        mBinderSdk = SdkFactory.getBinderSdk();

        mFeeds = new HashMap<String, BinderFeed>();
        mInnerBinderMap = new HashMap<String, String>();
    }

    @Override
    public <T extends EntityBase> void init(T entity, OnFavoriteFeedCallback callback) {
        mEntity = entity;
        mOnFavoriteFeedCallback = callback;
    }

    @Override
    public void subscribe(final Interactor.Callback<List<BinderFeed>> callback) {
        if (mEntity == null) {
            log.warn("subscribe(), no entity!");
            return;
        }

        // Drops any previous subscription first, so one instance has at most one registered
        // listener.
        unsubscribe();

        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        subscribeRequestId = UUID.randomUUID().toString();
        // The listener is registered under the new id before the request is sent, so it is in
        // place for the first reply. onExecute passes the initial list to the caller's callback,
        // and onResponse passes later changes to handleFavoritesUpdate.
        mBinderSdk.registerSubscribeListener(subscribeRequestId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onExecute(JsonResponse response, String requestId) {
                handleFavoritesResponse(response, callback);
            }

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                handleFavoritesUpdate(response);
            }
        });
        req.setRequestId(subscribeRequestId);
        req.setObjectId(mEntity.getObjectId());
        req.setSubscribe(true);
        req.addDataItem("property", "favorites");
        log.info("retrieveMentionFeeds(), req={}", req);
        mBinderSdk.sendLongRequest(req);
    }

    /**
     * Retrieves the favorite feeds of the entity once, without subscribing.
     */
    @Override
    public void retrieveFavoriteFeeds(final Interactor.Callback<List<BinderFeed>> callback) {
        if (mEntity == null) {
            log.warn("retrieveFavoriteFeeds(), no entity!");
            return;
        }

        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(mEntity.getObjectId());
        req.addDataItem("property", "favorites");

        log.info("retrieveFavoriteFeeds(), req={}", req);

        mBinderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                handleFavoritesResponse(response, callback);
            }
        });
    }

    @Override
    public void unfavoriteFeed(BinderFeed feed, Interactor.Callback<Void> callback) {
        log.info("unfavoriteFeed()");
        // Delegates to a new BinderFeedsInteractorImpl, which clears the favorite flag; mFeeds is
        // not changed here.
        BinderFeedsInteractor interactor = new BinderFeedsInteractorImpl();
        interactor.setFavorite(feed, false, callback);
    }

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

    protected abstract void handleFavoritesResponse(JsonResponse response, Interactor.Callback<List<BinderFeed>> callback);

    protected abstract void handleFavoritesUpdate(JsonResponse response);

    /**
     * Unregisters by the stored id and then clears it, so a second call, or a call before any
     * subscribe, does nothing.
     */
    private void unsubscribe() {
        if (!StringUtils.isEmpty(subscribeRequestId)) {
            mBinderSdk.unregisterSubscribeListener(subscribeRequestId);
            subscribeRequestId = null;
        }
    }
}
