package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.BizGroupMember;
import com.belrazo.binder.model.entity.BizGroupUnit;

import java.util.Collection;
import java.util.List;

/**
 * Units and members of the user's business organization: list and search.
 */
public interface BizGroupInteractor extends Interactor {

    void retrieveRootGroupUnits(Callback<Collection<BizGroupUnit>> callback);

    void retrieveGroupMembers(BizGroupUnit unit, int startFrom, int limit, Callback<List<BizGroupMember>> callback);

    void searchGroupUnits(BizGroupUnit unit, String keyword, Callback<List<BizGroupUnit>> callback);

    void searchGroupMembers(BizGroupUnit unit, String keyword, int from, int limit, Callback<List<BizGroupMember>> callback);
}
