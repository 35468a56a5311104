/*
 * Displays an image or whiteboard page with an annotation layer and a progress layer. The
 * constructors find both views, create an ImagePagePresenterImpl and register it as the annotation
 * view's model callback. On attach, the container takes the page from its tag, initializes the
 * presenter, sets the annotation view to the page size and registers itself as the presenter's
 * view; on detach it unregisters. The presenter then drives it through ImagePageView methods:
 * progress calls go to the action layer, while backgrounds, elements and id mapping go to the
 * annotation view. Editing commands arriving from the fragment are forwarded straight to the
 * annotation view.
 */
package com.belrazo.binder.ui.page.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderPageElement;
import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.binder.ui.annotation.model.TextTagData;
import com.belrazo.binder.ui.annotation.pageview.AnnotationView;
import com.belrazo.binder.ui.annotation.pageview.control.IPageControl;
import com.belrazo.binder.ui.page.PageContainer;
import com.belrazo.binder.ui.page.layer.ActionLayer;
import com.belrazo.log.Logger;
import com.belrazo.log.LoggerFactory;

import java.util.List;

public class ImagePageContainer extends PageContainer implements ImagePageView {
    private static final Logger logger = LoggerFactory.getLogger(ImagePageContainer.class);
    /**
     * Created in initGestures by every constructor, so it is never null after construction.
     */
    private ImagePagePresenter presenter;
    /* for draw annotation */
    protected AnnotationView mAnnotationView;
    private ActionLayer actionLayer;

    public ImagePageContainer(Context context) {
        super(context);
        initGestures();
    }

