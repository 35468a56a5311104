/*
 * Shows the page bitmap as a zoomable, pannable image and passes its transform to other layers.
 * The base matrix fits the page size into the view and centres it, and it is rebuilt when the page
 * size, the layout or the bitmap changes. Each time the display matrix is requested, the base and
 * supplementary matrices are combined and sent to every registered MatrixListener, which lets
 * drawing layers follow the background. Zoom and pan arrive through scaleTo, scrollBy and
 * doubleTap; taps, rotation and the start and end of a scale are declined or ignored.
 */
package com.belrazo.binder.ui.annotation.pageview.layer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.util.Log;

import com.belrazo.binder.ui.annotation.pageview.common.ImageViewTouchBase;

import java.util.ArrayList;
import java.util.List;

public class BackgroundLayer extends ImageViewTouchBase implements IBackgroundLayer {
    private List<ILayer.MatrixListener> matrixListeners = new ArrayList<>();
    /**
     * Zoom level last set by scaleTo or doubleTap; scaleTo never stores a value below 1.
     */
    public float mScale;
    private float pageWidth;
    private float pageHeight;
    private Matrix baseMatrix = new Matrix();
    private Matrix listenerMatrix = new Matrix();

    public BackgroundLayer(Context context) {
        super(context);
    }

    public BackgroundLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean scaleTo(float scaleFactor, float focusX, float focusY, float deltaFactor) {
        // Gestures are refused, returning false, until a bitmap is displayed.
        if (mBitmapDisplayed == null || mBitmapDisplayed.getBitmap() == null) {
            return false;
        }

        Log.d("BackgroundILayer", "scaleTo() called with: scaleFactor = [" + scaleFactor + "], focusX = [" + focusX
                + "], focusY = [" + focusY + "], deltaFactor = [" + deltaFactor + "]");
        // Zooming out below the fitted size is clamped to 1; deltaFactor is not used.
        mScale = scaleFactor >= 1.0 ? scaleFactor : 1.0f;
        zoomTo(mScale, focusX, focusY);
        return true;
    }

    @Override
    public boolean scrollBy(float dx, float dy) {
        if (mBitmapDisplayed == null || mBitmapDisplayed.getBitmap() == null) {
            return false;
        }
        Log.d("BackgroundILayer", "scrollBy() called with: dx = [" + dx + "], dy = [" + dy + "]");
        panBy(dx, dy);
        return true;
    }

    @Override
    public boolean doubleTap(float x, float y) {
        if (mBitmapDisplayed == null || mBitmapDisplayed.getBitmap() == null) {
            return false;
        }

        // Cycles the zoom 1 → 2 → 4 → 1, and a value in between jumps to the next step, e.g. 3
        // becomes 4 and 5 becomes 1.
        if (mScale < 2.0f) {
            mScale = 2.0f;
        } else if (mScale < 4.0f) {
            mScale = 4.0f;
        } else {
            mScale = 1.0f;
        }
        scaleTo(mScale, x, y, 0f);
        return true;
    }

    @Override
    public boolean rotate(int rotation) {
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(float x, float y) {
        return false;
    }

    @Override
    public void onScaleBegin() {
        return;
    }

    @Override
    public void onScaleEnd() {
        return;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        getProperBaseMatrix(pageWidth, pageHeight, baseMatrix); // Set the baseMatrix according to current ImageView bounds.
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    public void setPageSize(float width, float height) {
        this.pageWidth = width;
        this.pageHeight = height;
        getProperBaseMatrix(pageWidth, pageHeight, baseMatrix);
    }

    /**
     * Fills matrix with one scale that fits a w×h page in the view, capped at mMaxScale, then
     * centres it. Example: view 1080×1920 and page 600×800 give width scale 1.8 and height scale
     * 2.4, so scale 1.8 if the cap allows and offset (0, 240).
     */
    protected void getProperBaseMatrix(float w, float h, Matrix matrix) {

        float viewWidth = getWidth();
        float viewHeight = getHeight();

        matrix.reset();

        // fit to view
        float widthScale = Math.min(viewWidth / w, mMaxScale);
        float heightScale = Math.min(viewHeight / h, mMaxScale);
        float scale = Math.min(widthScale, heightScale);
        matrix.postScale(scale, scale);

        // center align
        matrix.postTranslate((viewWidth - w * scale) / 2F, (viewHeight - h * scale) / 2F);

    }

    // Clamps the pan so the image stays within the view bounds.
    @Override
    protected void panBy(float dx, float dy) {

        float displayTranslateX = getValue(mDisplayMatrix, Matrix.MTRANS_X);
        float displayTranslateY = getValue(mDisplayMatrix, Matrix.MTRANS_Y);

        float displayScale = getValue(mDisplayMatrix, Matrix.MSCALE_X);
        float currentImageWidth = mBitmapDisplayed.getWidth() * displayScale;
        float currentImageHeight = mBitmapDisplayed.getHeight() * displayScale;

        // The translation is kept between view size minus image size and 0, so no gap opens at an
        // edge; e.g. view 1000, image 1500 and translateX -400 clamp dx to -100…400. An image no
        // larger than the view does not pan on that axis.
        if (mThisWidth >= currentImageWidth) {
            dx = 0;
        } else {
            float min = mThisWidth - currentImageWidth - displayTranslateX;
            float max = -displayTranslateX;
            if (dx < min) {
                dx = min;
            }
            if (dx > max) {
                dx = max;
            }
        }

        if (mThisHeight >= currentImageHeight) {
            dy = 0;
        } else {
            float min = mThisHeight - currentImageHeight - displayTranslateY;
            float max = -displayTranslateY;
            if (dy < min) {
                dy = min;
            }
            if (dy > max) {
                dy = max;
            }
        }

        super.panBy(dx, dy);

    }

    @Override
    protected Matrix getImageViewMatrix() {

        super.getImageViewMatrix();

        // The same listenerMatrix object is reused on every call, so a listener that keeps it must
        // copy it.
        listenerMatrix.set(baseMatrix);
        listenerMatrix.postConcat(mSuppMatrix); // add to baseMatrix

        for (ILayer.MatrixListener listener : matrixListeners) {
            listener.onDisplayMatrixChanged(listenerMatrix);
        }

        return mDisplayMatrix; // no change

    }

    @Override
    public void addMatrixListener(ILayer.MatrixListener listener) {
        this.matrixListeners.add(listener);
    }

    @Override
    public boolean isScaled() {
        // The small margin keeps rounding just above 1 from counting as zoomed.
        return getScale(mSuppMatrix) > 1.01;
    }

    @Override
    protected float maxZoom() {
        return 8.0f;
    }

    @Override
    public void setImageBitmapResetBase(final Bitmap bitmap, final boolean resetSupp, int rotation) {
        getProperBaseMatrix(pageWidth, pageHeight, baseMatrix);  // Set baseMatrix before calling setImageBitmapResetBase()
        super.setImageBitmapResetBase(bitmap, resetSupp, rotation);
    }

}
