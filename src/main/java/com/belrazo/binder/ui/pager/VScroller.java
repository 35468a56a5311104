/*
 * Vertical scroll view that lets its children see every touch first and then scrolls alongside
 * them. Because onInterceptTouchEvent declines, events reach the children through
 * dispatchTouchEvent. When that dispatch reports an event consumed, shouldHandleTouch decides
 * whether onTouchEvent also gets it. shouldHandleTouch applies the same listener veto and pinch
 * and tap filtering as HScroller, and onSizeChanged stretches the single child to the new viewport
 * size.
 */
package com.belrazo.binder.ui.pager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.belrazo.log.Logger;
import com.belrazo.log.LoggerFactory;

public class VScroller extends ScrollView {

    private static Logger logger = LoggerFactory.getLogger(VScroller.class);

    private OnVScrollListener scrollListener;

    public void setOnVScrollListener(OnVScrollListener listener) {
        this.scrollListener = listener;
    }

    private ScaleGestureDetector scaleGestureDetector;
    protected GestureDetector mGestureDetector;

    public VScroller(Context context) {
        super(context);
        initScaleGestureDetector(context);

    }

    /**
     * Every constructor calls this, because shouldHandleTouch uses both detectors from the first
     * event on.
     */
    protected void initScaleGestureDetector(Context context) {
        scaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureListener());
        mGestureDetector = new GestureDetector(context, new GestureListener(), null, true);
    }

    public VScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScaleGestureDetector(context);
    }

    public VScroller(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initScaleGestureDetector(context);
    }


    protected ViewGroup getFirstChid() {
        int nCount = getChildCount();
        if (nCount == 0) {
            return null;
        }

        return (ViewGroup) getChildAt(0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        boolean bRet = false;
        // An IllegalArgumentException from the base class is swallowed and the event is reported
        // as not consumed.
        try {
            bRet = super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
        }
        logger.debug("MXScrollView", "ScrollView onTouchEvent bRet=" + bRet);

        return bRet;
    }

    // Never intercepts; touches are forwarded to onTouchEvent from dispatchTouchEvent.
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Called for its effect of feeding both detectors on the intercept path.
        shouldHandleTouch(ev);

        boolean bRet = false;

        // The base class still sees each event so that its own drag tracking stays current; its
        // answer is only logged.
        bRet = super.onInterceptTouchEvent(ev);

        logger.debug("MXScrollView", "ScrollView onInterceptTouchEvent bRet=" + bRet + " ev=" + ev.getAction());

        return false;
    }

    /**
     * Returns true only when the listener allows scrolling, no pinch is running, and the gesture
     * detector did not consume the event as a tap or double tap. The listener veto is checked
     * first, so vetoed events never reach the detectors.
     */
    private boolean shouldHandleTouch(MotionEvent event) {
        if (scrollListener != null && !scrollListener.canScroll(this)) {
            return false;
        }

        if (scaleGestureDetector.onTouchEvent(event)) {
            if (scaleGestureDetector.isInProgress()) {
                return false;
            }
        }

        if (mGestureDetector.onTouchEvent(event)) {
            return false;
        }

        return true;
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Children receive the event first because this view refuses to intercept.
        boolean bRet = super.dispatchTouchEvent(ev);
        logger.debug("MXScrollView", "ScrollView dispatchTouchEvent bRet=" + bRet + " ev=" + ev.getAction());
        // Scrolling is applied only to events that were consumed and that pass shouldHandleTouch,
        // such as a one-finger drag; a pinch or a tap is left to the children.
        if (bRet) {
            if (shouldHandleTouch(ev) ) {
                onTouchEvent(ev);
            }
        }

        return bRet;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        logger.debug("VScrollView", "onSizeChanged width=" + this.getWidth() + " height=" + this.getHeight());
        logger.debug("VScrollView", "onSizeChanged w:h=(" + w + ":" + h + ") oldwh=(" + oldw + ":" + oldh);

        // The first child must be a ViewGroup, and it is laid out to the full new size at
        // (0,0)-(w,h).
        ViewGroup child = getFirstChid();
        if (child != null) {
            child.layout(0, 0, w, h);
        }

    }


    /**
     * Consulted on every event through shouldHandleTouch; returning false stops this view from
     * scrolling.
     */
    public  interface OnVScrollListener {
        public boolean canScroll(VScroller scroller);
    }

    public class ScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return true;
        }

    }

    public class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            logger.debug("", "VScrollView onDoubleTap");

            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            logger.debug("", "VScrollView onSingleTapUp");
            return true;
        }
    }
}
