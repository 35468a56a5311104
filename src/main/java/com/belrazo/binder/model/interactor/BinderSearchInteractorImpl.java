package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.log.Logger;
import com.belrazo.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class BinderSearchInteractorImpl implements BinderSearchInteractor {

    private static final Logger logger = LoggerFactory.getLogger(BinderSearchInteractorImpl.class);

    /**
     * Taken from SdkFactory once in the constructor, and every search from this instance goes
     * through it.
     */
    private MxBinderSdk binderSdk;

    public BinderSearchInteractorImpl() {
        binderSdk = SdkFactory.getBinderSdk();
    }

    /**
     * Requests the first page: search("x", b, cb) sends from_index 0 and size 100.
     */
    @Override
    public <T extends EntityBase> void search(String keyword, T binder, OnSearchCallback callback) {
        search(keyword, binder, 0, 100, callback);
    }

    @Override
    public <T extends EntityBase> void search(String keyword, T binder, int from, int size,
                                              OnSearchCallback callback) {
        String objectId = null;
        // A UserBinder contributes its binder id rather than its object id. A null binder or any
        // other type leaves objectId null, so the search stops.
        if (binder instanceof UserBinder) {
            objectId = ((UserBinder) binder).getBinderId();
        } else if (binder instanceof BinderObject) {
            objectId = binder.getObjectId();
        }
        if (StringUtils.isEmpty(objectId)) {
            logger.warn("search(), no object!");
            return;
        }

        // Copied into a final local so that the anonymous listener below can capture it.
        final String binderId = objectId;
        JsonRequest req = new JsonRequest("SEARCH_BOARD_CONTENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderId);
        req.addDataItem("keyword", keyword);
        // from and size are sent as given, with no range check here.
        req.addDataItem("from_index", from);
        req.addDataItem("size", size);

        logger.info("search(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                JsonResponse.ResponseCodeType code = response.getCodeType();
                if (code == JsonResponse.ResponseCodeType.SUCCESS) {
                    // All three lists are created up front, so a success with no data or missing
                    // keys delivers empty lists rather than null.
                    List<BinderFeed> feedResults = new ArrayList<BinderFeed>();
                    List<BinderPage> pageResults = new ArrayList<BinderPage>();
                    List<BinderTodo> todoResults = new ArrayList<BinderTodo>();

                    JsonResponseData data = response.getDatas();
                    if (data != null) {
                        List<JsonResponseData> feeds = data.datasWithKey("feeds");
                        if (feeds != null) {
                            for (JsonResponseData item : feeds) {
                                String id = item.stringValueWithKey("id");
                                // Every hit builds a new object, and nothing is cached, so two
                                // searches return distinct instances for the same id.
                                BinderFeed feed = new BinderFeed();
                                feed.setId(id);
                                feed.setObjectId(binderId);
                                feedResults.add(feed);
                            }
                        }

                        List<JsonResponseData> pages = data.datasWithKey("pages");
                        if (pages != null) {
                            for (JsonResponseData item : pages) {
                                String id = item.stringValueWithKey("id");
                                BinderPage page = new BinderPage();
                                page.setId(id);
                                page.setObjectId(binderId);
                                pageResults.add(page);
                            }
                        }

                        List<JsonResponseData> todos = data.datasWithKey("todos");
                        if (todos != null) {
                            for (JsonResponseData item : todos) {
                                String id = item.stringValueWithKey("id");
                                BinderTodo todo = new BinderTodo();
                                todo.setId(id);
                                todo.setObjectId(binderId);
                                todoResults.add(todo);
                            }
                        }
                    }
                    // The keyword is handed back with the results, which lets the caller tell
                    // which query a reply belongs to.
                    if (callback != null) {
                        callback.onSearchRequestSuccess(feedResults, pageResults, todoResults,
                                keyword);
                    }
                } else {
                    // Failures report the server's error code and description, and the keyword is
                    // not passed back on this path.
                    if (callback != null) {
                        callback.onSearchRequestFailed(response.getErrorCode(),
                                response.getErrorDescription());
                    }
                }
            }
        });
    }
}
