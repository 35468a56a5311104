/*
 * Page fragment for a live meeting pager that builds a screen share container for desktop-share
 * pages and takes every other page type from the shared page container factory. When it builds a
 * screen share page, it registers that view as the data listener of the session's screen share
 * provider so monitor data reaches it. Once the view is created and the fragment is visible, it
 * asks the provider to refresh sharing info. When the view is destroyed, it detaches that listener
 * and then releases the container's attendee view.
 */
package com.belrazo.meetsdk.share;

import android.os.Bundle;
import android.view.View;

import com.belrazo.binder.model.Constants.BinderPageType;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.ui.page.PageContainer;
import com.belrazo.binder.ui.page.PageContainerProvider;
import com.belrazo.binder.ui.page.PageFragment;
import com.belrazo.binder.ui.pager.CorePageVO;
import com.belrazo.meetsdk.internal.MxLogger;
import com.belrazo.meetsdk.internal.MxSessionManager;
import com.belrazo.meetsdk.screenshare.MxScreenShareProvider;
import com.belrazo.meetsdk.screenshare.ScreenShareContainerView;

public class LivePageFragment extends PageFragment {
    private final static String TAG = LivePageFragment.class.getSimpleName();

    private ScreenShareContainerView screenShareView;
    private MxScreenShareProvider screenShareProvider;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        createRootView2();
    }

    @Override
    protected PageContainer getPageContainer(int pageType) {

        switch (pageType) {
            // live screen share page
            case BinderPageType.PAGE_TYPE_DESKTOPSHARE:
                // Each desktop-share container replaces the previously stored view, and when a
                // provider exists it becomes that provider's data listener.
                ScreenShareContainerView ssPage = new ScreenShareContainerView(getContext());
                screenShareView = ssPage;
                // Without a session provider the container is still returned, but it receives no
                // monitor data.
                if (MxSessionManager.getInstance().getSessionProvider() != null) {
                    screenShareProvider = MxSessionManager.getInstance().getSessionProvider().getScreenShareProvider();
                    if (null != screenShareProvider) {
                        screenShareProvider.setDataEventListener(ssPage);
                    }
                }
                return ssPage;

            default:
                // Every non-desktop-share page type is built by the shared page container factory.
                return PageContainerProvider.getPageContainerFactory().create(getContext(), pageType);
        }
    }

    public static LivePageFragment newInstance(EntityBase entity, int position) {
        LivePageFragment fragment = new LivePageFragment();
        Bundle args = new Bundle();
        // The position is always stored. The page is added under "entity" only for a BinderPage,
        // as a CorePageVO carrying its id and object id, so null or other entities give a fragment
        // with only a position.
        args.putInt("position", position);

        if (entity instanceof BinderPage) {
            CorePageVO corePageVO = new CorePageVO();
            corePageVO.setId(entity.getId());
            corePageVO.setObjectId(entity.getObjectId());

            args.putParcelable("entity", corePageVO);
        }

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        MxLogger.d(TAG, "onDestroyView mScreenShareProvider=" + screenShareProvider);

        // The provider listener is cleared first so it stops pointing at the container that is
        // released next.
        if (null != screenShareProvider) {
            screenShareProvider.setDataEventListener(null);
            screenShareProvider = null;
        }

        if (null != screenShareView) {
            screenShareView.releaseResource();
            screenShareView = null;
        }
    }


    private void createRootView2() {
        // Refreshes sharing info only when the fragment is visible and a screen share view has
        // already been built by getPageContainer.
        if (getUserVisibleHint()) {
            if (null != screenShareView) {
                screenShareView.restoreScreenShareView();
            }
        }
    }
}
