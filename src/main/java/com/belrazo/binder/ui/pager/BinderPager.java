/*
 * Pager view that shows binder pages as fragments from a CorePagerAdapter and decides when a
 * horizontal swipe may switch pages. On attach it creates a presenter if needed, initializes it
 * from a CorePagerVO tag, hands itself over as the view and registers on the core event bus. On
 * detach it cleans up and discards the presenter and unregisters. Every list-change notification
 * triggers a presenter reload, whose result goes into the adapter and is then reported to the
 * pager listener. Touch interception weighs the screen edges, the primary fragment's editing or
 * zoomed state and the page type, and bus events for taps and media are relayed to the page
 * container listener.
 */
package com.belrazo.binder.ui.pager;

import android.content.Context;
import android.graphics.Point;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.eventbus.CoreBusProvider;
import com.belrazo.binder.ui.eventbus.CoreEvent;
import com.belrazo.binder.ui.page.PageFragment;
import com.belrazo.log.Logger;
import com.belrazo.log.LoggerFactory;
import com.squareup.otto.Subscribe;

import java.util.List;
import java.util.Map;

/**
 * The container class of API: Pager
 *
 */
public class BinderPager extends ViewPager implements CorePagerView {
    //////////////////////////////////////////////////////////////////////////
    // static fields
    //////////////////////////////////////////////////////////////////////////
    private final static Logger logger = LoggerFactory.getLogger(BinderPager.class);

    //////////////////////////////////////////////////////////////////////////
    // fields
    //////////////////////////////////////////////////////////////////////////
    /**
     * By default, it's set 'true', changed to 'false' if page changed by user manually moving View.
     */
    private boolean pageChangedByCode = true;
    /**
     * Down position of the current gesture, compared against on move and reset to zero on up.
     */
    private Point touchPoint = new Point();
    /**
     * While false, move events are never intercepted, so a drag cannot start a page change.
     */
    private boolean pageSwitchEnabled = true;
    protected CorePagerPresenter mPresenter;
    /**
     * Holds dp until init converts it once to pixels; a down closer than this to the left edge, or
     * past edgeRightLimit, is intercepted at once.
     */
    private int edgeWidth = 25; //it provides an area that if you are on the two side, we won't start pager logic
    /**
     * Screen width in pixels minus edgeWidth; for example, a 1080 px screen at density 3 gives
     * edgeWidth 75 and a limit of 1005.
     */
    private int edgeRightLimit = 0;
    /**
     * Told about the selected position after jumpTo and reload, and told when a reload returns no
     * pages.
     */
    private OnCorePagerListener pagerListener;
    //OnPageContainerListener is to listen some gesture event from pagecontainer(which is on the
    //front of this pager), so that user can set some listener to them
    private OnPageContainerListener pageContainerListener;

    public BinderPager(Context context) {
        super(context);
        init(context);
    }

    public BinderPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public void setOnCorePagerListener(OnCorePagerListener listener) {
        pagerListener = listener;
    }

    public void setOnPageContainerListener(OnPageContainerListener listener) {
        pageContainerListener = listener;
    }

    protected void registerCoreBusEvent() {
        // While registered, the bus delivers CoreEvent objects to the @Subscribe method below.
        CoreBusProvider.getInstance().register(this);
    }

    protected void unregisterCoreBusEvent() {
        CoreBusProvider.getInstance().unregister(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The presenter is null after a detach, so a re-attach builds a fresh one; the constructor
        // already created the first one through init.
        if (mPresenter == null) {
            initPresenter();
        }
        if (mPresenter != null) {
            Object tag = getTag();
            if (tag instanceof CorePagerVO) {
                // Only a CorePagerVO tag initializes the presenter; any other tag is ignored, but
                // onViewCreate still runs.
                mPresenter.initialize((CorePagerVO) tag);
            }
            mPresenter.onViewCreate(this);
        }
        registerCoreBusEvent();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mPresenter != null) {
            // Cleanup runs before onViewDestroy, and the presenter is nulled; re-attaching the
            // view creates a new one.
            mPresenter.cleanup();
            mPresenter.onViewDestroy();
            mPresenter = null;
        }
        unregisterCoreBusEvent();
        super.onDetachedFromWindow();
    }

    @Subscribe
    public void onSubscribeEvent(CoreEvent event) {
        int eventId = event.getId();
        switch (eventId) {
            // Event 501 carries the MotionEvent of a confirmed single tap in its obj field.
            case 501:
                if (pageContainerListener != null) {
                    pageContainerListener.onSingleTapConfirmed((MotionEvent) event.obj);
                }
                break;
            case 502:
                if (pageContainerListener != null) {
                    // Event 502 carries a map whose "url" and "fileName" entries are passed on,
                    // with fileName filling the listener's localPath parameter; an obj of any
                    // other type fails the cast.
                    Map<String, String> map = (Map<String, String>) event.obj;
                    pageContainerListener.onPlayVideo(map.get("url"), map.get("fileName"));
                }
                break;
            case 503:
                if (pageContainerListener != null) {
                    // Event 503 carries a String path in obj.
                    pageContainerListener.onPlayAudio((String) event.obj);
                }
                break;
            default:
                break;
        }
    }