    public ImagePageContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initGestures();
    }

    public ImagePageContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initGestures();
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.layout_image_page;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The tag must be a BinderPage or null, and any other type throws a ClassCastException.
        // For a file, the fragment sets its first page as the tag.
        this.mPage = (BinderPage) super.getTag();
        if (this.mPage != null) {
            // The presenter is initialized only when there is a page, but the view below is
            // registered either way.
            this.presenter.initialize(this.mPage);
        }

        if (mAnnotationView != null && mPage != null) {
            mAnnotationView.setPageSize(mPage.getWidth(), mPage.getHeight());
        }

        this.presenter.onViewCreate(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        this.presenter.onViewDestroy();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With the laser pointer active, touches skip the annotation view and get only default
        // handling.
        if (mShapeDrawStyle == ShapeDrawStyle.LaserPointer) {
            return super.onTouchEvent(event);
        }

        if (mAnnotationView != null) {
            mAnnotationView.handleTouchEvent(event);
        }

        // In edit mode, every event is consumed after the annotation view sees it. Outside edit
        // mode, default handling still runs.
        if (isEditing()) {
            return true;
        }

        return super.onTouchEvent(event);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        int boxWidth = r - l;
        int boxHeight = b - t;

        long rotate = 0;
        if (mPage != null)
            rotate = (mPage.getRotation() % 360);

        int left;
        int top;
        if (rotate == 0 || rotate % 180 == 0) {
            left = 0;
            top = 0;
        } else {
            // swap dimensions if rotated 90 or 270
            left = (boxWidth - boxHeight) / 2;
            top = (boxHeight - boxWidth) / 2;
        }

        // The action layer always covers the container's full box, whatever the page rotation.
        actionLayer.layout(0, 0, boxWidth, boxHeight);
    }

    @Override
    public void showProgress() {
        if (actionLayer != null) {
            actionLayer.showProgress();
        }
    }

    @Override
    public void hideProgress() {
        if (actionLayer != null) {
            actionLayer.hideProgress();
        }
    }

    @Override
    public void setProgress(int progress, int total) {
        if (actionLayer != null) {
            actionLayer.setProgress(progress, total);
        }
    }

    @Override
    public void showBackground(String imgUrl) {
        this.mAnnotationView.showBackground(imgUrl);
    }

    @Override
    public void showWhiteBoardBackground() {
        // Requires an attached page. Width and height are truncated to int, and a size of zero
        // makes createBitmap throw. At 4 bytes per pixel, a 1000 x 1000 page takes about 4 MB.
        Bitmap bitmap = Bitmap.createBitmap((int) mPage.getWidth(), (int) mPage.getHeight(), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFFFFFFFF);
        mAnnotationView.showBackground(bitmap);
    }

    @Override
    public void showElements(List<BinderPageElement> elements) {
        for (BinderPageElement element : elements) {
            mAnnotationView.addSvg(element.getId(), element.getType(), element.getSvgTag());
        }
    }

    @Override
    public void addElements(List<BinderPageElement> elements) {
        for (BinderPageElement element : elements) {
            mAnnotationView.addSvg(element.getId(), element.getType(), element.getSvgTag());
        }
    }

    @Override
    public void updateElements(List<BinderPageElement> elements) {
        for (BinderPageElement element : elements) {
            // An update is a delete followed by an add under the same id, which replaces the
            // element's drawing.
            mAnnotationView.deleteSvg(element.getId());
            mAnnotationView.addSvg(element.getId(), element.getType(), element.getSvgTag());
        }
    }

    @Override
    public void deleteElements(List<BinderPageElement> elements) {
        for (BinderPageElement element : elements) {
            mAnnotationView.deleteSvg(element.getId());
        }
    }

    @Override
    public void idMap(String oldId, String newId) {
        logger.info("idMap called with: oldId = {}, newId = {}", oldId, newId);
        // Lets the annotation view re-key an element from oldId to newId.
        mAnnotationView.idMap(oldId, newId);
    }

    @Override
    public void showBackground(String imgUrl, int angle) {
        this.mAnnotationView.showBackground(imgUrl, angle);
    }

    @Override
    public boolean isEditing() {
        return mAnnotationView.isEditMode();
    }

    @Override
    public boolean isScaled() {
        return mAnnotationView.isScaled();
    }

    @Override
    public void startEdit() {
        mAnnotationView.startAnnotationWithShapeDrawTool(ShapeDrawStyle.None);
    }

    @Override
    public void doneEdit() {
        // Annotation stops before the base class finishes the edit.
        mAnnotationView.stopAnnotation();
        super.doneEdit();
    }

    @Override
    public void setAnnotationTool(ShapeDrawStyle shapeDrawStyle) {
        // The base class is told of every tool, which sets the mShapeDrawStyle checked in
        // onTouchEvent. The laser pointer is never passed to the annotation view, so that view
        // keeps its previous tool.
        super.setAnnotationTool(shapeDrawStyle);
        if (shapeDrawStyle != ShapeDrawStyle.LaserPointer) {
            mAnnotationView.setShapeDrawTool(shapeDrawStyle);
        }
    }

    @Override
    public void undo() {
        mAnnotationView.undo();
    }

    @Override
    public void redo() {
        mAnnotationView.redo();
    }

    @Override
    public void setStrokeWidth(float strokeWidth) {
        mAnnotationView.setStrokeWidth(strokeWidth);
    }

    @Override
    public void setColor(int selectedColor) {
        mAnnotationView.setColor(selectedColor);
    }

    @Override
    public void setPageControl(IPageControl pageControl) {
        Log.w("ImagePageContainer", "setPageControl pageControl=" + pageControl);
        super.setPageControl(pageControl);
        mAnnotationView.setPageControl(pageControl);
    }

    @Override
    public void setTextTagData(TextTagData textTagData) {
        mAnnotationView.setTextTagData(textTagData);
    }

    @Override
    public void doneEditText() {
        mAnnotationView.doneEditText();
    }

    @Override
    public void addImage(String realPath) {
        mAnnotationView.addImage(realPath);
    }

    @Override
    public void onSignatureSaved() {
        mAnnotationView.onSignatureSaved();
    }

    @Override
    public void onAudioBubbleSaved(BubbleTagData bubbleTagData) {
        mAnnotationView.onAudioBubbleSaved(bubbleTagData);
    }

    @Override
    public void bringSelectedElementToFront() {
        mAnnotationView.bringSelectedElementToFront();
    }

    @Override
    public void editSelectedElement() {
        mAnnotationView.editSelectedElement();
    }

    @Override
    public void deleteSelectedElement() {
        mAnnotationView.deleteSelectedElement();
    }

    @Override
    public void doneSelectedElement() {
        mAnnotationView.doneSelectedElement();
    }

    @Override
    public void showOriginalImage() {
        if (presenter != null) {
            // The presenter fetches the original image. There is nothing to do if it is missing.
            presenter.downloadOriginalPath();
        }
    }

    @Override
    protected void mapPoint(float[] point, boolean forDisplay) {
        mAnnotationView.mapPoint(point, forDisplay);
    }

    @Override
    public void setPrimary(boolean b) {
        this.mAnnotationView.setPrimary(b);
    }


    private void initGestures() {
        // The action layer (R.id.top) carries the progress display and is laid out over the whole
        // box in onLayout.
        this.actionLayer = (ActionLayer) super.findViewById(R.id.top);
        mAnnotationView = (AnnotationView) findViewById(R.id.annotation_view);
        this.presenter = new ImagePagePresenterImpl();
        // The presenter receives the annotation view's model callbacks, which completes the loop
        // between the view and its presenter.
        this.mAnnotationView.setModelCallback(presenter);
    }
}
