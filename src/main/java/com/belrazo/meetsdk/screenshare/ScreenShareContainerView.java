/*
 * Shows a live screen share inside a page container by hosting one lazily created MXDSAttendeeView
 * and scaling it to fit. It listens to the screen share provider: monitor share, update, unshare
 * and mouse callbacks create the attendee view or forward pixel data to it. The inherited mScale
 * is shared between onMonitorShared, onMeasure and onLayout. onMeasure recomputes it only when the
 * container size changes or it is still unset, and pushes it to the attendee view before sizing
 * it. Touch events are passed straight to the attendee view, and releaseResource drops it so the
 * next shared monitor builds a fresh one.
 */
package com.belrazo.meetsdk.screenshare;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.belrazo.binder.dsjava.DSDefines;
import com.belrazo.binder.ui.page.PageContainer;
import com.belrazo.meetsdk.internal.MxLogger;
import com.belrazo.meetsdk.internal.MxSessionManager;
import com.belrazo.meetsdk.share.Size;

public class ScreenShareContainerView extends PageContainer implements MXDSAttendeeView.OnViewEventListener, MxScreenShareProvider.OnDataEventListener {
    private final static String TAG = ScreenShareContainerView.class.getSimpleName();

    /**
     * Null until the first monitor with a non-empty rect is shared, and again after
     * releaseResource; every callback checks for null before using it.
     */
    private MXDSAttendeeView attendeeView;

    /**
     * Set when the measured size differs from the last one, so the next measure pass refits the
     * scale instead of keeping the previous value.
     */
    private boolean scaleDirty;
    /**
     * Last measured bounds of this container, at origin 0,0, compared in onMeasure to detect size
     * changes.
     */
    private Rect parentRect;

    public ScreenShareContainerView(Context context) {
        super(context);
        initGestures();
    }

