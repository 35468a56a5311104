/*
 * Backs a pager view with the pages of a live session rather than a binder's folder listing.
 * initialize takes the binder, folder and page from the view object. When the session manager has
 * a provider, it also takes that provider's live-session interactor, listens on it for file and
 * page events, and starts at the page being shared. It also subscribes to document-share events,
 * so a switch of the shared page moves the view to that page. onViewCreate then stores the view
 * and reload fills it from the interactor; cleanup undoes both registrations.
 */
package com.belrazo.meetsdk.fileshare;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.LiveSessionEvents;
import com.belrazo.binder.model.interactor.LiveSessionInteractor;
import com.belrazo.binder.ui.pager.CorePagerPresenterImpl;
import com.belrazo.binder.ui.pager.CorePagerVO;
import com.belrazo.binder.ui.pager.CorePagerView;
import com.belrazo.meetsdk.internal.MxLogger;
import com.belrazo.meetsdk.internal.MxSessionManager;

import java.util.List;

/**
 * Pager presenter that shows the pages shared in a live session.
 */
public class MeetPagerPresenterImpl extends CorePagerPresenterImpl implements LiveSessionInteractor.OnFilePageEventListener {
    // Constants
    final static String TAG = MeetPagerPresenterImpl.class.getSimpleName();

    // Events
    private LiveSessionEvents liveSessionEvents;

    /**
     * Set only in initialize, and only when a session provider exists; while it is null, reload
     * and the sharing-switch handler do nothing.
     */
    private LiveSessionInteractor liveSessionInteractor;

    public MeetPagerPresenterImpl() {
    }

    @Override
    public void initialize(CorePagerVO value) {
        MxLogger.d(TAG, "MeetPagerPresenterImpl->initialize value=" + value + " MeetPagerPresenterImpl");
        mBinder = value.getBinder();
        // A missing binder or binder id is only logged, and the method carries on.
        if (mBinder == null || mBinder.getObjectId() == null) {
            MxLogger.e(TAG, "MeetPagerPresenterImpl->initialize binderId is null!");
        }
        mOpenedFolder = value.getOpenedFolder();
        mOpenedPage = value.getOpenedPage();
        // The interactor's shared page replaces the page taken from the view object, so in a live
        // session the pager opens at whatever is being presented, which may be null.
        if (MxSessionManager.getInstance().getSessionProvider() != null) {
            liveSessionInteractor = MxSessionManager.getInstance().getSessionProvider().getLiveSessionInteractor();
            liveSessionInteractor.addOnFilePageEventListener(this);
            mOpenedPage = liveSessionInteractor.getSharingPage();
        }
        // Live Live Session Event Subscribe
        if (liveSessionEvents == null) {
            // Built once per presenter life: the null check stops a second initialize from
            // subscribing twice, and cleanup clears the field so the next initialize subscribes
            // again.
            liveSessionEvents = new LiveSessionEvents(SdkFactory.getBinderSdk(), mBinder.getObjectId());
            liveSessionEvents.setOnDocumentShareEventCallback(new LiveSessionEvents.OnDocumentShareEventListener() {
                @Override
                public void onPageSharingSwitched() {
                    MxLogger.d(TAG, "onPageSharingSwitched MeetPagerPresenterImpl");
                    // Does nothing unless a session provider was found during initialize.
                    if (liveSessionInteractor == null) {
                        return;
                    }
                    // The shared page is read again on each switch, and the view jumps only when
                    // both a view and a page are present.
                    mOpenedPage = liveSessionInteractor.getSharingPage();
                    if (mView != null & mOpenedPage != null) {
                        mView.jumpTo(mOpenedPage);
                    }
                }

                // Stopped sharing and laser-pointer events get no handling here.
                @Override
                public void onPageSharingStopped() {
                }

                @Override
                public void onLaserPointerCleared(String pageId) {
                }

                @Override
                public void onLaserPointerMoved(String pageId, long x, long y) {
                }
            });

            liveSessionEvents.subscribeEvents();
        }
    }

    /**
     * Unsubscribes session events so a later initialize builds a fresh subscription; the file/page
     * listener added to liveSessionInteractor is removed as well.
     */
    @Override
    public void cleanup() {
        MxLogger.d(TAG, "cleanup");
        super.cleanup();
        if (liveSessionInteractor != null) {
            liveSessionInteractor.removeOnFilePageEventListener(this);
        }
        if (liveSessionEvents != null) {
            liveSessionEvents.cleanup();
            liveSessionEvents = null;
        }
    }

    @Override
    public void onViewCreate(CorePagerView view) {
        MxLogger.d(TAG, "onViewCreate");
        mView = view;
        mView.showProgress();

        reload();
    }

    /**
     * Completes synchronously with every page the interactor holds; with no interactor the
     * callback is never invoked, so the progress shown by onViewCreate stays up.
     */
    @Override
    public void reload(final Interactor.Callback<List<EntityBase>> callback) {
        MxLogger.d(TAG, "reload");
        if (liveSessionInteractor != null) {
            callback.onCompleted(liveSessionInteractor.getAllPages());
        }
    }

    /**
     * File events are only logged; the view hears about changes through the page callbacks.
     */
    @Override
    public void onFileCreated(BinderFile file) {
        MxLogger.d(TAG, "onFileCreated");
    }

    @Override
    public void onFileDeleted(BinderFile file) {
        MxLogger.d(TAG, "onFileDeleted");
    }

    /**
     * The view is told that items were added, with null passed instead of the page.
     */
    @Override
    public void onPageCreated(BinderPage page) {
        MxLogger.d(TAG, "onPageCreated page=" + page);
        if (mView != null) {
            mView.notifyItemsCreated(null);
        }

    }

    @Override
    public void onPageDeleted(BinderPage page) {
        MxLogger.d(TAG, "onPageDeleted page=" + page);
        if (mView != null) {
            mView.notifyItemsDeleted(null);
        }
    }

    /**
     * Fills the view with the loaded list, then jumps to mOpenedPage as set by initialize or by
     * the last sharing switch; errors are ignored.
     */
    public void reload() {
        reload(new Interactor.Callback<List<EntityBase>>() {
            public void onReloaded(List<EntityBase> response) {
                mView.setListItems(response);
                MxLogger.d(TAG, "reload() mOpenedPage=" + mOpenedPage);
                mView.jumpTo(mOpenedPage);
            }

            @Override
            public void onError(int errCode, String msg) {

            }

            @Override
            public void onCompleted(List<EntityBase> response) {
                this.onReloaded(response);
            }
        });
    }
}
