/*
 * Horizontal scroll view that stays out of the way of pinch zooms, taps and a listener's veto, so
 * that its child content receives those touches instead. Each constructor builds a scale detector
 * and a gesture detector, and onInterceptTouchEvent feeds every event to them before deciding
 * whether to take over the gesture. onSizeChanged stretches the single child to the new viewport
 * size.
 */
package com.belrazo.binder.ui.pager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import com.belrazo.log.Logger;
import com.belrazo.log.LoggerFactory;

public class HScroller extends HorizontalScrollView {
    private static Logger logger = LoggerFactory.getLogger(HScroller.class);

    private OnHScrollListener scrollListener;

    public void setOnHScrollListener(OnHScrollListener listener) {
        this.scrollListener = listener;
    }

    private ScaleGestureDetector scaleGestureDetector;
    protected GestureDetector mGestureDetector;

    /**
     * Called from every constructor, because the detectors are used on the first intercepted
     * touch.
     */
    protected void initScaleGestureDetector(Context context) {
        scaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureListener());
        mGestureDetector = new GestureDetector(context, new GestureListener(), null, true);
    }


    public HScroller(Context context) {
        super(context);
        initScaleGestureDetector(context);
    }

    public HScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScaleGestureDetector(context);
    }

    public HScroller(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initScaleGestureDetector(context);
    }

    /**
     * Returns null when there are no children; otherwise returns the first child, which must be a
     * ViewGroup or the cast throws.
     */
    protected ViewGroup getFirstChid() {
        int nCount = getChildCount();
        if (nCount == 0) {
            return null;
        }

        return (ViewGroup) getChildAt(0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        int oldAction = ev.getAction();

        // A listener that answers false keeps every event with the children, and the detectors are
        // not fed in that case.
        if (scrollListener != null && !scrollListener.canScroll(this)) {

            return false;
        }


        // While a pinch is in progress the scroller does not intercept, which leaves the
        // two-finger gesture to the child.
        if (scaleGestureDetector.onTouchEvent(ev)) {
            if (scaleGestureDetector.isInProgress()) {
                return false;
            }
        }

        // GestureListener returns true for single tap up and double tap, so those events are
        // passed on instead of being turned into a scroll.
        if (mGestureDetector.onTouchEvent(ev)) {
            return false;
        }


        boolean bRet = false;
        // An IllegalArgumentException from the base class is swallowed and counts as not
        // intercepting.
        try {
            bRet = super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
        }
        logger.debug("MXHScrollView", "ScrollView onInterceptTouchEvent bRet=" + bRet + " ev=" + ev.getAction() + " oldAction=" + oldAction);

        return bRet;
    }


    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // On such an exception the event is logged and reported as not consumed.
        try {
            int oldAction = ev.getAction();

            boolean bRet = super.onTouchEvent(ev);
            logger.debug("MXHScrollView", "ScrollView onTouchEvent bRet=" + bRet + " ev=" + ev.getAction() + " oldAction=" + oldAction);
            return bRet;
        } catch (IllegalArgumentException e) {
            logger.error("MXHScrollView", "e=" + e.getMessage());
        }
        return false;
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        logger.debug("HScrollView", "onSizeChanged width=" + this.getWidth() + " height=" + this.getHeight());

        int nCount = this.getChildCount();
        if (nCount > 0) {
            ViewGroup v = (ViewGroup) this.getChildAt(0);
            if (v.getWidth() != 0 && v.getHeight() == 0) {
            }

        }

        // The child is laid out to exactly fill the view regardless of its measured size; a resize
        // to 800x600 lays it out at (0,0)-(800,600).
        ViewGroup child = getFirstChid();

        if (child != null) {
            child.layout(0, 0, w, h);
        }


    }

    public  interface OnHScrollListener {
        public boolean canScroll(HScroller scroller);
    }

    public class ScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        /**
         * Returning true accepts every pinch start, so isInProgress becomes true and the intercept
         * check can detect the pinch.
         */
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
