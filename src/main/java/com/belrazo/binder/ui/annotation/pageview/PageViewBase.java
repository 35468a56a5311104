package com.belrazo.binder.ui.annotation.pageview;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;

import com.belrazo.binder.ui.annotation.pageview.common.RotationGestureDetector;
import com.belrazo.binder.ui.annotation.pageview.layer.BackgroundLayer;
import com.belrazo.binder.ui.annotation.pageview.layer.ILayer;

import java.util.ArrayList;
import java.util.List;

/**
 * A page made of stacked layers. Pinch, rotation, scroll, double tap and single tap are detected
 * here and handed to the layers in list order until one of them takes the gesture; the start and
 * end of a pinch go to every layer.
 */
public class PageViewBase extends FrameLayout {

    /** Highest total zoom; the background layer's own limit. */
    private static final float MAX_SCALE = 8.0f;

    protected List<ILayer> mLayers = new ArrayList<>();
    protected boolean mEditMode = false;

    private ScaleGestureDetector mScaleDetector;
    private RotationGestureDetector mRotationDetector;
    private GestureDetector mGestureDetector;
    private float mTotalScale = 1.0f;
    /** Rotation not yet handed on, since layers rotate by whole degrees. */
    private float mPendingRotation = 0;

    public PageViewBase(Context context) {
        super(context);
        initGestures();
    }

    public PageViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        initGestures();
    }

    public PageViewBase(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initGestures();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PageViewBase(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initGestures();
    }

    private void initGestures() {
        mScaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
        mRotationDetector = new RotationGestureDetector(new RotationGestureDetector.OnRotationGestureListener() {
            @Override
            public void OnRotation(RotationGestureDetector rotationDetector) {
                mPendingRotation += rotationDetector.getAngle();
                int degrees = (int) mPendingRotation;
                if (degrees != 0) {
                    mPendingRotation -= degrees;
                    for (ILayer layer : mLayers) {
                        if (layer.rotate(degrees)) {
                            break;
                        }
                    }
                }
            }
        });
        mGestureDetector = new GestureDetector(getContext(), new GestureListener());
    }

    /**
     * Feeds the pinch and rotation detectors.
     */
    public boolean handleTouchEvent(MotionEvent ev) {
        mScaleDetector.onTouchEvent(ev);
        mRotationDetector.onTouchEvent(ev);
        return true;
    }

    /**
     * Feeds the scroll and tap detector, except while a pinch is in progress.
     */
    protected void detectGeneralGesture(MotionEvent ev) {
        if (!mScaleDetector.isInProgress()) {
            mGestureDetector.onTouchEvent(ev);
        }
    }

    public boolean isEditMode() {
        return mEditMode;
    }

    private class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // The background may have zoomed by itself (double tap), so the total starts from it.
            for (ILayer layer : mLayers) {
                if (layer instanceof BackgroundLayer) {
                    mTotalScale = Math.max(1.0f, ((BackgroundLayer) layer).mScale);
                }
                layer.onScaleBegin();
            }
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float factor = detector.getScaleFactor();
            mTotalScale = Math.min(MAX_SCALE, Math.max(1.0f, mTotalScale * factor));
            for (ILayer layer : mLayers) {
                if (layer.scaleTo(mTotalScale, detector.getFocusX(), detector.getFocusY(), factor)) {
                    break;
                }
            }
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            for (ILayer layer : mLayers) {
                layer.onScaleEnd();
            }
        }
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            for (ILayer layer : mLayers) {
                if (layer.scrollBy(-distanceX, -distanceY)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            for (ILayer layer : mLayers) {
                if (layer.doubleTap(e.getX(), e.getY())) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            for (ILayer layer : mLayers) {
                if (layer.onSingleTapConfirmed(e.getX(), e.getY())) {
                    return true;
                }
            }
            return false;
        }
    }
}
