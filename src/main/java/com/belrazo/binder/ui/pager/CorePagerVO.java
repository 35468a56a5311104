/*
 * Mutable holder for the three inputs that CorePagerPresenterImpl.initialize reads: the binder to
 * load, the folder whose pages are listed, and the entry to open. Fields start null and are filled
 * only through the setters.
 */
package com.belrazo.binder.ui.pager;

import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.EntityBase;

public class CorePagerVO {
    private EntityBase openedPage;
    private BinderObject binder;
    private BinderFolder openedFolder;

    public EntityBase getOpenedPage() {
        return openedPage;
    }

    public void setOpenedPage(EntityBase openedPage) {
        this.openedPage = openedPage;
    }

    public BinderObject getBinder() {
        return binder;
    }

    public void setBinder(BinderObject binder) {
        this.binder = binder;
    }

    public BinderFolder getOpenedFolder() {
        return openedFolder;
    }

    public void setOpenedFolder(BinderFolder openedFolder) {
        this.openedFolder = openedFolder;
    }
}
