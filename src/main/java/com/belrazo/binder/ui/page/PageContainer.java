/*
 * Base FrameLayout for page views that turns touches into page actions. In laser-pointer mode a
 * touch moves an on-screen dot and reports its position through IPageControl; otherwise it goes to
 * the scale, rotation and general gesture detectors set up in initGestures. Single taps and long
 * presses are posted to the core event bus, and most editing calls are empty hooks for subclasses.
 * Points pass through mapPoint, which subclasses use to convert between local and server
 * coordinates.
 */
package com.belrazo.binder.ui.page;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.binder.ui.annotation.model.TextTagData;
import com.belrazo.binder.ui.annotation.pageview.common.RotationGestureDetector;
import com.belrazo.binder.ui.annotation.pageview.control.IPageControl;
import com.belrazo.binder.ui.eventbus.CoreBusProvider;
import com.belrazo.binder.ui.eventbus.CoreEvent;

/**
 * All the content panes should implement from this class.
 */
public abstract class PageContainer extends FrameLayout implements ScaleGestureDetector.OnScaleGestureListener,
        RotationGestureDetector.OnRotationGestureListener {
    protected boolean mScaleGestureEnabled = true;
    protected boolean mRotateGestureEnabled = true;
    /**
     * Running zoom factor, multiplied by each scale step and not clamped.
     */
    protected float mScale = 1.0f;

    private ScaleGestureDetector scaleDetector;
    private RotationGestureDetector rotationDetector;
    protected GestureDetector mGestureDetector;

    protected IPageControl mPageControl;
    protected ShapeDrawStyle mShapeDrawStyle;

    private ImageView laserPointerView;
    /**
     * Half the dot size, so the dot's center rather than its corner sits on the touched point.
     */
    private float offsetX;
    private float offsetY;
    private LayoutParams laserPointerParams;

    protected BinderPage mPage;

    public PageContainer(Context context) {
        super(context);
        initGestures();
    }

    public PageContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initGestures();
    }

    public PageContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initGestures();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // In laser-pointer mode every touch is consumed here and no detector sees it; down and
        // move place and report the dot, while up and cancel leave it where it is.
        if (mShapeDrawStyle == ShapeDrawStyle.LaserPointer) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE: {
                    showLaserPoint(event.getX(), event.getY());
                    if (mPage != null) {
                        sendLaserPointerMoved(mPage.getId(), event.getX(), event.getY());
                    }
                }
                break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    break;
                default:
                    break;
            }

            return true;
        }

        // Each detector gets the event only while its gesture is enabled; true is returned in
        // every case so the view keeps getting the rest of the gesture.
        if (mScaleGestureEnabled) {
            this.scaleDetector.onTouchEvent(event);
        }

        if (mRotateGestureEnabled) {
            this.rotationDetector.onTouchEvent(event);
        }

        detectGeneralGesture(event);
        return true;
    }

    protected void detectGeneralGesture(MotionEvent event) {
        // Taps, scrolls and long presses are ignored while a pinch is in progress.
        if (!scaleDetector.isInProgress()) {
            mGestureDetector.onTouchEvent(event);
        }
    }

    @Override
    public boolean onScale(final ScaleGestureDetector scaleGestureDetector) {
        // Scale steps multiply, e.g. factors 1.2 then 1.1 from 1.0 give 1.32.
        mScale *= scaleGestureDetector.getScaleFactor();
        return true;
    }

    @Override
    public boolean onScaleBegin(final ScaleGestureDetector scaleGestureDetector) {
        return true;
    }

    @Override
    public void onScaleEnd(final ScaleGestureDetector scaleGestureDetector) {
    }

    /**
     * Called from the constructor through initGestures, before subclass fields are set; returning
     * 0 inflates nothing.
     */
    protected abstract int getLayoutRes();

    @Override
    public void OnRotation(RotationGestureDetector rotationDetector) {
    }

    /**
     * Routes GestureDetector callbacks to the container's hooks; returning true from onScroll
     * marks scrolls as handled.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                float distanceY) {
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // initGestures makes the view long-clickable, so this passes unless a caller turns
            // that off.
            if (PageContainer.this.isLongClickable()) {
                onLongPressed(e);
            }
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            onDoubleTapped();
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            postSingleTap(e);
            return true;
        }

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The relayout is posted rather than requested here, so it runs after the current size
        // change has been handled.
        post(new Runnable() {
            @Override
            public void run() {
                requestLayout();
            }
        });
    }

    /**
     * The MotionEvent travels in the event's obj field.
     */
    private void postSingleTap(MotionEvent e) {
        CoreEvent evt = CoreEvent.obtain(this, CoreEvent.EVENT_SINGLE_TAP_CONFIRMED, e);
        CoreBusProvider.getInstance().post(evt);
    }

    protected void onLongPressed(MotionEvent e) {
        // Posts with the single-tap id as well, with the MotionEvent as obj.
        CoreEvent evt = CoreEvent.obtain(this, CoreEvent.EVENT_SINGLE_TAP_CONFIRMED, e);
        CoreBusProvider.getInstance().post(evt);
    }

    protected void onDoubleTapped() {
    }

    /**
     * @return true if allow edit
     */
    public boolean isEditing() {
        return false;
    }

    public boolean isScaled() {
        return false;
    }

    public void startEdit() {
    }

    public void doneEdit() {
        // Leaving edit mode also reports the pointer as cleared through the page control before
        // hiding the dot.
        mShapeDrawStyle = ShapeDrawStyle.None;
        if (mPage != null) {
            sendLaserPointerCleared(mPage.getId());
        }
        hideLaserPoint();
    }

    public ShapeDrawStyle getAnnotationTool() {
        return mShapeDrawStyle;
    }

    public void setAnnotationTool(ShapeDrawStyle shapeDrawStyle) {
        mShapeDrawStyle = shapeDrawStyle;
        // Choosing the laser pointer shows the dot at once; any other tool hides it and keeps the
        // view attached for later use.
        if (shapeDrawStyle != ShapeDrawStyle.LaserPointer) {
            hideLaserPoint();
        } else {
            showLaserPoint(getX() + getWidth() / 2, getY() + getHeight() / 2);
        }
    }

    private void showLaserPoint(float x, float y) {
        // 15 dp in pixels, e.g. 30 px at density 2, which gives an offset of 15 on each axis.
        int defaultLaserPointerSize = (int) (15 * getResources().getDisplayMetrics().density);
        // The ImageView is created and added only once; later calls only move and show it.
        if (laserPointerView == null) {
            laserPointerView = new ImageView(getContext());
            laserPointerView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            laserPointerView.setImageResource(R.drawable.annotation_laserpointer);
            laserPointerParams = new FrameLayout.LayoutParams(defaultLaserPointerSize,
                    defaultLaserPointerSize);
            offsetX = defaultLaserPointerSize / 2;
            offsetY = defaultLaserPointerSize / 2;
            laserPointerParams.leftMargin = (int) (x - offsetX);
            laserPointerParams.topMargin = (int) (y - offsetY);
            this.addView(laserPointerView, laserPointerParams);
        }

        laserPointerView.setVisibility(VISIBLE);
        ((LayoutParams) laserPointerView.getLayoutParams()).leftMargin = (int) (x - offsetX);
        ((LayoutParams) laserPointerView.getLayoutParams()).topMargin = (int) (y - offsetY);
        // Setting the changed params again makes the new margins take effect.
        laserPointerView.setLayoutParams(laserPointerView.getLayoutParams());

        // Keeps the dot above the page content added to this layout.
        laserPointerView.bringToFront();
        laserPointerView.invalidate();
    }

    public void showLaserPointFromServer(float x, float y) {
        float[] p = new float[]{x, y};
        // isForDisplay true maps a server point to local coordinates; false maps the other way.
        mapPoint(p, true); // map x, y from server to local touched point.
        showLaserPoint(p[0], p[1]);
    }

    public void clearLaserPointFromServer() {
        hideLaserPoint();
    }

    /**
     * Hook that rewrites the point in place; by default the coordinates stay as they are.
     */
    protected void mapPoint(float[] point, boolean isForDisplay) {
    }

    private void sendLaserPointerMoved(String pageId, float x, float y) {
        float[] p = new float[]{x, y};
        mapPoint(p, false); // map x, y to signal point to send to server.
        if (mPageControl != null) {
            // Coordinates are truncated to whole numbers before sending; without a page control
            // nothing is sent.
            mPageControl.onLaserPointerMoved(pageId, (int) p[0], (int) p[1]);
        }
    }

    private void sendLaserPointerCleared(String pageId) {
        if (mPageControl != null) {
            mPageControl.onLaserPointerCleared(pageId);
        }
    }

    public void hideLaserPoint() {
        if (laserPointerView != null) {
            // Hidden with GONE rather than removed, so showLaserPoint can reuse it.
            laserPointerView.setVisibility(GONE);
            laserPointerView.invalidate();
        }
    }

    /**
     * This and the following empty methods are hooks for subclasses and do nothing here.
     */
    public void undo() {
    }

    public void redo() {
    }

    public void setStrokeWidth(float strokeWidth) {
    }

    public void setColor(int selectedColor) {
    }

    public void setPageControl(IPageControl pageControl) {
        mPageControl = pageControl;
    }

    public void setTextTagData(TextTagData textTagData) {
    }

    public void doneEditText() {
    }


    public void addImage(String realPath) {
    }

    public void onSignatureSaved() {
    }

    public void onAudioBubbleSaved(BubbleTagData bubbleTagData) {
    }

    public void bringSelectedElementToFront() {
    }

    public void editSelectedElement() {
    }

    public void deleteSelectedElement() {
    }

    public void doneSelectedElement() {
    }

    public void showOriginalImage() {
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void setPrimary(boolean b) {
    }

    private void initGestures() {
        // Long-clickable is needed for GestureListener to forward long presses.
        super.setLongClickable(true);
        if (getLayoutRes() != 0) {
            LayoutInflater.from(getContext()).inflate(getLayoutRes(), this, true);
        }

        // The detectors are created after inflation and report back to this container.
        this.scaleDetector = new ScaleGestureDetector(getContext(), this);
        this.rotationDetector = new RotationGestureDetector(this);
        this.mGestureDetector = new GestureDetector(getContext(), new GestureListener());
    }
}
