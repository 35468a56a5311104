package com.belrazo.binder.ui.annotation.pageview.layer.drawer;

import android.view.MotionEvent;

import com.am.svg.SvgElement;

/**
 * Eraser: removes every committed element the finger touches.
 */
public class EraserDrawer extends DrawerBase<SvgElement> {

    @Override
    public TouchResult onTouchEvent(MotionEvent event) {
        mTouchResult.mIsHandled = true;
        int action = event.getActionMasked();
        if ((action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) && isPointValid(event)) {
            mSelectCallback.eraseElementByXY(event.getX(), event.getY());
        }
        return mTouchResult;
    }
}
