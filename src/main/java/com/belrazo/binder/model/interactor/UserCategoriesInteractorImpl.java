/*
 * Manages a user's binder categories through the SDK. It keeps one subscription that lists the
 * categories and then receives pushed changes. It also sends one-shot requests to list a
 * category's binders and to create, rename, delete or reorder categories or assign a binder to
 * one. retrieveCategories replaces any earlier subscription and registers a listener under a new
 * request id. Replies arriving through that listener's onExecute go to handleCategoriesResponse2,
 * and those arriving through onResponse go to handleCategoriesUpdate2. Both handlers share
 * categoriesById, which holds one UserCategory object per id, so pushed changes alter the same
 * objects the caller already holds. Pushed changes are reported to the callback given to init, so
 * init should run before retrieveCategories; cleanup ends the subscription and drops that
 * callback.
 */
package com.belrazo.binder.model.interactor;

import android.support.annotation.NonNull;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserCategory;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.log.Logger;
import com.belrazo.log.LoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class UserCategoriesInteractorImpl implements UserCategoriesInteractor {
    private static final Logger logger = LoggerFactory.getLogger(UserCategoriesInteractorImpl.class);

    private MxBinderSdk binderSdk;
    /**
     * Receives the pushed created, updated and deleted batches. It is null before init and after
     * cleanup; pushes still update the cache then, but no one is told.
     */
    private OnUserCategoryCallback categoryCallback;
    /**
     * Category id to the single shared UserCategory object for that id. Entries are added by the
     * list reply and by ADD pushes and removed only by DELETE pushes; cleanup does not clear it,
     * so objects survive a resubscribe.
     */
    private Map<String, UserCategory> categoriesById;
    /**
     * Request id of the live subscription, or null when there is none; unsubscribe uses it to find
     * the listener to remove.
     */
    private String subscribeRequestId;

    public UserCategoriesInteractorImpl() {
        binderSdk = SdkFactory.getBinderSdk();
        categoriesById = new HashMap<>();
    }

    @Override
    public void init(OnUserCategoryCallback callback) {
        this.categoryCallback = callback;
    }

    @Override
    public void retrieveCategories(final Interactor.Callback<List<UserCategory>> callback) {

        // Drops any earlier subscription first; otherwise an old listener would keep running and
        // each push would be handled twice against the shared cache.
        unsubscribe();
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        subscribeRequestId = UUID.randomUUID().toString();
        // The listener is registered under the id before the request is sent, so a reply that
        // arrives at once can already be routed to it.
        binderSdk.registerSubscribeListener(subscribeRequestId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onExecute(JsonResponse response, String requestId) {
                handleCategoriesResponse2(response, callback);
            }
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                handleCategoriesUpdate2(response);
            }
        });
        req.setRequestId(subscribeRequestId);
        req.setObjectId(binderSdk.getUserId());
        // Marks the request as a subscription so later changes arrive through onResponse; asking
        // for boards_count gives each category item the count that both handlers read.
        req.setSubscribe(true);
        req.addDataItem("property", "categories");
        req.addDataItem("properties", Arrays.asList("boards_count"));
        logger.info("retrieveCategories(), req={}", req);
        binderSdk.sendLongRequest(req);
    }

    @Override
    public void retrieveBinders(@NonNull UserCategory category, final Interactor.Callback<List<UserBinder>> callback) {
        // @NonNull is only an annotation and enforces nothing at run time, so the explicit check
        // throws before any request is built.
        if (category == null) {
            throw new IllegalArgumentException("<category> must not be null!");
        }
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(category.getId());
        req.setObjectId(binderSdk.getUserId());
        req.addDataItem("property", "boards");
        logger.info("retrieveBinders(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String requestId) {
                JsonResponse.ResponseCodeType respType = resp.getCodeType();
                if (respType == JsonResponse.ResponseCodeType.SUCCESS) {
                    // On success the callback gets a list, which may be empty but is never null.
                    // Each board item becomes a UserBinder carrying only its id and the current
                    // user id as owner.
                    List<UserBinder> binders = new ArrayList<>();
                    JsonResponseData responseData = resp.getDatas();
                    if (responseData != null) {
                        List<JsonResponseData> binderDatas = responseData.datasWithKey("boards");
                        if (binderDatas != null) {
                            for (JsonResponseData binderData : binderDatas) {
                                String binderId = binderData.stringValueWithKey("id");
                                UserBinder binder = new UserBinder();
                                binder.setId(binderId);
                                binder.setObjectId(binderSdk.getUserId());
                                binders.add(binder);
                            }
                        }
                    }
                    if (callback != null) {
                        callback.onCompleted(binders);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void updateCategory(@NonNull UserCategory category, String name, final Interactor.Callback<Void> callback) {
        if (category == null) {
            throw new IllegalArgumentException("<category> must not be null!");
        }
        // The message mentions null, but an empty name is rejected too, because
        // StringUtils.isEmpty is true for both.
        if (StringUtils.isEmpty(name)) {
            throw new IllegalArgumentException("<name> must not be null!");
        }
        JsonRequest req = new JsonRequest("UPDATE_CATEGORY");
        req.setRequestId(UUID.randomUUID().toString());
        // The category goes in the item id and the new name in the data; the cached UserCategory
        // is not renamed here.
        req.setItemId(category.getId());
        req.setObjectId(binderSdk.getUserId());
        req.addDataItem("category_name", name);
        logger.info("updateCategory(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String requestId) {
                JsonResponse.ResponseCodeType respType = resp.getCodeType();
                if (respType == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void createCategory(@NonNull String name, final Interactor.Callback<UserCategory> callback) {
        if (StringUtils.isEmpty(name)) {
            throw new IllegalArgumentException("<name> must not be null!");
        }
        JsonRequest req = new JsonRequest("CREATE_CATEGORY");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderSdk.getUserId());
        req.addDataItem("category_name", name);
        logger.info("createCategory(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String requestId) {
                JsonResponse.ResponseCodeType respType = resp.getCodeType();
                if (respType == JsonResponse.ResponseCodeType.SUCCESS) {
                    // On success without data, the callback receives null, so callers must check
                    // for it. The new category is given only its id and owner and is not put into
                    // categoriesById here; an ADD push does that while subscribed.
                    UserCategory category = null;
                    JsonResponseData responseData = resp.getDatas();
                    if (responseData != null) {
                        String categoryId = responseData.stringValueWithKey("category_id");
                        category = new UserCategory();
                        category.setId(categoryId);
                        category.setObjectId(binderSdk.getUserId());
                    }
                    if (callback != null) {
                        callback.onCompleted(category);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void deleteCategory(@NonNull UserCategory category, final Interactor.Callback<Void> callback) {
        if (category == null) {
            throw new IllegalArgumentException("<category> must not be null!");
        }
        JsonRequest req = new JsonRequest("DELETE_CATEGORY");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderSdk.getUserId());
        // Unlike updateCategory, the category id is sent as a data item, not as the item id.
        req.addDataItem("category_id", category.getId());
        logger.info("deleteCategory(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String requestId) {
                JsonResponse.ResponseCodeType respType = resp.getCodeType();
                if (respType == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void assignToCategory(final UserBinder binder, UserCategory category, final Interactor.Callback<Void> callback) {
        if (binder == null || category == null) {
            throw new IllegalArgumentException("<binder> or <category> must not be null!");
        }
        JsonRequest req = new JsonRequest("ASSIGN_BOARD_TO_CATEGORY");
        req.setRequestId(UUID.randomUUID().toString());
        // The binder is the item being changed; the target category travels as a data item.
        req.setItemId(binder.getId());
        req.setObjectId(binderSdk.getUserId());
        req.addDataItem("category_id", category.getId());
        logger.info("assignToCategory(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String requestId) {
                JsonResponse.ResponseCodeType respType = resp.getCodeType();
                if (respType == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void assignToCategory(UserBinder binder, UserCategory category, UserBinder nextBoard, Interactor.Callback<Void> callback) {
        // This overload always throws, whatever its arguments; only the three-argument version
        // sends a request.
        throw new UnsupportedOperationException("This API is supported in future.");
    }

    @Override
    public void moveCategory(UserCategory category, UserCategory nextCategory, final Interactor.Callback<Void> callback) {
        if (category == null) {
            throw new IllegalArgumentException("<category> must not be null!");
        }
        JsonRequest req = new JsonRequest("USER_REORDER_CATEGORY");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderSdk.getUserId());
        req.addDataItem("src_category", category.getId());
        // With no nextCategory the request carries only src_category, and the server decides the
        // position.
        if (nextCategory != null) {
            req.addDataItem("before_category", nextCategory.getId());
        }
        logger.info("moveCategory(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String requestId) {
                JsonResponse.ResponseCodeType respType = resp.getCodeType();
                if (respType == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void cleanup() {
        // After cleanup, pushes are no longer delivered; the cache is kept, and a new
        // retrieveCategories call starts a fresh subscription.
        unsubscribe();
        categoryCallback = null;
    }

    private void handleCategoriesResponse2(JsonResponse resp, final Interactor.Callback<List<UserCategory>> callback) {
        // A null response ends here without calling the callback, so the caller hears nothing.
        if (resp == null) {
            logger.warn("handleCategoriesResponse(), no response content!");
            return;
        }
        JsonResponse.ResponseCodeType respType = resp.getCodeType();
        if (respType == JsonResponse.ResponseCodeType.SUCCESS) {
            List<UserCategory> userCategories = new ArrayList<>();
            JsonResponseData datas = resp.getDatas();
            if (datas != null) {
                List<JsonResponseData> categoryDatas = datas.datasWithKey("categories");
                if (categoryDatas != null) {
                    for (JsonResponseData categoryData : categoryDatas) {
                        String id = categoryData.stringValueWithKey("id");
                        // The count arrives as a long and is narrowed to int; values outside the
                        // int range would wrap.
                        int boardsCount = (int) categoryData.longValueWithKey("boards_count");
                        // A cached category is reused, with the binder count from this list.
                        UserCategory category = categoriesById.get(id);
                        if (category == null) {
                            category = new UserCategory();
                            category.setId(id);
                            category.setObjectId(binderSdk.getUserId());
                            // save cache
                            categoriesById.put(id, category);
                        }
                        // The count is set for cached and new objects alike, so a re-listed
                        // category shows the count from this list.
                        category.setBinderCount(boardsCount);
                        userCategories.add(category);
                    }
                }
            }
            if (callback != null) {
                callback.onCompleted(userCategories);
            }
        } else {
            if (callback != null) {
                callback.onError(resp.getErrorCode(), resp.getErrorDescription());
            }
        }
    }

    private void handleCategoriesUpdate2(JsonResponse resp) {
        if (resp == null) {
            logger.warn("handleCategoriesUpdate(), no response content!");
            return;
        }
        JsonResponse.ResponseCodeType respType = resp.getCodeType();
        // Pushes that are not SUCCESS are dropped without logging or notice.
        if (respType == JsonResponse.ResponseCodeType.SUCCESS) {
            List<UserCategory> updatedArray = new ArrayList<>();
            List<UserCategory> addedArray = new ArrayList<>();
            List<UserCategory> deletedArray = new ArrayList<>();

            JsonResponseData datas = resp.getDatas();
            if (datas != null) {
                List<JsonResponseData> categoryDatas = datas.datasWithKey("categories");
                if (categoryDatas != null) {
                    for (JsonResponseData categoryData : categoryDatas) {
                        String id = categoryData.stringValueWithKey("id");
                        int boardsCount = (int) categoryData.longValueWithKey("boards_count");
                        // The operation value picks how the item changes the cache; any value
                        // other than ADD, UPDATE or DELETE is skipped.
                        String opType = categoryData.stringValueWithKey("operation");

                        if ("ADD".equals(opType)) {
                            // find it from the cache first
                            UserCategory category = categoriesById.get(id);
                            // For an id already cached, the existing object is reported and no new
                            // one is made, which keeps one instance per id.
                            if (category == null) {
                                category = new UserCategory();
                                category.setId(id);
                                category.setObjectId(binderSdk.getUserId());
                                category.setBinderCount(boardsCount);
                                // save cache
                                categoriesById.put(id, category);
                            }
                            addedArray.add(category);
                        } else if ("UPDATE".equals(opType)) {
                            UserCategory category = categoriesById.get(id);
                            // An UPDATE for an id that is not cached is ignored and does not
                            // appear in the updated batch.
                            if (category != null) {
                                category.setBinderCount(boardsCount);
                                updatedArray.add(category);
                            }
                        } else if ("DELETE".equals(opType)) {
                            // Removing from the cache returns the same object that was handed out
                            // earlier, so listeners can match it by identity; unknown ids are
                            // skipped.
                            UserCategory category = categoriesById.remove(id);
                            if (category != null) {
                                deletedArray.add(category);
                            }
                        }
                    }
                }
            }
            // Each kind of change is reported once per push, in the order created, updated,
            // deleted, and empty batches are skipped. For example, a push holding ADD a and DELETE
            // b calls onUserCategoriesCreated with [a], then onUserCategoriesDeleted with [b].
            if (categoryCallback != null) {
                if (!addedArray.isEmpty()) {
                    categoryCallback.onUserCategoriesCreated(addedArray);
                }
                if (!updatedArray.isEmpty()) {
                    categoryCallback.onUserCategoriesUpdated(updatedArray);
                }
                if (!deletedArray.isEmpty()) {
                    categoryCallback.onUserCategoriesDeleted(deletedArray);
                }
            }
        }
    }

    private void unsubscribe() {
        // Acts only when a subscription exists; clearing the id afterwards makes repeated calls,
        // such as cleanup after retrieveCategories, do nothing.
        if (!StringUtils.isEmpty(subscribeRequestId)) {
            binderSdk.unregisterSubscribeListener(subscribeRequestId);
            subscribeRequestId = null;
        }
    }
}
