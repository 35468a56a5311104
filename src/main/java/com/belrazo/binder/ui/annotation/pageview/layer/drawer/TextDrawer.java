package com.belrazo.binder.ui.annotation.pageview.layer.drawer;

import android.view.MotionEvent;

import com.am.svg.SVGTextareaElement;

/**
 * Text tool: a tap opens a text box there; a tap while one is open commits its text.
 */
public class TextDrawer extends DrawerBase<SVGTextareaElement> {

    @Override
    public TouchResult onTouchEvent(MotionEvent event) {
        mTouchResult.mIsHandled = true;
        if (event.getActionMasked() != MotionEvent.ACTION_UP) {
            return mTouchResult;
        }
        if (mSvgElement != null) {
            mDrawCallback.onDrawFinished();
            drawRequired();
        } else if (isPointValid(event)) {
            mSvgElement = new SVGTextareaElement();
            initSvgElement(mSvgElement);
            mSvgElement.setX(event.getX());
            mSvgElement.setY(event.getY());
            mSvgElement.setWidth(mSvgElement.getWeight());
            mSvgElement.setHeight(mSvgElement.getWeight());
            mSvgElement.setContents("");
            mMovableCallback.startEditText(mSvgElement);
            drawRequired();
        }
        return mTouchResult;
    }
}