    public ScreenShareContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initGestures();
    }

    public ScreenShareContainerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initGestures();
    }

    /**
     * Takes the smaller of the width and height ratios so the whole monitor area fits inside the
     * parent with its aspect ratio kept. Example: parent 1000x800 and monitors 2000x1000 give
     * xScale 0.5 and yScale 0.8, so 0.5 is returned.
     */
    private float computeScale(Rect rcParent, Rect rcAttendeeView) {
        float xScale = (rcParent.width() * 1.0f) / rcAttendeeView.width();
        float yScale = (rcParent.height() * 1.0f) / rcAttendeeView.height();
        if (xScale > yScale) {
            return yScale;
        }
        return xScale;
    }

    @Override
    protected int getLayoutRes() {
        return 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // The attendee view sees every touch first, and the base container still handles the event
        // afterwards.
        if (attendeeView != null) {
            attendeeView.handleTouchEvent(e);
        }
        return super.onTouchEvent(e);
    }

    @Override
    public void onSingleTouch(int monitorId, Point pt) {
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (null != attendeeView) {
            // The scale is pushed again on each layout pass so the attendee view draws with the
            // value the last measure pass settled on.
            attendeeView.setScaleFactor(mScale);
            Rect rcAV = attendeeView.getAllMonitorsRect();
            if (rcAV.width() > 0 && rcAV.height() > 0) {
                int newWidth = (int) (rcAV.width() * mScale);
                int newHeight = (int) (rcAV.height() * mScale);
                int newLeft = (right - newWidth) / 2;
                int newTop = (bottom - newHeight) / 2;

                // Both branches lay the attendee view out over this container's full bounds,
                // starting at its own origin.
                attendeeView.layout(0, 0, right - left, bottom - top);
            } else {
                attendeeView.layout(0, 0, right - left, bottom - top);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        Rect rc = new Rect(0, 0, width, height);
        // The first measure pass, with no earlier size, also counts as a change.
        if (null == parentRect || parentRect.width() != width || parentRect.height() != height) {
            scaleDirty = true;
        }
        parentRect = rc;

        if (null != attendeeView) {
            Rect rcAV = attendeeView.getAllMonitorsRect();
            if (scaleDirty) {
                // The scale is fitted only when the attendee view reports a non-empty monitor
                // area; otherwise the flag is still cleared and the old mScale is kept.
                if (rcAV.width() > 0 && rcAV.height() > 0) {
                    mScale = computeScale(parentRect, rcAV);
                }
                scaleDirty = false;
            } else {
                if (rcAV.width() > 0 && rcAV.height() > 0) {
                    // Without a size change, the current scale is kept, and it is fitted only if
                    // it was never set to a positive value.
                    if (mScale <= 0) {
                        mScale = computeScale(parentRect, rcAV);
                    }
                }
            }
            attendeeView.setScaleFactor(mScale);

            // The measured size is the scaled monitor area but never smaller than the parent.
            // Example: monitors 2000x1000 at scale 0.5 give 1000x500, and in a 1000x800 parent the
            // result is 1000x800.
            int aw = (int) (rcAV.width() * mScale);
            if (aw < parentRect.width()) {
                aw = parentRect.width();
            }

            int ah = (int) (rcAV.height() * mScale);
            if (ah < parentRect.height()) {
                ah = parentRect.height();
            }

            setMeasuredDimension(aw, ah);
            // The attendee view is measured with EXACTLY specs so it takes the same size as this
            // container.
            attendeeView.measure(MeasureSpec.makeMeasureSpec(aw, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(ah, MeasureSpec.EXACTLY));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    private void initGestures() {
        // The container keeps a transparent background behind the shared screen.
        super.setBackgroundColor(Color.TRANSPARENT);
    }

    public static Size getScreenSize(Context context) {
        Size size = new Size();

        // Full display size in pixels from the resources' display metrics.
        size.width = context.getResources().getDisplayMetrics().widthPixels;
        size.height = context.getResources().getDisplayMetrics().heightPixels;

        return size;
    }

    public Size getScreenClientSize(Context context) {
        Size size = getScreenSize(context);

        // Only an Activity context can supply the visible window frame. Other contexts, or a frame
        // with zero height, fall back to the full display size.
        if (context instanceof Activity) {
            Rect theRect = new Rect();
            ((Activity) context).getWindow().getDecorView().getWindowVisibleDisplayFrame(theRect);
            if (theRect.height() != 0) {
                size.height = theRect.height();
                size.width = theRect.width();
            }
        }

        return size;
    }

    public void restoreScreenShareView() {
        // Does nothing when no session provider exists.
        if (MxSessionManager.getInstance().getSessionProvider() == null) {
            return;
        }

        MxScreenShareProvider ssProvider = MxSessionManager.getInstance().getSessionProvider().getScreenShareProvider();
        if (null != ssProvider) {
            ssProvider.refreshSharingInfo();
        }
    }

    public void releaseResource() {
        // Removes the attendee view from the hierarchy before detaching its listener and releasing
        // its children.
        super.removeAllViews();

        if (null != attendeeView) {
            attendeeView.setEventListener(null);
            attendeeView.releaseChildViews();
        }
        // Clearing the reference lets the next shared monitor create a new attendee view.
        attendeeView = null;
    }

    @Override
    public void onMonitorShared(MxScreenShareProvider.Monitor monitor, int[] arrDataBuf) {
        if (null == attendeeView) {
            // A monitor with zero width or height cannot size a new attendee view, so it is
            // ignored while none exists.
            if (monitor.rcMonitor.width() == 0 || monitor.rcMonitor.height() == 0) {
                return;
            }

            attendeeView = new MXDSAttendeeView(getContext());
            attendeeView.setEventListener(this);
            addView(attendeeView);
            // If this container has already been measured, the attendee view gets fixed layout
            // params of that size and a scale fitted to this monitor. Otherwise it matches the
            // parent and onMeasure fits the scale later.
            if (getMeasuredWidth() != 0 && getMeasuredHeight() != 0) {
                Rect rcAlls = monitor.rcMonitor;
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(getMeasuredWidth(), getMeasuredHeight());
                Rect rc = new Rect(0, 0, getMeasuredWidth(), getMeasuredHeight());
                mScale = computeScale(rc, rcAlls);
                attendeeView.setScaleFactor(mScale);
                attendeeView.setLayoutParams(lp);
            } else {
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                attendeeView.setLayoutParams(lp);
            }
        }

        if (null != attendeeView) {
            // Every shared monitor is applied with the current scale, whether the view was just
            // created or already existed.
            attendeeView.setScaleFactor(mScale);
            attendeeView.shareMointor(monitor, arrDataBuf);
        }
    }

    @Override
    public void onMonitorUpdated(MxScreenShareProvider.Monitor monitor, Rect rcUpdated, int[] arrDataBuf) {
        if (null != attendeeView) {
            // Only the changed region and its pixel data are forwarded.
            attendeeView.updateMonitor(monitor, rcUpdated, arrDataBuf);
        }
    }

    @Override
    public void onMonitorUnShared(MxScreenShareProvider.Monitor monitor) {
        if (null != attendeeView) {
            // The layout params are pinned to the attendee view's current pixel size before the
            // monitor is removed.
            FrameLayout.LayoutParams lps = new FrameLayout.LayoutParams(attendeeView.getWidth(), attendeeView.getHeight());
            attendeeView.setLayoutParams(lps);
            attendeeView.unsharedMonitor(monitor);
        }
    }

    @Override
    public void onMouseUpdate(final MxScreenShareProvider.MouseInfo mouseInfo) {
        // A null mouse info is logged as an error and ignored.
        if (mouseInfo == null) {
            MxLogger.e(TAG, "onMouseUpdate, invalud mouseInfo");
            return;
        }

        if (null == attendeeView) {
            return;
        }

        attendeeView.updateMouse(mouseInfo);
    }

    @Override
    public void onDoubleTouch(int monitorId, Point p) {

    }

    @Override
    public void onTouchMoving(int monitorId, Point p) {

    }

    @Override
    public void onPageSize(DSDefines.Size pageSize) {
    }
}
