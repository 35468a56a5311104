/*
 * Displays the first page of a downloaded PDF as the background of a zoomable image page. The
 * presenter downloads the page's vector file and calls showBackground with its path. That opens
 * the file in a PdfReader and renders a bitmap sized to this view into the annotation view. When a
 * pinch or a double tap ends, the page is rendered again at the annotation view's current bitmap
 * size, capped at 4000 pixels a side, so zoomed content stays sharp. The reader and presenter are
 * released on detach and recreated on the next attach.
 */
package com.belrazo.binder.ui.page.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ScaleGestureDetector;

import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.ui.page.image.ImagePageContainer;
import com.belrazo.log.Logger;
import com.belrazo.log.LoggerFactory;

public class PdfPageContainer extends ImagePageContainer implements PdfPageView {

    private static final Logger logger = LoggerFactory.getLogger(PdfPageContainer.class);

    private PdfPagePresenter presenter;

    private PdfReader reader;

    /**
     * Last nonzero size of this view. No rendering happens while either value is zero.
     */
    private int viewWidth = 0;
    private int viewHeight = 0;

    /**
     * Size of the last render request, which renderAtScale checks against the 4000 cap.
     */
    private int renderWidth = 0;
    private int renderHeight = 0;

    public PdfPageContainer(Context context) {
        super(context);
        init();
    }

    public PdfPageContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PdfPageContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The first nonzero size triggers a render at view size, because a showBackground that
        // arrived before layout rendered nothing. Later size changes only record the new size and
        // do not render again.
        if ((viewWidth == 0) && (viewHeight == 0) && (w > 0 && h > 0)) {
            viewWidth = w;
            viewHeight = h;
            initGestures();
            return;
        }

        if (w > 0 && h > 0) {
            viewWidth = w;
            viewHeight = h;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        logger.debug("init()");

        if (reader == null) {
            reader = new PdfReader();
        }
        if (presenter == null) {
            presenter = new PdfPagePresenterImpl();
        }

        Object tag = super.getTag();
        if (tag instanceof BinderPage) {
            presenter.initialize((BinderPage) tag);
        }
        presenter.onViewCreate(this);

        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        logger.debug("onDetachedFromWindow()");
        // The presenter is detached and dropped, so the view receives no further download
        // callbacks; a later attach creates a new presenter and reader.
        if (presenter != null) {
            presenter.onViewDestroy();
            presenter = null;
        }

        // The annotation view drops its bitmap before reader.close recycles it, so it never holds
        // a recycled bitmap.
        if (mAnnotationView != null) {
            mAnnotationView.showBackground((Bitmap) null);
        }

        if (reader != null) {
            reader.close();
            reader = null;
        }

        super.onDetachedFromWindow();
    }

    @Override
    public void showBackground(String path) {
        // An empty path leaves any open document in place, but rendering still runs. If no
        // document is open, the reader returns null and the background is cleared.
        if (!TextUtils.isEmpty(path)) {
            if (reader != null) {
                reader.open(path);
            }
        }
        initGestures();
    }

    private void initGestures() {
        // Resetting the render size to the view size allows zoom renders again up to the cap after
        // a new document or the first layout.
        renderWidth = viewWidth;
        renderHeight = viewHeight;

        // reset is true only for this view-sized render, and zoom renders pass false.
        render2(viewWidth, viewHeight,true);
    }

    private void render2(int w, int h,boolean reset) {
        logger.debug("render()");
        if (mAnnotationView == null) {
            logger.warn("render(), <mAnnotationView> is null!");
            return;
        }

        // The check uses the view size rather than w and h, so zoom renders also wait for layout.
        if (viewWidth > 0 && viewHeight > 0) {
            Bitmap bmp = reader.getBitmap(0, w ,h);
            // getBitmap returns null when no document is open, and a recycled bitmap is also
            // refused here.
            if (bmp != null && !bmp.isRecycled()) {
                mAnnotationView.showBackground(bmp, reset);
            } else {
                logger.warn("render(), <bitmap> is null or recycled!");
                mAnnotationView.showBackground((Bitmap) null);
            }
        }
    }

    protected void init() {
        logger.debug("init()");
        reader = new PdfReader();
        presenter = new PdfPagePresenterImpl();
    }

    @Override
    protected void onDoubleTapped() {
        renderAtScale();
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        renderAtScale();
    }

    /**
     * Render at scale if user zoom is scaling.
     * To make background image clear
     **/
    private void renderAtScale() {
        // Once either side has reached the cap, further gestures render nothing new until
        // initGestures resets the size. For example, a bitmap size of 5000 by 3000 renders at 4000
        // by 3000, and the next gesture returns here.
        if (renderWidth == 4000 || renderHeight == 4000) {
            return;
        }

        final int[] size = mAnnotationView.getBitmapSizeForPDFRender();
        renderWidth = Math.min(4000, size[0]);
        renderHeight = Math.min(4000, size[1]);

        render2(renderWidth,renderHeight,false);
    }
}
