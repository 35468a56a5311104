package com.belrazo.binder.ui.annotation.pageview.layer.drawer;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.am.svg.SVGTextareaElement;
import com.am.svg.SvgElement;
import com.belrazo.binder.ui.annotation.model.TextTagData;
import com.belrazo.binder.ui.annotation.pageview.control.IPageControl;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.DrawCallback;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.MovableCallback;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.SelectCallback;
import com.belrazo.binder.ui.annotation.pageview.undo.Undoable;

/**
 * Base of the drawers: holds the current element, the callbacks and the stroke, fill and text
 * settings that new elements get; by default a drawer takes no gestures.
 *
 * @param <T> the kind of element the drawer works on
 */
public abstract class DrawerBase<T extends SvgElement> implements IDrawer {

    protected T mSvgElement;
    protected TouchResult mTouchResult = new TouchResult();
    protected DrawCallback mDrawCallback;
    protected SelectCallback mSelectCallback;
    protected MovableCallback mMovableCallback;
    protected IPageControl mPageControl;
    protected Undoable mUndoable;
    protected TextTagData mTextTagData;
    /** The page's area on screen; drawing happens only inside it. */
    protected RectF mDrawableRectF = new RectF();
    protected Integer mStrokeColor;
    protected float mStrokeWidth;
    protected Integer mFillColor;
    protected float mFontSize;

    /**
     * Copies the touch position; drawers work in view coordinates.
     */
    protected void mapPoint(PointF out, MotionEvent event) {
        out.set(event.getX(), event.getY());
    }

    protected void drawRequired() {
        mTouchResult.mIsDrawRequired = true;
    }

    protected boolean isPointValid(MotionEvent event) {
        return mDrawableRectF.contains(event.getX(), event.getY());
    }

    /**
     * Gives a new element the current stroke, fill and text settings.
     */
    protected void initSvgElement(T element) {
        element.setStrokeColor(mStrokeColor);
        element.setStrokeWidth(mStrokeWidth);
        element.setFillColor(mFillColor);
        if (element instanceof SVGTextareaElement) {
            SVGTextareaElement text = (SVGTextareaElement) element;
            if (mTextTagData != null) {
                text.applyTextTagData(mTextTagData);
            } else if (mFontSize > 0) {
                text.setWeight(mFontSize);
            }
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (mSvgElement != null) {
            mSvgElement.draw(canvas);
        }
    }

    @Override
    public boolean scaleTo(float totalScale, float scaleCenterX, float scaleCenterY, float factor) {
        return false;
    }

    @Override
    public boolean scrollBy(float dx, float dy) {
        return false;
    }

    @Override
    public boolean doubleTap(float x, float y) {
        return false;
    }

    @Override
    public boolean rotate(int angle) {
        return false;
    }

    @Override
    public boolean isSupportGestureDetect() {
        return false;
    }

    @Override
    public boolean isSupportStokeSetting() {
        return false;
    }

    @Override
    public boolean isSelectable() {
        return false;
    }

    @Override
    public SvgElement getCurrentSvgElement() {
        return mSvgElement;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void drawSelectedSvgElement(SvgElement svgElement) {
        mSvgElement = (T) svgElement;
    }

    @Override
    public void clear() {
        mSvgElement = null;
    }

    @Override
    public void reset() {
        mSvgElement = null;
    }

    @Override
    public void setDrawCallback(DrawCallback drawCallback) {
        mDrawCallback = drawCallback;
    }

    @Override
    public void setSelectCallback(SelectCallback selectCallback) {
        mSelectCallback = selectCallback;
    }

    @Override
    public void setMovableCallback(MovableCallback movableCallback) {
        mMovableCallback = movableCallback;
    }

    @Override
    public void setPageControl(IPageControl pageControl) {
        mPageControl = pageControl;
    }

    @Override
    public void setUndoable(Undoable undoable) {
        mUndoable = undoable;
    }

    @Override
    public void setStrokeColor(Integer strokeColor) {
        mStrokeColor = strokeColor;
    }

    @Override
    public void setStrokeWidth(float strokeWidth) {
        mStrokeWidth = strokeWidth;
    }

    @Override
    public void setFillColor(Integer fillColor) {
        mFillColor = fillColor;
    }

    @Override
    public void setFontSize(float fontSize) {
        mFontSize = fontSize;
    }

    @Override
    public void setTextTagData(TextTagData textTagData) {
        mTextTagData = textTagData;
    }

    @Override
    public void setDrawableRectF(RectF drawableRectF) {
        mDrawableRectF = drawableRectF;
    }
}
