/*
 * Shows a remote screen share on the attendee side as a stack of page-view layers. When a monitor
 * is shared it gets one MXDSMonitorView child, and the list is capped at one, plus a cursor view
 * created on the first mouse update. Share, update and unshare calls add, redraw or remove that
 * monitor child and report the shared page size to the listener. Layout stretches monitor views
 * over the full bounds. The cursor view is placed in a rect sized as the union of monitor rects
 * multiplied by the externally set scale factor and centered in the view. Touches go to the base
 * class and its gesture detection.
 */
package com.belrazo.meetsdk.screenshare;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.belrazo.binder.dsjava.DSDefines;
import com.belrazo.binder.ui.annotation.pageview.PageViewBase;
import com.belrazo.binder.ui.annotation.pageview.layer.ILayer;
import com.belrazo.meetsdk.internal.MxLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * screen share attendee view
 */
public class MXDSAttendeeView extends PageViewBase implements ILayer.MatrixListener {
    private static final String logTag = MXDSAttendeeView.class.getSimpleName();
    /**
     * Set true on a second-pointer down and reset on a fresh first-finger down.
     */
    private boolean touching = false;
    private OnViewEventListener eventListener;
    /**
     * Holds at most one view, because shareMointor returns early when the list is non-empty and
     * the monitor id is new.
     */
    private List<MXDSMonitorView> monitorViews = new ArrayList<>();
    private MXDSCursorView cursorView;
    private DSDefines.Size sharedSize = new DSDefines.Size();
    private Rect scratchRect = new Rect();
    private Point scratchPoint = new Point();
    /**
     * The last bounds passed to layoutViews, reused by unsharedMonitor to lay the view out again.
     */
    private Rect layoutRect = new Rect();
    /**
     * Stays 0 until setScaleFactor is called. At 0, getCentralRect yields an empty rect and cursor
     * moves collapse to the origin.
     */
    private float scale = 0;
    private DSDefines.Size clientSize = new DSDefines.Size();
    /**
     * Cached union of monitor rects. getAllMonitorsRect returns it unchanged when no monitor views
     * remain, so it keeps the last known extent.
     */
    private Rect allMonitorsRect = new Rect();

    public MXDSAttendeeView(Context context) {
        super(context);
        // Paints the placeholder colour so the view is not plain black before the first frame
        // arrives.
        showBlankScreen();
    }

    public void setEventListener(OnViewEventListener evt) {
        eventListener = evt;
    }

    public void releaseChildViews() {
        MxLogger.d(logTag, "releaseChildViews");
        if (monitorViews != null) {
            // Walks from the end because releaseMonitorView removes entries from monitorViews,
            // which would shift indices not yet visited.
            for (int i = monitorViews.size() - 1; i >= 0; i--) {
                MXDSMonitorView monView = monitorViews.get(i);
                if (monView != null) {
                    monView.release();
                    releaseMonitorView(monView);
                }
            }
        }
    }

