/*
 * Represents an organizational unit read through EntityBase properties, with a parent link and a
 * sub-unit list fetched from the SDK. getSubUnits sends a RETRIEVE_LIST request for org_units. Its
 * listener merges the returned ids into one list kept on the instance, and uses findSubUnit to
 * skip ids already present.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class BizGroupUnit extends EntityBase {
    /**
     * Built lazily and kept across calls; entries are added by id and never removed here.
     */
    private List<BizGroupUnit> subUnits;

    public BizGroupUnit() {
        super();
    }

    public String getUnitId() {
        return super.getProperty("id");
    }

    public String getName() {
        return super.getProperty("name");
    }

    /**
     * Returns the stored list right after sending the request, so its content is whatever earlier
     * and current responses have merged in by the time it is read. A non-success code, missing
     * data or a null org_units list leaves the list unchanged.
     */
    public List<BizGroupUnit> getSubUnits() {
        if (subUnits == null) {
            subUnits = new ArrayList<BizGroupUnit>();
        }

        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(super.getObjectId());
        req.setItemId(super.getId());
        req.addDataItem("property", "org_units");
        mBinderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String src) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    JsonResponseData data = response.getDatas();
                    if (data != null) {
                        List<JsonResponseData> units =
                                data.datasWithKey("org_units");

                        // datasWithKey may return null, e.g. for a unit
                        // without sub-units.
                        if (units == null) {
                            return;
                        }
                        for (JsonResponseData unitData : units) {
                            String unitId = unitData.stringValueWithKey("id");
                            // Matching by id keeps repeated calls from adding the same unit twice.
                            BizGroupUnit unit = findSubUnit(unitId);
                            if (unit == null) {
                                unit = new BizGroupUnit();
                                unit.setObjectId(BizGroupUnit.this.getObjectId());
                                unit.setId(unitId);
                                subUnits.add(unit);
                            }
                        }
                    }
                }
            }
        });

        return subUnits;
    }

    /**
     * Always returns a new unit, even when the parent property is null or empty, so a null check
     * on the result cannot detect a unit without a parent.
     */
    public BizGroupUnit getParent() {
        String parentId = super.getProperty("parent");
        BizGroupUnit unit = new BizGroupUnit();
        unit.setObjectId(getObjectId());
        unit.setId(parentId);
        return unit;
    }

    /**
     * Scans the list linearly by id. Returns null for an empty or unbuilt list or when no entry
     * matches; StringUtils.equals lets a null id match a unit whose id is null.
     */
    private BizGroupUnit findSubUnit(String itemId) {
        if (subUnits != null && !subUnits.isEmpty()) {
            for (BizGroupUnit g : subUnits) {
                if (StringUtils.equals(g.getId(), itemId)) {
                    return g;
                }
            }
        }

        return null;
    }
}
