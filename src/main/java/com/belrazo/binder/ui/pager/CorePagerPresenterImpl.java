/*
 * Drives a pager screen that lists the pages of one binder folder and jumps to a chosen entry.
 * initialize takes the binder, folder and entry from a CorePagerVO and creates both interactors.
 * onViewCreate then shows progress and starts the binder load, and the load's success callback
 * retrieves the folder's pages and hands them to the view. Later file and page change events from
 * the interactors are forwarded to the view as item notifications. Each view call is guarded by a
 * null check because callbacks can arrive after onViewDestroy has cleared mView, and cleanup
 * releases both interactors.
 */
package com.belrazo.binder.ui.pager;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.interactor.BinderFileFolderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.PageViewInteractor;
import com.belrazo.binder.model.interactor.PageViewInteractorImpl;
import com.belrazo.isdk.util.TextUtils;
import com.belrazo.log.Logger;
import com.belrazo.log.LoggerFactory;

import java.util.List;

public class CorePagerPresenterImpl implements BinderFileFolderInteractor.OnBinderFilePageCallback,
        BinderInteractor.OnBinderCallback, CorePagerPresenter {
    private static final Logger logger = LoggerFactory.getLogger(CorePagerPresenterImpl.class);

    protected PageViewInteractor mInteractor;
    protected BinderInteractor mBinderInteractor;
    protected CorePagerView mView;

    protected BinderObject mBinder;
    protected BinderFolder mOpenedFolder;
    protected EntityBase mOpenedPage;

    @Override
    public void initialize(CorePagerVO value) {
        logger.warn("initialize value=" + value);

        mBinder = value.getBinder();
        mOpenedFolder = value.getOpenedFolder();
        mOpenedPage = value.getOpenedPage();

        // A file is swapped for its first page so that jumpTo later targets a page item; a file
        // with no first page is kept as it is.
        if (mOpenedPage instanceof BinderFile) {
            BinderPage firstPage = ((BinderFile) mOpenedPage).getFirstPage();
            if (firstPage != null) {
                mOpenedPage = firstPage;
            }
        }

        // The page interactor is bound to the binder and reports file and page changes back to
        // this presenter, and the binder interactor reports load results. Both must exist before
        // onViewCreate, which calls load on the binder interactor.
        mInteractor = new PageViewInteractorImpl();
        mInteractor.init(mBinder, this);

        mBinderInteractor = new BinderInteractorImpl();
        mBinderInteractor.init(this);
    }

    @Override
    public void cleanup() {
        logger.warn("cleanup");

        // Each interactor is cleaned up and then cleared, so a second cleanup call does nothing.
        if (mInteractor != null) {
            mInteractor.cleanup();
            mInteractor = null;
        }

        if (mBinderInteractor != null) {
            mBinderInteractor.cleanup();
            mBinderInteractor = null;
        }
    }

    @Override
    public void onViewCreate(CorePagerView view) {
        mView = view;
        // Progress stays visible until the binder load or the page retrieval reports back; with an
        // empty object id nothing is loaded.
        mView.showProgress();

        if (!TextUtils.isEmpty(mBinder.getObjectId())) {
            mBinderInteractor.load(mBinder.getObjectId());
        }
    }

    @Override
    public void onViewDestroy() {
        // Only the view reference is dropped; the interactors stay alive until cleanup, and their
        // callbacks check mView before touching it.
        mView = null;
    }

    @Override
    public void reload(Interactor.Callback<List<EntityBase>> callback) {
        // Retrieves the entries of the opened folder, not of the whole binder, and reports through
        // the given callback.
        mInteractor.retrievePages(mOpenedFolder, callback);
    }

    @Override
    public void onBinderLoadSuccess(boolean up2date) {
        // Pages are fetched whether or not the binder was already up to date.
        reload(new Interactor.Callback() {
            public void onPagesRetrieved(List<EntityBase> response) {
                logger.info("retrievePages - onCompleted called with: response = {}", response);
                if (mView != null) {
                    mView.hideProgress();

                    mView.setListItems(response);

                    // The list is filled before jumpTo, so the target entry is already among the
                    // items when the view scrolls to it.
                    if (mOpenedPage != null) {
                        mView.jumpTo(mOpenedPage);
                    }
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                logger.error("retrievePages - onError called with: errorCode = {}, message = {}", errorCode, message);
                if (mView != null) {
                    mView.hideProgress();
                }
            }

            @Override
            public void onCompleted(Object response) {
                // The raw callback delivers an Object, which is cast back to the page list and
                // handled in onPagesRetrieved.
                onPagesRetrieved((List<EntityBase>) response);
            }
        });
    }

    @Override
    public void onBinderLoadFailed(int errCode, String errMsg) {
        logger.error("onBinderLoadFailed called with: errCode = {}, errMsg = {}", errCode, errMsg);
        if (mView != null) {
            mView.hideProgress();
        }
    }

    /**
     * Binder-level and member events leave the pager unchanged.
     */
    @Override
    public void onBinderUpToDate() {

    }

    @Override
    public void onBinderMembersCreated(List<BinderMember> members) {

    }

    @Override
    public void onBinderMembersUpdated(List<BinderMember> members) {

    }

    @Override
    public void onBinderMembersDeleted(List<BinderMember> members) {

    }

    @Override
    public void onBinderThumbnailUpdated() {

    }

    @Override
    public void onBinderUpdated() {

    }

    @Override
    public void onBinderMemberTyping(BinderMember member, long timestamp) {

    }

    @Override
    public void onBinderFilesCreated(List<BinderFile> files) {
        if (mView != null) {
            mView.notifyItemsCreated(files);
        }
    }

    @Override
    public void onBinderFilesUpdated(List<BinderFile> files) {
        if (mView != null) {
            mView.notifyItemsUpdated(files);
        }
    }

    @Override
    public void onBinderFilesDeleted(List<BinderFile> files) {
        if (mView != null) {
            mView.notifyItemsDeleted(files);
        }
    }

    @Override
    public void onBinderFileOrderUpdated(BinderFolder binderFolder) {
        // The changed folder is not examined; the view gets a general order notification whichever
        // folder changed.
        if (mView != null) {
            mView.notifyItemsOrderUpdated();
        }
    }

    @Override
    public void onBinderPagesCreated(List<BinderPage> pages) {
        if (mView != null) {
            mView.notifyItemsCreated(pages);
        }
    }

    @Override
    public void onBinderPagesUpdated(List<BinderPage> pages) {
        if (mView != null) {
            mView.notifyItemsUpdated(pages);
        }
    }

    @Override
    public void onBinderPagesDeleted(List<BinderPage> pages) {
        if (mView != null) {
            mView.notifyItemsDeleted(pages);
        }
    }

    @Override
    public void onBinderPageOrderUpdated() {
        if (mView != null) {
            mView.notifyItemsOrderUpdated();
        }
    }
}
