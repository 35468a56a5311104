package com.belrazo.binder.ui.annotation.pageview.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image view that shows a bitmap through two matrices: a base matrix fitting the (possibly
 * rotated) bitmap into the view, and a supplementary matrix holding the user's zoom and pan.
 * Every change of either goes through {@link #getImageViewMatrix()}.
 */
public abstract class ImageViewTouchBase extends ImageView {

    /** The bitmap shown and its rotation. */
    protected final RotateBitmap mBitmapDisplayed = new RotateBitmap(null, 0);

    /** Fits the bitmap into the view. */
    protected Matrix mBaseMatrix = new Matrix();

    /** The user's zoom and pan on top of the base matrix. */
    protected Matrix mSuppMatrix = new Matrix();

    /** Base times supplementary matrix, as last computed by getImageViewMatrix. */
    protected final Matrix mDisplayMatrix = new Matrix();

    protected int mThisWidth = -1;
    protected int mThisHeight = -1;
    protected float mMaxScale;

    private final float[] mMatrixValues = new float[9];

    /** A bitmap set before the first layout, shown once the view has a size. */
    private Runnable mOnLayoutRunnable;

    public ImageViewTouchBase(Context context) {
        super(context);
        init();
    }

    public ImageViewTouchBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setScaleType(ImageView.ScaleType.MATRIX);
        mMaxScale = maxZoom();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        mThisWidth = right - left;
        mThisHeight = bottom - top;
        Runnable r = mOnLayoutRunnable;
        if (r != null) {
            mOnLayoutRunnable = null;
            r.run();
        }
        if (mBitmapDisplayed.getBitmap() != null) {
            getProperBaseMatrix(mBitmapDisplayed, mBaseMatrix);
        }
        setImageMatrix(getImageViewMatrix());
    }

    public void setImageBitmapResetBase(Bitmap bitmap, boolean resetSupp) {
        setImageBitmapResetBase(bitmap, resetSupp, 0);
    }

    /**
     * Shows the bitmap turned by the rotation (a multiple of 90 degrees) and fitted to the view;
     * resetSupp also drops the user's zoom and pan.
     */
    public void setImageBitmapResetBase(final Bitmap bitmap, final boolean resetSupp, final int rotation) {
        if (getWidth() <= 0) {
            mOnLayoutRunnable = new Runnable() {
                @Override
                public void run() {
                    setImageBitmapResetBase(bitmap, resetSupp, rotation);
                }
            };
            return;
        }
        mBitmapDisplayed.setBitmap(bitmap);
        mBitmapDisplayed.setRotation(rotation);
        if (bitmap != null) {
            getProperBaseMatrix(mBitmapDisplayed, mBaseMatrix);
        } else {
            mBaseMatrix.reset();
        }
        setImageBitmap(bitmap);
        if (resetSupp) {
            mSuppMatrix.reset();
        }
        setImageMatrix(getImageViewMatrix());
        mMaxScale = maxZoom();
    }

    /**
     * Fits the rotated bitmap into the view, centred, enlarging it at most 3 times.
     */
    private void getProperBaseMatrix(RotateBitmap bitmap, Matrix matrix) {
        float viewWidth = getWidth();
        float viewHeight = getHeight();
        float w = bitmap.getWidth();
        float h = bitmap.getHeight();
        matrix.reset();
        float scale = Math.min(Math.min(viewWidth / w, 3.0f), Math.min(viewHeight / h, 3.0f));
        matrix.postConcat(bitmap.getRotateMatrix());
        matrix.postScale(scale, scale);
        matrix.postTranslate((viewWidth - w * scale) / 2F, (viewHeight - h * scale) / 2F);
    }

    /**
     * Computes base times supplementary matrix into mDisplayMatrix and returns it.
     */
    protected Matrix getImageViewMatrix() {
        mDisplayMatrix.set(mBaseMatrix);
        mDisplayMatrix.postConcat(mSuppMatrix);
        return mDisplayMatrix;
    }

    protected float getValue(Matrix matrix, int whichValue) {
        matrix.getValues(mMatrixValues);
        return mMatrixValues[whichValue];
    }

    protected float getScale(Matrix matrix) {
        return getValue(matrix, Matrix.MSCALE_X);
    }

    protected float getScale() {
        return getScale(mSuppMatrix);
    }

    /**
     * The largest zoom the user may reach.
     */
    protected float maxZoom() {
        return 4.0f;
    }

    /**
     * Zooms to the absolute scale (capped at mMaxScale) about the point, then re-centres.
     */
    protected void zoomTo(float scale, float centerX, float centerY) {
        if (scale > mMaxScale) {
            scale = mMaxScale;
        }
        float deltaScale = scale / getScale();
        mSuppMatrix.postScale(deltaScale, deltaScale, centerX, centerY);
        setImageMatrix(getImageViewMatrix());
        center();
    }

    protected void panBy(float dx, float dy) {
        mSuppMatrix.postTranslate(dx, dy);
        setImageMatrix(getImageViewMatrix());
    }

    /**
     * Keeps the image centred on an axis where it is smaller than the view, and its edges at the
     * view's edges where it is larger.
     */
    protected void center() {
        Bitmap bitmap = mBitmapDisplayed.getBitmap();
        if (bitmap == null) {
            return;
        }
        RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        getImageViewMatrix().mapRect(rect);
        float deltaX = 0;
        float deltaY = 0;
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        if (rect.height() < viewHeight) {
            deltaY = (viewHeight - rect.height()) / 2 - rect.top;
        } else if (rect.top > 0) {
            deltaY = -rect.top;
        } else if (rect.bottom < viewHeight) {
            deltaY = viewHeight - rect.bottom;
        }
        if (rect.width() < viewWidth) {
            deltaX = (viewWidth - rect.width()) / 2 - rect.left;
        } else if (rect.left > 0) {
            deltaX = -rect.left;
        } else if (rect.right < viewWidth) {
            deltaX = viewWidth - rect.right;
        }
        if (deltaX != 0 || deltaY != 0) {
            // Not through panBy, which subclasses may clamp.
            mSuppMatrix.postTranslate(deltaX, deltaY);
            setImageMatrix(getImageViewMatrix());
        }
    }

    /**
     * A bitmap with a rotation of a multiple of 90 degrees; width and height are those of the
     * rotated picture.
     */
    public static class RotateBitmap {
        private Bitmap mBitmap;
        private int mRotation;

        public RotateBitmap(Bitmap bitmap, int rotation) {
            mBitmap = bitmap;
            mRotation = rotation % 360;
        }

        public Bitmap getBitmap() {
            return mBitmap;
        }

        public void setBitmap(Bitmap bitmap) {
            mBitmap = bitmap;
        }

        public int getRotation() {
            return mRotation;
        }

        public void setRotation(int rotation) {
            mRotation = rotation % 360;
        }

        public boolean isOrientationChanged() {
            return (mRotation / 90) % 2 != 0;
        }

        /**
         * Rotates the bitmap about its centre and moves it back to the origin.
         */
        public Matrix getRotateMatrix() {
            Matrix matrix = new Matrix();
            if (mBitmap != null && mRotation != 0) {
                matrix.preTranslate(-mBitmap.getWidth() / 2f, -mBitmap.getHeight() / 2f);
                matrix.postRotate(mRotation);
                matrix.postTranslate(getWidth() / 2f, getHeight() / 2f);
            }
            return matrix;
        }

        public int getWidth() {
            if (mBitmap == null) {
                return 0;
            }
            return isOrientationChanged() ? mBitmap.getHeight() : mBitmap.getWidth();
        }

        public int getHeight() {
            if (mBitmap == null) {
                return 0;
            }
            return isOrientationChanged() ? mBitmap.getWidth() : mBitmap.getHeight();
        }
    }
}
