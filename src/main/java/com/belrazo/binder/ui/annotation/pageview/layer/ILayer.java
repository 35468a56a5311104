package com.belrazo.binder.ui.annotation.pageview.layer;

import android.graphics.Matrix;

/**
 * One layer of a page view. The view hands each gesture to its layers in order until one
 * returns true.
 */
public interface ILayer {

    /**
     * @param totalScale  the zoom of the whole gesture history, at least 1
     * @param focusX      gesture focus x
     * @param focusY      gesture focus y
     * @param deltaFactor the scale change of this event alone
     */
    boolean scaleTo(float totalScale, float focusX, float focusY, float deltaFactor);

    boolean scrollBy(float dx, float dy);

    boolean doubleTap(float x, float y);

    boolean rotate(int degrees);

    boolean onSingleTapConfirmed(float x, float y);

    void onScaleBegin();

    void onScaleEnd();

    void setPageSize(float width, float height);

    /**
     * Told when the page-to-view matrix changes.
     */
    interface MatrixListener {
        void onDisplayMatrixChanged(Matrix displayMatrix);
    }
}
