/*
 * Sends organization-directory requests through the binder SDK and turns each asynchronous
 * response into unit or member objects for a caller's callback. Every request carries a fresh
 * random request id and the current org id from the profile interactor, and every object built
 * from a response is stamped with that same org id. Root-unit listing keeps a map of units between
 * calls, so repeated listings hand back the same objects. Unit search and both member queries
 * build new objects on each response. The two member queries share one response handler, a
 * non-success code is passed to onError, and a null callback is tolerated in every path.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.BizGroupMember;
import com.belrazo.binder.model.entity.BizGroupUnit;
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

public class BizGroupInteractorImpl implements BizGroupInteractor {
    private static final Logger log = LoggerFactory.getLogger(BizGroupInteractorImpl.class);

    /**
     * Taken from the SDK factory once, when the interactor is created; every request in this class
     * is sent through it.
     */
    private MxBinderSdk binderSdk = SdkFactory.getBinderSdk();
    /**
     * Root units are kept by id across calls, so a unit object handed out once is reused on later
     * retrievals. It is a plain HashMap with no locking, and each successful retrieval replaces it
     * with only the units in that response.
     */
    private Map<String, BizGroupUnit> unitCache = new HashMap<>();

    @Override
    public void retrieveRootGroupUnits(final Interactor.Callback<Collection<BizGroupUnit>> callback) {
        // Lists the org's root units. unitCache is replaced by this response's units, and the
        // callback gets the whole cache.
        JsonRequest request = new JsonRequest("RETRIEVE_LIST");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(MyProfileInteractorImpl.getInstance().getOrgId());
        // Only the org_units property of the org object is requested, and the response is read
        // back under the same key.
        request.addDataItem("property", "org_units");

        log.info("retrieveRootGroupUnits(), req={}", request);

        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                JsonResponse.ResponseCodeType codeType = response.getCodeType();
                // On failure unitCache is left untouched, so the units from the last successful
                // listing stay in place.
                if (codeType == JsonResponse.ResponseCodeType.SUCCESS) {
                    Map<String, BizGroupUnit> freshCache = new HashMap<>();
                    JsonResponseData datas = response.getDatas();
                    // A success with no data, or with no org_units list, leaves freshCache empty,
                    // so the cache is cleared and the callback gets an empty collection rather
                    // than an error.
                    if (datas != null) {
                        List<JsonResponseData> unitDatas = datas.datasWithKey("org_units");
                        if (unitDatas != null) {
                            for (JsonResponseData unitData : unitDatas) {
                                String unitId = unitData.stringValueWithKey("id");
                                // A unit already cached keeps its existing object. For example, if
                                // ids A and B are cached and the response lists B and C, the
                                // callback gets B and C.
                                BizGroupUnit unit = unitCache.get(unitId);
                                if(unit == null) {
                                    unit = new BizGroupUnit();
                                    // Only new units get the org id and listed id set here; a
                                    // reused cached unit keeps whatever values it already had.
                                    unit.setObjectId(MyProfileInteractorImpl.getInstance().getOrgId());
                                    unit.setId(unitId);
                                }
                                freshCache.put(unitId, unit);
                            }
                        }
                    }
                    unitCache = freshCache;
                    if (callback != null) {
                        // This passes the live values view of the map. Later calls replace the
                        // map rather than changing it.
                        callback.onCompleted(unitCache.values());
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void retrieveGroupMembers(BizGroupUnit unit, int startFrom, int limit,
                                     final Interactor.Callback<List<BizGroupMember>> callback) {
        // Uses the same SEARCH_ORG_MEMBER command as searchGroupMembers, but sends no keyword and
        // always sets recursively to false.
        JsonRequest request = new JsonRequest("SEARCH_ORG_MEMBER");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(MyProfileInteractorImpl.getInstance().getOrgId());
        // With a null unit no item id is set at all, unlike searchGroupUnits, which sends an empty
        // id in that case.
        if (unit != null) {
            request.setItemId(unit.getId());
        }
        // startFrom and limit are sent exactly as given; nothing here checks for negative or zero
        // values.
        request.addDataItem("start", startFrom);
        request.addDataItem("limit", limit);
        request.addDataItem("recursively", false);

        log.info("retrieveGroupMembers(), req={}", request);

        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                // Parsing and the callback both run inside the SDK's listener call, on whatever
                // thread the SDK delivers the response.
                handleMembersResponse(response, callback);
            }
        });
    }

    @Override
    public void searchGroupUnits(BizGroupUnit unit, String keyword, final Interactor.Callback<List<BizGroupUnit>> callback) {
        JsonRequest request = new JsonRequest("SEARCH_ORG_UNIT");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(MyProfileInteractorImpl.getInstance().getOrgId());
        // A null unit becomes an empty item id and a null keyword an empty keyword, so the request
        // always carries both fields.
        request.setItemId(unit == null ? "" : unit.getId());
        request.addDataItem("keyword", keyword == null ? "" : keyword);

        log.info("searchGroupUnits(), req={}", request);

        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                JsonResponse.ResponseCodeType codeType = response.getCodeType();
                if (codeType == JsonResponse.ResponseCodeType.SUCCESS) {
                    List<BizGroupUnit> results = new ArrayList<>();
                    JsonResponseData datas = response.getDatas();
                    if (datas != null) {
                        List<JsonResponseData> unitDatas = datas.datasWithKey("org_units");
                        if (unitDatas != null) {
                            for (JsonResponseData unitData : unitDatas) {
                                // Search results are new objects on every response and are never
                                // added to unitCache, so a unit found here is a different object
                                // from a cached root unit with the same id.
                                BizGroupUnit unit = new BizGroupUnit();
                                unit.setObjectId(MyProfileInteractorImpl.getInstance().getOrgId());
                                unit.setId(unitData.stringValueWithKey("id"));
                                results.add(unit);
                            }
                        }
                    }
                    if (callback != null) {
                        callback.onCompleted(results);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void searchGroupMembers(BizGroupUnit unit, String keyword, int from, int limit,
                                   final Interactor.Callback<List<BizGroupMember>> callback) {
        JsonRequest request = new JsonRequest("SEARCH_ORG_MEMBER");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(MyProfileInteractorImpl.getInstance().getOrgId());
        if (unit != null) {
            request.setItemId(unit.getId());
        }
        request.addDataItem("keyword", keyword == null ? "" : keyword);
        request.addDataItem("start", from);
        request.addDataItem("limit", limit);
        // The recursive flag follows the unit. A null unit sends no item id and true, while a
        // given unit sends its id and false.
        request.addDataItem("recursively", unit == null);

        log.info("searchGroupMembers(), req={}", request);

        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                handleMembersResponse(response, callback);
            }
        });
    }

    /**
     * Shared by both member queries. It reads the group_users list and makes one member per entry,
     * with only its id and the org id set, in response order. A success with no data or no list
     * still yields an empty list through onCompleted.
     */
    private void handleMembersResponse(
            final JsonResponse response, final Interactor.Callback<List<BizGroupMember>> callback) {
        JsonResponse.ResponseCodeType codeType = response.getCodeType();
        if (codeType == JsonResponse.ResponseCodeType.SUCCESS) {
            List<BizGroupMember> results = new ArrayList<>();
            JsonResponseData datas = response.getDatas();
            if (datas != null) {
                List<JsonResponseData> memberDatas = datas.datasWithKey("group_users");
                if (memberDatas != null) {
                    for (JsonResponseData memberData : memberDatas) {
                        String memberId = memberData.stringValueWithKey("id");
                        BizGroupMember member = new BizGroupMember();
                        member.setObjectId(MyProfileInteractorImpl.getInstance().getOrgId());
                        member.setId(memberId);
                        results.add(member);
                    }
                }
            }
            if (callback != null) {
                callback.onCompleted(results);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }
}
