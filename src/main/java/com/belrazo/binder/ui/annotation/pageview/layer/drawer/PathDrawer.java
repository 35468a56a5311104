package com.belrazo.binder.ui.annotation.pageview.layer.drawer;

import android.view.MotionEvent;

import com.am.svg.SvgPathElement;
import com.am.svg.SvgPathSegLineTo;
import com.am.svg.SvgPathSegMoveTo;

/**
 * Free-hand pen and highlighter: one stroke becomes one path, committed when the finger lifts.
 * The highlighter draws half-transparent with a wider stroke.
 */
public class PathDrawer extends DrawerBase<SvgPathElement> {

    private static final int HIGHLIGHT_ALPHA = 127;
    private static final float HIGHLIGHT_WIDTH_FACTOR = 3;

    private final boolean mIsHighlight;

    public PathDrawer(boolean isHighlight) {
        mIsHighlight = isHighlight;
    }

    @Override
    public TouchResult onTouchEvent(MotionEvent event) {
        mTouchResult.mIsHandled = true;
        mTouchResult.mIsDrawRequired = false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!isPointValid(event)) {
                    mTouchResult.mIsHandled = false;
                    break;
                }
                mSvgElement = new SvgPathElement();
                initSvgElement(mSvgElement);
                if (mIsHighlight) {
                    mSvgElement.setStrokeAlpha(HIGHLIGHT_ALPHA);
                    mSvgElement.setStrokeWidth(mStrokeWidth * HIGHLIGHT_WIDTH_FACTOR);
                }
                mSvgElement.addSegment(new SvgPathSegMoveTo(event.getX(), event.getY()));
                mSvgElement.generatePath();
                drawRequired();
                break;
            case MotionEvent.ACTION_MOVE:
                if (mSvgElement == null) {
                    break;
                }
                for (int i = 0; i < event.getHistorySize(); i++) {
                    mSvgElement.addSegment(new SvgPathSegLineTo(event.getHistoricalX(i), event.getHistoricalY(i)));
                }
                mSvgElement.addSegment(new SvgPathSegLineTo(event.getX(), event.getY()));
                mSvgElement.generatePath();
                drawRequired();
                break;
            case MotionEvent.ACTION_UP:
                if (mSvgElement == null) {
                    break;
                }
                // A tap gives a move and a line to the same point, which the path draws as a dot.
                mSvgElement.addSegment(new SvgPathSegLineTo(event.getX(), event.getY()));
                mSvgElement.generatePath();
                mDrawCallback.onDrawFinished();
                drawRequired();
                break;
            default:
                break;
        }
        return mTouchResult;
    }

    @Override
    public boolean isSupportStokeSetting() {
        return true;
    }
}