    /**
     * True after setCurrentItem(int) or setCurrentItem(position, true); false after a touch down
     * that reaches the edge check in onInterceptTouchEvent.
     */
    public boolean isPageChangedByCode() {
        return pageChangedByCode;
    }

    public void resetPageChangedByCodeFlag() {
        pageChangedByCode = false;
    }

    public void setPageSwitchEnabled(boolean enabled) {
        this.pageSwitchEnabled = enabled;
    }

    @Override
    public void showProgress() {

    }

    @Override
    public void hideProgress() {

    }

    @Override
    public void setListItems(List<EntityBase> pages) {
        logger.debug("setListItems pages=" + pages);
        // The adapter set on this pager must be a CorePagerAdapter for this cast to succeed.
        CorePagerAdapter adapter = (CorePagerAdapter) getAdapter();
        if (adapter != null) {
            adapter.reload(pages);
        }
    }

    @Override
    public void jumpTo(EntityBase page) {
        logger.debug("jumpTo page=" + page);
        CorePagerAdapter adapter = (CorePagerAdapter) getAdapter();
        if (adapter != null) {
            int position = adapter.getPagePosition(page);
            // A null or unknown page falls back to the first position.
            if (position == -1) {
                position = 0;
            }
            // This resolves to the two-argument override below, so true marks the change as made
            // by code; the switch itself goes through setCurrentItem(int).
            setCurrentItem(position, true);

            if (position == 0 && pagerListener != null) {
                // For position 0, the fallback included, the listener is told directly, since
                // moving to the item already shown gives no page-selected callback from ViewPager.
                pagerListener.notifyPageSelected(0);
            }
        }
    }

    @Override
    public <T> void notifyItemsDeleted(List<T> pages) {
        // All four change notifications ignore the list they receive and reload every page through
        // the presenter.
        reload();
    }

    @Override
    public <T> void notifyItemsCreated(List<T> pages) {
        reload();
    }

    @Override
    public <T> void notifyItemsUpdated(List<T> pages) {
        reload();
    }

    @Override
    public void notifyItemsOrderUpdated() {
        reload();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // An adapter must be set before touches arrive, because its count is read here without a
        // check.
        int count = getAdapter().getCount();
        if (count == 0 && e.getAction() == MotionEvent.ACTION_DOWN) {
        }
        // An IllegalArgumentException from ViewPager's own touch handling is printed, and the
        // event is reported as consumed.
        try {
            return super.onTouchEvent(e);
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
            return true;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // With no primary fragment nothing is intercepted, so child views receive every event.
        if (getPrimaryFragment() == null) {
            return false;
        }

        //when in comment mode (the keyboard is up), I want pager won't intercept its event.
        if (getPrimaryFragment().isEditing() || getPrimaryFragment().isScaled()) {
            return false;
        }

        //when down, record the position, and if it's edge, then give to pager.
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            // Each down that reaches this point marks the next page change as user-driven until
            // setCurrentItem sets the flag again.
            resetPageChangedByCodeFlag();

            touchPoint.x = (int) e.getX();
            touchPoint.y = (int) e.getY();
            // Example: with edgeWidth 75 and a limit of 1005, a down at x=40 or x=1040 is taken by
            // the pager at once, while x=500 is left to the child views.
            if (touchPoint.x < edgeWidth || touchPoint.x > edgeRightLimit) {
                return true;
            }
        }

        if (e.getAction() == MotionEvent.ACTION_UP) {
            touchPoint.x = 0;
            touchPoint.y = 0;
        }

        //on move, when it's swipable (not on special page) and moved by a single pointer.
        if (e.getAction() == MotionEvent.ACTION_MOVE) {
            // If page switch is disabled at the moment - do nothing, return
            if (!pageSwitchEnabled) {
                return false;
            }

            // Web pages, map pages and a zoomed fragment are not swipable, and neither are
            // multi-touch moves; both fall through to the default ViewPager decision.
            if (isSwipable() && e.getPointerCount() == 1) {
                final int mTouchSlop = ViewConfiguration.get(getContext())
                        .getScaledTouchSlop();

                Point curpoint = new Point((int) e.getX(), (int) e.getY());
                int diff = Math.abs(curpoint.x - touchPoint.x);
                // Only horizontal travel counts: a move of at least the system touch slop along x
                // from the recorded down point is intercepted, whatever the vertical travel.
                if (diff >= mTouchSlop) {
                    return true;
                } else {
                    return false;
                }
            }
        }
        return super.onInterceptTouchEvent(e);
    }

    /**
     * The page-type checks run before the zoom check, so web and map pages are never swipable;
     * with no adapter the result is true.
     */
    protected boolean isSwipable() {
        CorePagerAdapter adapter = (CorePagerAdapter) getAdapter();
        int current = super.getCurrentItem();
        if (adapter != null) {
            EntityBase entity = adapter.getPage(current);
            if (isWebPage(entity)) {
                return false;
            }

            if (isMapPage(entity)) {
                return false;
            }

            PageFragment currentFragment = (PageFragment) adapter.getPrimaryItem();
            if (currentFragment != null) {
                // A scaled fragment blocks swiping, while an unscaled one allows it.
                return !currentFragment.isScaled();
            }
        }
        return true;
    }

