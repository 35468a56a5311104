/*
 * Hosts a pager of page fragments for one shared binder object and connects them to an outer
 * OnSharingViewEventListener. Annotation, bubble and laser pointer callbacks from the pages arrive
 * through IPageControl and are forwarded to that listener when one is set. Laser pointer and
 * finish-edit commands from outside go down to the pager's primary page fragment. The object id,
 * page id and file-share flag are kept across recreation through the saved state. When the
 * file-share flag is set, the fragment registers itself with the session's file presenting
 * provider on create and unregisters on destroy.
 */
package com.belrazo.meetsdk.share;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.util.CoreDeviceUtil;
import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.binder.ui.annotation.model.TextTagData;
import com.belrazo.binder.ui.annotation.pageview.control.IPageControl;
import com.belrazo.binder.ui.page.PageFragment;
import com.belrazo.binder.ui.pager.BinderPager;
import com.belrazo.binder.ui.pager.CorePagerVO;
import com.belrazo.binder.ui.pager.CorePagerView;
import com.belrazo.meetsdk.fileshare.MxFilePresentingProvider;
import com.belrazo.meetsdk.internal.MxLogger;
import com.belrazo.meetsdk.internal.MxSessionManager;

public class SharingPageFragment extends Fragment implements IPageControl {
    private final static String TAG = SharingPageFragment.class.getSimpleName();

    public final static String ARGS_OBJECT_ID = "objectId";
    public final static String ARGS_PAGE_ID = "pageId";
    public final static String ARGS_IS_FILE_SHARE = "is_file_share";
    /**
     * Read in onCreateView to build the pager's binder object, so it must be set before the view
     * is created.
     */
    protected String mObjectId;
    protected String mSharingPageId;
    /**
     * Restored from saved state in onCreate, where it overrides any value set through the setter.
     */
    private boolean isFileShare;

    protected CorePagerVO mPagerVO;
    protected MeetBinderPager mPager;
    protected MeetPagerAdapter mPagerAdapter;

    /**
     * Set from outside and cleared in onDestroy. Every forwarding method checks it for null, and
     * it also decides whether page switching is enabled.
     */
    private OnSharingViewEventListener uiEventListener;
    protected View mRootView;

    public void setObjectId(String objectId) {
        mObjectId = objectId;
    }

    public void setSharingPageId(String pageId) {
        mSharingPageId = pageId;
    }

    public void setIsFileShare(boolean isFileShare){
        this.isFileShare = isFileShare;
    }

    public void setOnSharingUIEventListener(OnSharingViewEventListener l) {
        uiEventListener = l;
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        if (savedInstance != null) {
            // Values restored from saved state replace those given through the setters.
            mObjectId = savedInstance.getString(ARGS_OBJECT_ID);
            mSharingPageId = savedInstance.getString(ARGS_PAGE_ID);
            isFileShare = savedInstance.getBoolean(ARGS_IS_FILE_SHARE);
        }

        // File-share fragments register with the file-presenting provider on create and unregister
        // in onDestroy; both require an active session provider.
        if(isFileShare && getFilePresentingProvider2() != null ){
            getFilePresentingProvider2().onSharingFragmentCreated(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Subclasses can supply a different layout through getLayoutId, but it must still contain
        // a MeetBinderPager with the id pager.
        mRootView = inflater.inflate(getLayoutId(), container, false);

        mPager = (MeetBinderPager) mRootView.findViewById(R.id.pager);
        mPager.setOffscreenPageLimit(0);

        mPagerAdapter = new MeetPagerAdapter(getChildFragmentManager());
        mPagerAdapter.setPageControl(this);

        mPagerVO = new CorePagerVO();
        // The pager is tagged with a value object whose binder carries only the object id.
        BinderObject objectUpdate = new BinderObject();
        objectUpdate.setObjectId(mObjectId);
        mPagerVO.setBinder(objectUpdate);

        mPager.setTag(mPagerVO);
        mPager.setAdapter(mPagerAdapter);
        // Page switching is enabled only when a listener exists and allows it; without a listener
        // it stays disabled.
        if (uiEventListener != null) {
            mPager.setPageSwitchEnabled(uiEventListener.canSwitchPage());
        } else {
            mPager.setPageSwitchEnabled(false);
        }
        // Fragments the child manager already holds, such as those restored after recreation, get
        // this fragment as page control again, because the adapter sets it only on fragments it
        // creates in getItem.
        if (getChildFragmentManager().getFragments() != null) {
            for (Fragment fragment : getChildFragmentManager().getFragments()) {
                if (fragment instanceof PageFragment) {
                    ((PageFragment) fragment).setPageControl(this);
                }
            }
        }

        mPager.setOnCorePagerListener(new CorePagerView.OnCorePagerListener() {
            @Override
            public void notifyPageSelected(int pos) {
            }

            @Override
            public void notifyPagerEmpty() {
                MxLogger.w(TAG, "notifyPagerEmpty");
                // An empty pager is reported to the listener as a selection of no page.
                if (uiEventListener != null) {
                    uiEventListener.onPageSelected(null);
                }
            }
        });

        mPager.setOnPageContainerListener(new BinderPager.OnPageContainerListener() {
            @Override
            public void onPlayVideo(String url, String name) {
                CoreDeviceUtil.playVideo(SharingPageFragment.this.getActivity(), url, name);
            }

            @Override
            public void onPlayAudio(String uri) {
                CoreDeviceUtil.playAudio(SharingPageFragment.this.getActivity(), uri);
            }

            @Override
            public void onSingleTapConfirmed(MotionEvent e) {
            }

        });

        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            public void onPageSelected(int position) {
                // The selected page is looked up in the adapter and passed on as a BinderPage.
                BinderPage page = (BinderPage) mPagerAdapter.getPage(position);
                if (uiEventListener != null) {
                    uiEventListener.onPageSelected(page);
                }
            }

            public void onPageScrollStateChanged(int state) {

            }
        });

        return mRootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the same three keys that onCreate reads back.
        outState.putString(ARGS_OBJECT_ID, mObjectId);
        outState.putString(ARGS_PAGE_ID, mSharingPageId);
        outState.putBoolean(ARGS_IS_FILE_SHARE, isFileShare);
    }

