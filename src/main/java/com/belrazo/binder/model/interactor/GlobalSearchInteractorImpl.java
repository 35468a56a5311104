/*
 * Runs keyword searches over binders, contacts, teams and business-group members and reports each
 * result list through a callback. Binder search sends a SEARCH_BOARD request through the shared
 * SDK and turns each returned board id into a UserBinder, reusing objects held in an id-keyed
 * cache for the life of this instance. Contact and team search fetch complete lists through other
 * interactors and filter them locally with a case-insensitive substring test. Business-contact
 * search is handed entirely to the group interactor. Server or retrieval errors go to the
 * callback's onError.
 */
package com.belrazo.binder.model.interactor;

import android.text.TextUtils;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.BizGroupMember;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserContact;
import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.log.Logger;
import com.belrazo.log.LoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class GlobalSearchInteractorImpl implements GlobalSearchInteractor {

    private final static Logger logger = LoggerFactory.getLogger(GlobalSearchInteractorImpl.class);
    private MxBinderSdk sdk = SdkFactory.getBinderSdk();
    /**
     * Maps board id to the UserBinder already handed out, so repeated searches return the same
     * object for the same id; this class only adds entries, so it grows with every distinct id
     * seen.
     */
    private Map<String, UserBinder> binderCache = new HashMap<>();

    public GlobalSearchInteractorImpl() {
    }

    @Override
    public void searchBinders(String keyword, Interactor.Callback<List<UserBinder>> callback) {
        // Default page: up to 100 results starting at index 0.
        searchBinders(keyword, 0, 100, callback);
    }

    @Override
    public void searchBinders(String keyword, int from, int size, final Interactor.Callback<List<UserBinder>> callback) {
        // A fresh random request id per call keeps concurrent searches apart, and the request is
        // addressed to the current user's id as its object.
        JsonRequest req = new JsonRequest("SEARCH_BOARD");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getUserId());
        req.addDataItem("keyword", keyword);
        req.addDataItem("from_index", from);
        req.addDataItem("size", size);

        logger.info("searchBinders(), req={}", req);
        // The reply arrives later through this listener, so the caller's callback is only invoked
        // from handleBindersResponse, never before this method returns.
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                handleBindersResponse(response, callback);
            }
        });
    }

    @Override
    public void searchContacts(final String keyword, final Interactor.Callback<List<UserContact>> callback) {
        // A new contacts interactor is made for every search, initialised with the shared SDK and
        // a null second argument, then asked for the full contact list to filter here.
        UserContactsInteractor interactor = new UserContactsInteractorImpl();
        interactor.init(sdk, null);
        interactor.retrieveContacts(new Interactor.Callback() {
            void filterContacts(Collection<UserContact> response) {
                List<UserContact> result = new ArrayList<>();
                if (response != null) {
                    for (UserContact c : response) {
                        // A contact is kept if any of these seven fields contains the keyword
                        // ignoring case; for keyword "ann", a first name of "Joanna" matches. An
                        // empty or null keyword matches nothing, so the result is an empty list.
                        if (matchesKeyword(c.getLastName(), keyword)
                                || matchesKeyword(c.getFirstName(), keyword)
                                || matchesKeyword(c.getName(), keyword)
                                || matchesKeyword(c.getEmail(), keyword)
                                || matchesKeyword(c.getDepartment(), keyword)
                                || matchesKeyword(c.getDivision(), keyword)
                                || matchesKeyword(c.getPhoneNum(), keyword)) {
                            result.add(c);
                        }
                    }
                }
                // The callback gets a list even when retrieval returned null, in which case the
                // list is empty.
                if (callback != null) {
                    callback.onCompleted(result);
                }
            }

            // Errors from retrieveContacts are passed on to the caller's callback.
            @Override
            public void onError(int errorCode, String msg) {
                if (callback != null) {
                    callback.onError(errorCode, msg);
                }
            }

            @Override
            public void onCompleted(Object response) {
                // The raw Callback delivers Object, so the response is cast to a contact
                // collection before filtering.
                filterContacts((Collection<UserContact>) response);
            }
        });
    }

    @Override
    public void searchTeams(final String keyword, final Interactor.Callback<List<UserTeam>> callback) {
        UserTeamsInteractor interactor = new UserTeamsInteractorImpl();
        interactor.retrieveTeams(new Interactor.Callback() {
            void filterTeams(Collection<UserTeam> response) {
                List<UserTeam> result = new ArrayList<>();
                if (response != null) {
                    for (UserTeam t : response) {
                        // Only teams whose type equals 10 are considered, and their name must also
                        // contain the keyword.
                        if (t.getType() == 10 &&
                                matchesKeyword(t.getName(), keyword)) {
                            result.add(t);
                        }
                    }
                }
                if (callback != null) {
                    callback.onCompleted(result);
                }
            }

            // As with contacts, a retrieval error is passed on to the caller's callback.
            @Override
            public void onError(int errorCode, String msg) {
                if (callback != null) {
                    callback.onError(errorCode, msg);
                }
            }

            @Override
            public void onCompleted(Object response) {
                filterTeams((Collection<UserTeam>) response);
            }
        });
    }

    @Override
    public void searchBusinessContacts(String keyword, final Interactor.Callback<List<BizGroupMember>> callback) {
        BizGroupInteractor interactor = new BizGroupInteractorImpl();
        // No group id (null), a first page of 200 members from index 0, and the caller's callback
        // is passed through unchanged, so results and errors reach it directly without the null
        // checks used elsewhere.
        interactor.searchGroupMembers(null, keyword, 0, 200, callback);
    }

    private void handleBindersResponse(JsonResponse response, Interactor.Callback<List<UserBinder>> callback) {
        JsonResponse.ResponseCodeType code = response.getCodeType();
        // Any code other than SUCCESS becomes onError carrying the server's error code and
        // description.
        if (code == JsonResponse.ResponseCodeType.SUCCESS) {
            List<UserBinder> result = new ArrayList<>();
            JsonResponseData data = response.getDatas();
            if (data != null) {
                // A missing data block or "boards" list still yields a successful empty result,
                // not an error.
                List<JsonResponseData> binders = data.datasWithKey("boards");
                if (binders != null) {
                    for (JsonResponseData item : binders) {
                        String id = item.stringValueWithKey("id");
                        // Cached binders are returned as they are; only unseen ids get a new
                        // UserBinder tied to the current user.
                        UserBinder userBinder = binderCache.get(id);
                        if (userBinder == null) {
                            userBinder = new UserBinder();
                            userBinder.setId(id);
                            userBinder.setObjectId(sdk.getUserId());
                            binderCache.put(id, userBinder);
                        }
                        result.add(userBinder);
                    }
                }
            }
            if (callback != null) {
                callback.onCompleted(result);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }

    /**
     * Returns true when keyword occurs anywhere in actual, ignoring case; either value null or
     * empty gives false. Example: actual "Marketing", keyword "KET" gives
     * "marketing".indexOf("ket") = 3, so true.
     */
    private boolean matchesKeyword(String actual, String keyword) {
        if (TextUtils.isEmpty(actual) || TextUtils.isEmpty(keyword)) {
            return false;
        }

        String lowerCaseSrcString = actual.toLowerCase();
        return lowerCaseSrcString.indexOf(keyword.toLowerCase()) != -1;
    }
}