    @Override
    public boolean handleTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touching = false;
        } else if (event.getAction() == MotionEvent.ACTION_POINTER_DOWN
            || event.getAction() == MotionEvent.ACTION_POINTER_2_DOWN) {
            touching = true;
        }

        super.handleTouchEvent(event);

        detectGeneralGesture(event);

        // Always reports the event as not consumed, after the base class and gesture detection
        // have seen it.
        return false;
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        MxLogger.e(logTag, "onSizeChanged w=" + w + " h=" + h + " oldW=" + oldw + " oldh=" + oldh);

        // Zero sizes are ignored, so clientSize keeps the last real dimensions while the view is
        // collapsed.
        if(w != 0 && h != 0) {
            clientSize.cx = w;
            clientSize.cy = h;

            MxLogger.e(logTag, "onSizeChanged mMyClientSize=" + clientSize.toString());
        }

        super.onSizeChanged(w, h, oldw, oldh);
    }

    /********
     * This method will share and display the specified monitor
     *
     * @param mon monitor info
     * @param pMonitorBuf is the shared buffer which will hold screen data of the monitor
     */
    public void shareMointor(MxScreenShareProvider.Monitor mon, int[] pMonitorBuf) {
        MxLogger.e(logTag, "shareMointor the monitor id=" + mon.id + " total monitorViews=" + monitorViews.size());
        MXDSMonitorView monView = findMonitorView(mon.id);

        // A new id with a view already present is dropped entirely, with no initView, no layout
        // and no page-size callback.
        if (monView == null) {
            // just support one monitor.
            if (monitorViews.size() >= 1) {
                return;
            }

            MxLogger.w(logTag, "shareMointor doesn't have the monitor id=" + mon.id);
            monView = new MXDSMonitorView(mon, getContext());

            monitorViews.add(monView);
            monView.addMatrixListener(this);

            // The new monitor view is sized to the attendee view's current width and height, so it
            // fills the view.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(getWidth(), getHeight());
            monView.setLayoutParams(params);
            addView(monView);
            // Also registered in the inherited layer list; unsharedMonitor removes it from there
            // again.
            mLayers.add(monView);
        }

        // The constructor already assigned the monitor, so the union includes the new view's rect
        // before initView runs.
        allMonitorsRect = getAllMonitorsRect();
        monView.initView(mon, pMonitorBuf);

        //re layout all views to make sure scale factor performed
        super.requestLayout();
        layoutViews(0, 0, getWidth(), getHeight());

        //notify client
        if (eventListener != null) {
            // Reports the union size in pixels; a single 1920x1080 monitor yields
            // onPageSize(1920x1080).
            eventListener.onPageSize(getAllViewsSize());
        }
    }

    /********
     * This method will undo the shared monitor, all data of the monitor will be deleted.
     *
     * @param mon  monitor info
     */
    public void unsharedMonitor(MxScreenShareProvider.Monitor mon) {
        MxLogger.e(logTag, "unsharedMonitor the monitor id=" + mon.id + " total Monitor Views=" + monitorViews.size());
        MXDSMonitorView monView = findMonitorView(mon.id);
        // Recomputed before removal, so the cache still includes the monitor being unshared.
        allMonitorsRect = getAllMonitorsRect();

        if (monView != null) {
            if (monitorViews.size() == 0) {
                setVisibility(INVISIBLE);
            }
            releaseMonitorView(monView);
            mLayers.remove(monView);

            // Re-lays out using the bounds stored by the last layoutViews call.
            layout(layoutRect.left, layoutRect.top, layoutRect.right, layoutRect.bottom);
            setVisibility(VISIBLE);
        }
    }

    /**
     * Only the width and height of clientRect are used, so the result is relative to the view's
     * own origin. When a scaled side is larger than the client side, that offset stays 0. Example:
     * views 1920x1080 at scale 0.5 give 960x540; in a 1080x1920 client, left = (1080-960)/2 = 60
     * and top = (1920-540)/2 = 690, producing (60, 690, 1020, 1230).
     */
    protected Rect getCentralRect(Rect viewsRect, Rect clientRect) {
        Rect rcCentral = new Rect();
        int left = 0;
        int top = 0;
        int widthViewsOrig = viewsRect.width();
        int heightViewsOrig = viewsRect.height();
        int widthViewsScaled = (int) ((float) widthViewsOrig * scale);
        int heightViewsScaled = (int) ((float) heightViewsOrig * scale);

        if (widthViewsScaled < clientRect.width()) {
            left += (clientRect.width() - widthViewsScaled) / 2;
        }

        if (heightViewsScaled < clientRect.height()) {
            top += (clientRect.height() - heightViewsScaled) / 2;
        }

        rcCentral.set(left, top, left + widthViewsScaled, top + heightViewsScaled);

        return rcCentral;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        layoutViews(left, top, right, bottom);
    }

    /**
     * Does nothing until a monitor with a non-empty rect exists or the view has been measured.
     * Monitor views always get the full bounds, while the cursor view gets the scaled, centered
     * rect.
     */
    private void layoutViews(int left, int top, int right, int bottom) {
        Rect viewsRect = getAllMonitorsRect();

        if (right == 0 || viewsRect.width() == 0 || viewsRect.height() == 0) { return; }

        // This local copy shadows the field with the same value, read through getScale.
        float scale = getScale();
        Rect rcCentral = null;

        //sync mMyClientSize
        clientSize.cx = right;
        clientSize.cy = bottom;

        layoutRect.set(left, top, right, bottom);

        //Get central rect
        rcCentral = getCentralRect(viewsRect, layoutRect);
        for (MXDSMonitorView monView : monitorViews) {
            monView.layout(left, top, right, bottom);
        }

        if (cursorView != null) {
            cursorView.setScaleFactor(scale);
            cursorView.layout(rcCentral.left, rcCentral.top, rcCentral.right, rcCentral.bottom);
        }
    }

    /********
     * Paint screen share view with blank color, in case just black -_-||
     */
    public void showBlankScreen() {
        setBackgroundColor(Color.rgb(88, 95, 97));         //default Grey color
    }

    /********
     * This method will update the monitor with a given bitmap buffer and screen data updated.
     *
     * @param mon monitor info
     * @param updateRect which rectangle area be updated.
     * @param scrnBuf screen data.
     */
    public void updateMonitor(MxScreenShareProvider.Monitor mon, Rect updateRect, int[] scrnBuf) {
        MXDSMonitorView monView = findMonitorView(mon.id);

        if (monView != null) {
            monView.updateView(updateRect, scrnBuf);
        } else {
            MxLogger.e(logTag, "updateMonitor can't find monView id=" + mon.id);
        }
    }

    /**
     * A null update hides the cursor but keeps the cached view for later updates.
     */
    public void updateMouse(MxScreenShareProvider.MouseInfo mouseInfo) {
        if (mouseInfo == null) {
            if (cursorView != null) {
                cursorView.hide();
            }
            return;
        }

        //create view first. Cache in the View.
        if (cursorView == null) {
            // Created lazily with the current scale and added as a wrap-content child at the
            // top-left.
            cursorView = new MXDSCursorView(getContext());
            cursorView.setScaleFactor(scale);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            params.leftMargin = 0;
            params.topMargin = 0;
            cursorView.setLayoutParams(params);

            addView(cursorView);
        }

        // When cursor image bytes arrive, they are decoded with BitmapFactory over the first
        // nDataSize bytes and replace the current cursor image.
        if ((mouseInfo.cursor.nDataSize > 0 || mouseInfo.cursor.arrDataBits != null) && cursorView != null) {
            cursorView.hide();
            Bitmap bmpCursor = BitmapFactory.decodeByteArray(mouseInfo.cursor.arrDataBits, 0, mouseInfo.cursor.nDataSize);
            cursorView.setCursor(bmpCursor);
        }
        Point p = mouseInfo.mousePos;
        // Converts the monitor-local position into union coordinates. setCursorPos receives the
        // unscaled point before it is scaled in place for move.
        p = toAllMonitorsPoint(p, mouseInfo.monitorId);
        cursorView.setCursorPos(p);
        // Compound assignment on int fields truncates, so x 2021 at scale 0.5 becomes 1010.
        p.x *= scale;
        p.y *= scale;
        cursorView.move(p.x, p.y);
    }

    //change point from one monitor to all monitor point.
    private Point toAllMonitorsPoint(Point p, int monId) {
        Point np = new Point();
        Rect rcMon = getMonitorRectById(monId);
        Rect rcAll = getAllMonitorsRect();
        int left = rcMon.left - rcAll.left;
        int top = rcMon.top - rcAll.top;

        np.x = p.x + left;
        np.y = p.y + top;

        return np;
    }

    private MXDSMonitorView findMonitorView(int monitorId) {
        for (int i = 0; i < monitorViews.size(); i++) {
            if (monitorViews.get(i).getMonitorId() == monitorId) { return monitorViews.get(i); }
        }

        return null;
    }

    /**
     * Frees the monitor's data, drops it from the list, then removes the matching child view (the
     * first match only).
     */
    private void releaseMonitorView(MXDSMonitorView monView) {
        monView.release();
        monitorViews.remove(monView);

        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) == monView) {
                removeViewAt(i);
                break;
            }
        }
    }

    public DSDefines.Size getAllViewsSize() {
        Rect viewsRect = getAllMonitorsRect();
        return new DSDefines.Size(viewsRect.width(), viewsRect.height());
    }

    /**
     * The first rect is copied before union, so the monitor's own rcMonitor object is never
     * modified.
     */
    public Rect getAllMonitorsRect() {
        if (monitorViews.size() == 0) {
            return allMonitorsRect;
        }

        //mix rects
        Rect rect = new Rect(monitorViews.get(0).getMonitorRect());

        for (int i = 1; i < monitorViews.size(); i++) {
            rect.union(monitorViews.get(i).getMonitorRect());
        }

        allMonitorsRect = rect;
        return rect;
    }

    private Rect getMonitorRectById(int monId) {
        Rect rcMon = new Rect();

        for (int i = 0; i < monitorViews.size(); i++) {
            if (monitorViews.get(i).getMonitorId() == monId) {
                rcMon = new Rect(monitorViews.get(i).getMonitorRect());
                break;
            }
        }

        return rcMon;
    }

    public interface OnViewEventListener {
        void onPageSize(DSDefines.Size sizePixel);
        void onSingleTouch(int touchAction, Point pt);
        void onDoubleTouch(int touchAction, Point pt);
        void onTouchMoving(int touchAction, Point pt);
    }

    /** ZOOM / SCALE operation */
    public float getScale() {
        return scale;
    }

    /**
     * Does not trigger a layout; the monitor views and cursor rect pick up the new factor on the
     * next layout pass.
     */
    public void setScaleFactor(float factor) {
        MxLogger.e(logTag, "setScaleFactor factor=" + factor);

        scale = factor;

        if (cursorView != null) {
            cursorView.setScaleFactor(factor);
        }
    }

    @Override
    public void onDisplayMatrixChanged(Matrix displayMatrix) {
        if (cursorView != null) {

        }
    }
}