    protected PageFragment getPrimaryFragment() {
        logger.debug("getPrimaryFragment ");
        CorePagerAdapter adapter = (CorePagerAdapter) getAdapter();
        if (adapter != null) {
            return (PageFragment) adapter.getPrimaryItem();
        }
        return null;
    }

    protected boolean isTouchPageCenter(MotionEvent e) {
        CorePagerAdapter adapter = (CorePagerAdapter) getAdapter();
        if (adapter != null) {
            PageFragment pageFragment = (PageFragment) adapter.getPrimaryItem();
            if (pageFragment != null) {
                return pageFragment.isInCenter((int) e.getX(), (int) e.getY());
            }
        }
        return false;
    }

    @Override
    public void setCurrentItem(int position) {
        logger.debug("setCurrentItem position=" + position);
        super.setCurrentItem(position);
        // The flag is set only after the switch, so any page-change callback fired inside
        // super.setCurrentItem still reads the previous value.
        pageChangedByCode = true;
    }

    /**
     * This method has the same signature as ViewPager's (int, boolean) method and overrides it, so
     * the boolean is read as the by-code flag and not as a smooth-scroll choice; here the flag is
     * set before the switch.
     */
    public void setCurrentItem(int position, boolean changedByCode) {
        logger.debug("setCurrentItem position=" + position + " changedByCode=" + changedByCode);
        this.pageChangedByCode = changedByCode;
        super.setCurrentItem(position);
    }

    // initialize the edge areas and the presenter.
    protected void init(Context context) {
        logger.debug("init(context) ");
        int screenWidthDp = getScreenWidthInDp(context);
        int screenWidthPx = dip2px(context, screenWidthDp);
        // edgeWidth is converted in place, so init must run only once per instance or the width
        // would be scaled twice.
        edgeWidth = dip2px(context, edgeWidth);
        edgeRightLimit = screenWidthPx - edgeWidth;

        initPresenter();
    }

    protected void initPresenter() {
        mPresenter = new CorePagerPresenterImpl();
    }

    protected int getScreenWidthInDp(Context context) {
        int x = context.getResources().getDisplayMetrics().widthPixels;
        // densityDpi divided by 160 gives the dp scale; for example, 1080 px at 480 dpi gives 1080
        // / 3 = 360 dp.
        float ratio = getScreenDensity(context) / 160f;
        return (int) (x / ratio);
    }

    protected int getScreenDensity(Context context) {
        if (context == null) {
            return 0;
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.densityDpi;
    }

    /**
     * dip to pixels
     * 
     * @param dpValue
     * @return pixels
     */
    protected int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds positive values to the nearest pixel: 25 dp at density 2.625 gives
        // 65.625, plus 0.5 is 66.125, truncated to 66.
        return (int) (dpValue * scale + 0.5f);
    }

    protected boolean isWebPage(EntityBase entity) {

        if (entity instanceof BinderPage) {
            int type = ((BinderPage) entity).getType();
            return type == 20 || type == 60;
        }

        return false;
    }

    protected boolean isMapPage(EntityBase entity) {

        if (entity instanceof BinderPage) {
            int type = ((BinderPage) entity).getType();
            return type == 90;
        }

        return false;
    }

    protected boolean isUnknownPage(EntityBase entity) {
        return entity instanceof BinderFile;
    }

    protected void reload() {
        if (mPresenter != null) {
            mPresenter.reload(new Interactor.Callback() {

                public void handleResponse(List<EntityBase> response) {
                    // The list goes to the adapter first; a null response leaves the adapter
                    // unchanged, because its reload returns early on null, yet it is still
                    // reported to the listener as empty.
                    setListItems(response);

                    if (pagerListener != null) {
                        if (response == null || response.isEmpty()) {
                            // notify pager is empty
                            pagerListener.notifyPagerEmpty();
                        } else {
                            // notify page is changed
                            pagerListener.notifyPageSelected(getCurrentItem());
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    // Errors are only logged; the adapter and the listener are left untouched.
                    logger.error("reload(), errorCode={}, message={}", errorCode, message);
                }

                @SuppressWarnings("unchecked")
                @Override
                public void onCompleted(Object obj) {
                    // The presenter's result must be a list of entities; the unchecked cast lets
                    // any other list type fail later, where its elements are used.
                    handleResponse((List<EntityBase>) obj);
                }
            });
        }
    }

    /**
     * Callbacks for taps and media requests that page content sends over the core event bus.
     */
    public interface OnPageContainerListener {
        void onSingleTapConfirmed(MotionEvent event);

        void onPlayVideo(String url, String localPath);

        void onPlayAudio(String localPath);
    }

    public void dimBackground(boolean isDim) {
        // Requires a primary fragment to exist, since getPrimaryFragment returns null without an
        // adapter or a current page.
        getPrimaryFragment().dimBackground(isDim);
    }
}