    @Override
    public void onDestroyView() {
        // View references are dropped before the base teardown.
        this.releaseViewHierarchy(mRootView);

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregisters only when the fragment is a file share, matching the registration in
        // onCreate.
        if(isFileShare && getFilePresentingProvider2() != null ){
            getFilePresentingProvider2().onSharingFragmentDestroyed(this);
        }
        // The listener is cleared so later callbacks do nothing.
        this.clearEventListener();
    }

    /**
     * Called from onDestroy so later callbacks from the pages find no listener and do nothing.
     */
    private void clearEventListener() {
        if (uiEventListener != null) {
            uiEventListener = null;
        }
    }

    /**
     * Walks the view tree depth first. For each view it detaches the background's drawable
     * callback and clears any ImageView drawable, then empties every ViewGroup after visiting its
     * children. AdapterView subclasses are not walked or emptied, since AdapterView rejects
     * removeAllViews.
     */
    private void releaseViewHierarchy(View v) {
        if (v != null) {
            if (v.getBackground() != null) {
                v.getBackground().setCallback(null);
            }

            if (v instanceof ImageView) {
                ((ImageView) v).setImageDrawable(null);
            }

            boolean isAdapterView = v instanceof AdapterView;
            if (v instanceof ViewGroup && !isAdapterView) {
                // Children are visited before the group is emptied, so they are still attached
                // while the loop reads them.
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                    releaseViewHierarchy(((ViewGroup) v).getChildAt(i));
                }
                ((ViewGroup) v).removeAllViews();
            }
        }
    }

    protected int getLayoutId() {
        return R.layout.fragment_filesharing_view;
    }

    /**
     * Returns null before onCreateView has created the adapter. Otherwise it returns the adapter's
     * primary item, which is expected to be a PageFragment.
     */
    public PageFragment getPrimaryFragment() {
        if (mPagerAdapter == null) {
            return null;
        }

        return (PageFragment) mPagerAdapter.getPrimaryItem();
    }

    @Override
    public void showSelectContextMenu(RectF location, ShapeDrawStyle shapeDrawStyle, boolean isMultipleSelect) {
        // Each IPageControl callback below forwards to the listener when one is set and is dropped
        // otherwise; the ones with empty bodies do nothing.
        if (uiEventListener != null) {
            uiEventListener.onShowSelectContextMenu(location, shapeDrawStyle, isMultipleSelect);
        }
    }

    @Override
    public void hideSelectContextMenu() {
        if (uiEventListener != null) {
            uiEventListener.onHideSelectContextMenu();
        }
    }

    @Override
    public void setUndoEnabled(boolean enabled) {
        if (uiEventListener != null) {
            uiEventListener.onSetUndoEnabled(enabled);
        }
    }

    @Override
    public void setRedoEnabled(boolean enabled) {
        if (uiEventListener != null) {
            uiEventListener.onSetRedoEnabled(enabled);
        }
    }

    @Override
    public void pickImage() {
        if (uiEventListener != null) {
            uiEventListener.onPickImage();
        }
    }

    @Override
    public void setShapeDrawTool(ShapeDrawStyle shapeDrawStyle) {

    }

    @Override
    public void showStrokeSettingButton(Integer strokeColor, float strokeWidth) {

    }

    @Override
    public void editSignature() {
        if (uiEventListener != null) {
            uiEventListener.onEditSignature();
        }
    }

    @Override
    public String getSignaturePath() {
        // The signature path is read from the application-wide preferences and is null when no
        // path is stored.
        SharedPreferences pref = getActivity().getApplicationContext().getSharedPreferences("belrazo_cfg", Context.MODE_PRIVATE);
        if (pref != null) {
            return pref.getString("KEY_SIGNATURE_PATH", null);
        }
        return null;
    }

    @Override
    public void createAudioBubble(BubbleTagData bubbleTagData) {
        if (uiEventListener != null) {
            uiEventListener.onCreateAudioBubble(bubbleTagData);
        }
    }

    @Override
    public void editAudioBubble(BubbleTagData bubbleTagData) {
        if (uiEventListener != null) {
            uiEventListener.onEditAudioBubble(bubbleTagData);
        }
    }

    @Override
    public void showBubblePlayIndicator(boolean isShow, RectF bubbleRect) {
        if (uiEventListener != null) {
            uiEventListener.onShowBubblePlayIndicator(isShow, bubbleRect);
        }
    }

    @Override
    public void showBubbleText(String text, float x, float y, Integer fontColor, float fontSize, Integer strokeColor, float strokeWidth, Typeface typeface) {

    }

    @Override
    public void showTextStyleSelectView(TextTagData textTagData, float centerX, float centerY) {

    }

    @Override
    public void hideTextStyleSelectView() {

    }

    @Override
    public void onLaserPointerMoved(String pageId, long xInPPT, long yInPPT) {
        if (uiEventListener != null) {
            uiEventListener.onLaserPointerMoved(pageId, xInPPT, yInPPT);
        }
    }

    @Override
    public void onLaserPointerCleared(String pageId) {
        if (uiEventListener != null) {
            uiEventListener.onLaserPointerCleared(pageId);
        }
    }

    @Override
    public void showActionPanel() {
    }

    public void moveLaserPointerTo(BinderPage page, long mX, long mY) {
        // Laser pointer commands go only to the page fragment the pager currently treats as
        // primary, and do nothing when there is none.
        if (getPrimaryFragment() != null) {
            getPrimaryFragment().moveLaserPointerTo(mX, mY);
        }
    }

    public void clearLaserPointer(BinderPage page) {
        if (getPrimaryFragment() != null) {
            getPrimaryFragment().clearLaserPointer();
        }
    }

    public void doneAnnotation() {
        if (getPrimaryFragment() != null) {
            // Finishing an annotation edit also applies only to the primary page fragment.
            getPrimaryFragment().doneEdit();
        }
    }

    public EntityBase getCurrentPage() {
        // Before the view exists the position is -1, and with no adapter the result is null.
        int pos = getCurrentItem();
        if (mPagerAdapter != null) {
            return mPagerAdapter.getPage(pos);
        }
        return null;
    }

    public BinderPage getSharingPage() {
        if (uiEventListener != null) {
            // The sharing page comes from the listener, so it is null when none is set.
            return uiEventListener.getSharingPage();
        }
        return null;
    }

    protected int getCurrentItem() {
        if (mPager != null) {
            return mPager.getCurrentItem();
        }
        return -1;
    }

    private MxFilePresentingProvider getFilePresentingProvider2(){
        // Returns null when there is no session provider; otherwise it returns the session's file
        // presenting provider.
        if(MxSessionManager.getInstance().getSessionProvider() == null){
            return null;
        }

        return  MxSessionManager.getInstance().getSessionProvider().getFilePresentingProvider();
    }
}
