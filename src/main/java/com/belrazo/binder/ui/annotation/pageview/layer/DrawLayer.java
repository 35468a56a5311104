/*
 * A transparent view that draws annotations over the page by handing drawing, touch and gestures
 * to one current IDrawer chosen by the active tool. Settings such as callbacks, colors, stroke
 * width, font size, text tag data and the page rectangle are stored here, so each new drawer
 * starts with them, and each setter also forwards its value to the current drawer. The page
 * rectangle follows the background's zoom and pan through onDisplayMatrixChanged. Undo and redo of
 * type 2 reselect cloned elements, and the selection context menu is kept in step through
 * IPageControl.
 */
package com.belrazo.binder.ui.annotation.pageview.layer;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.am.svg.SVGTextareaElement;
import com.am.svg.SvgElement;
import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.binder.ui.annotation.model.TextTagData;
import com.belrazo.binder.ui.annotation.pageview.control.IPageControl;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.DrawCallback;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.MovableCallback;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.SelectCallback;
import com.belrazo.binder.ui.annotation.pageview.layer.drawer.AudioBubbleDrawer;
import com.belrazo.binder.ui.annotation.pageview.layer.drawer.DrawerFactory;
import com.belrazo.binder.ui.annotation.pageview.layer.drawer.IDrawer;
import com.belrazo.binder.ui.annotation.pageview.layer.drawer.ImageDrawerBase;
import com.belrazo.binder.ui.annotation.pageview.layer.drawer.SelectDrawer;
import com.belrazo.binder.ui.annotation.pageview.layer.drawer.TouchResult;
import com.belrazo.binder.ui.annotation.pageview.undo.Undoable;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DrawLayer extends View implements IDrawLayer, ILayer.MatrixListener, Undoable {

    private static final String TAG = "DrawLayer";

    /**
     * Null when no tool is active; every gesture method then returns false and onDraw draws
     * nothing.
     */
    private IDrawer drawer;

    private float pageWidth;
    private float pageHeight;
    private DrawCallback drawCallback;
    private SelectCallback selectCallback;
    private MovableCallback movableCallback;

    /**
     * These defaults and later setter values are copied into each drawer by createDrawer.
     */
    private Integer strokeColor = Color.BLUE;  // Use as default.
    private Integer fillColor;
    private float strokeWidth = 3f;
    private float fontSize;
    private ShapeDrawStyle shapeDrawTool;
    /**
     * Page bounds in view coordinates, recomputed on each display matrix change and given to every
     * drawer.
     */
    private RectF drawableRect = new RectF();
    private IPageControl pageControl;
    /**
     * Cleared together with the drawer in clear().
     */
    private StringBuilder textBuffer = new StringBuilder();
    private TextTagData textTagData;

    public DrawLayer(Context context) {
        super(context);
    }

    public DrawLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawLayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public DrawLayer(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean scaleTo(float scaleFactor, float focusX, float focusY, float deltaFactor) {
        // Gestures go to the drawer only if it supports them; on success just the current
        // element's redraw bounds are invalidated, not the whole view.
        if (drawer == null || !drawer.isSupportGestureDetect()) {
            return false;
        }

        boolean ret = drawer.scaleTo(scaleFactor, focusX, focusY, deltaFactor);
        if (ret && drawer.getCurrentSvgElement() != null) {
            invalidate(drawer.getCurrentSvgElement().getBoundsForRedraw());
        }
        return ret;
    }

    @Override
    public boolean scrollBy(float dx, float dy) {
        if (drawer == null || !drawer.isSupportGestureDetect()) {
            return false;
        }

        boolean ret = drawer.scrollBy(dx, dy);
        // SelectDrawer is skipped here, so its scrolls cause no invalidate from this method; any
        // other drawer has its current element's redraw bounds invalidated.
        if (ret && !(drawer instanceof SelectDrawer)) {
            invalidate(drawer.getCurrentSvgElement().getBoundsForRedraw());
        }
        return ret;
    }

    @Override
    public boolean doubleTap(float x, float y) {
        if (drawer == null || !drawer.isSupportGestureDetect()) {
            return false;
        }
        boolean ret = drawer.doubleTap(x, y);
        if (ret && drawer.getCurrentSvgElement() != null) {
            invalidate(drawer.getCurrentSvgElement().getBoundsForRedraw());
        }
        return ret;
    }

    @Override
    public boolean rotate(int rotation) {
        if (drawer == null || !drawer.isSupportGestureDetect()) {
            return false;
        }
        boolean ret = drawer.rotate(rotation);
        if (ret && drawer.getCurrentSvgElement() != null) {
            invalidate(drawer.getCurrentSvgElement().getBoundsForRedraw());
        }
        return ret;
    }

    @Override
    public boolean onSingleTapConfirmed(float x, float y) {
        // A single tap is claimed whenever the layer is visible, whatever the drawer.
        if (this.getVisibility() == View.VISIBLE) {
            return true;
        }
        return false;
    }

    @Override
    public void onScaleBegin() {
        // The menu is hidden while scaling and rebuilt in onScaleEnd so it matches the element's
        // new bounds.
        if (drawer != null && drawer.isSupportGestureDetect() && drawer.getCurrentSvgElement() != null) {
            pageControl.hideSelectContextMenu();
        }
    }

    @Override
    public void onScaleEnd() {
        if (drawer != null && drawer.isSupportGestureDetect() && drawer.getCurrentSvgElement() != null) {
            updateContextMenu();
        }
    }

    @Override
    public void setPageSize(float width, float height) {
        this.pageWidth = width;
        this.pageHeight = height;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (drawer != null) {
            drawer.draw(canvas);
        }
    }

    @Override
    public void setDrawCallback(DrawCallback drawCallback) {
        this.drawCallback = drawCallback;
        if (drawer != null) {
            drawer.setDrawCallback(drawCallback);
        }
    }

    @Override
    public void setSelectCallback(SelectCallback selectCallback) {
        this.selectCallback = selectCallback;
        if (drawer != null) {
            drawer.setSelectCallback(selectCallback);
        }
    }

    @Override
    public void setMovableCallback(MovableCallback movableCallback) {
        this.movableCallback = movableCallback;
        if (drawer != null) {
            drawer.setMovableCallback(movableCallback);
        }
    }

    @Override
    public void setShapeDrawTool(ShapeDrawStyle shapeDrawStyle) {
        Log.d(TAG, "setShapeDrawTool() called with: " + "shapeDrawStyle = [" + shapeDrawStyle + "]");
        setShapeDrawTool(shapeDrawStyle, false);
    }

    @Override
    public void setShapeDrawTool(ShapeDrawStyle shapeDrawStyle, boolean isDoubleTapTriggered) {
        Log.d(TAG, "setShapeDrawTool() called with: " + "shapeDrawStyle = [" + shapeDrawStyle
                + "], isDoubleTapTriggered = [" + isDoubleTapTriggered + "]");

        // None drops the drawer, but shapeDrawTool keeps the previous tool, so getShapeDrawTool
        // still returns it.
        if (shapeDrawStyle == ShapeDrawStyle.None) {
            drawer = null; // The drawer is dropped, not reset.
            return;
        }

        shapeDrawTool = shapeDrawStyle;
        // Each call builds a new drawer, so anything held by the old one is discarded.
        drawer = createDrawer(shapeDrawTool);

        if (drawer.isSupportStokeSetting() && pageControl != null) {
            pageControl.showStrokeSettingButton(strokeColor, strokeWidth);
        }

        // Open the image picker unless the tool was selected by a double tap.
        if (!isDoubleTapTriggered && shapeDrawTool == ShapeDrawStyle.Image) {
            pageControl.pickImage();
        }
    }

    /**
     * Builds the drawer for a style and copies in all stored settings; text tag data is copied
     * only if set, and the drawer gets this layer as its Undoable.
     */
    private IDrawer createDrawer(ShapeDrawStyle shapeDrawStyle) {
        IDrawer newDrawer = DrawerFactory.getDrawer(shapeDrawStyle);
        newDrawer.setDrawCallback(drawCallback);
        newDrawer.setSelectCallback(selectCallback);
        newDrawer.setMovableCallback(movableCallback);
        newDrawer.setStrokeColor(strokeColor);
        newDrawer.setStrokeWidth(strokeWidth);
        newDrawer.setFillColor(fillColor);
        newDrawer.setPageControl(pageControl);
        newDrawer.setFontSize(fontSize);
        newDrawer.setUndoable(this);
        if (textTagData != null) {
            newDrawer.setTextTagData(textTagData);
        }

        if (drawableRect != null) {
            newDrawer.setDrawableRectF(drawableRect);
        }
        return newDrawer;
    }

    @Override
    public ShapeDrawStyle getShapeDrawTool() {
        return shapeDrawTool;
    }

    /**
     * Storing the value before forwarding it keeps it for drawers created after a tool change; the
     * other setters follow the same pattern.
     */
    @Override
    public void setStrokeColor(Integer strokeColor) {
        this.strokeColor = strokeColor;
        if (drawer != null) {
            drawer.setStrokeColor(strokeColor);
        }
    }

    @Override
    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
        if (drawer != null) {
            drawer.setStrokeWidth(strokeWidth);
        }
    }

    @Override
    public void setFillColor(Integer fillColor) {
        this.fillColor = fillColor;
        if (drawer != null) {
            drawer.setFillColor(fillColor);
        }
    }

    @Override
    public void setFontSize(float size) {
        this.fontSize = size;
        if (drawer != null) {
            drawer.setFontSize(size);
        }
    }

    @Override
    public void editSelectedElement(SvgElement svgElement) {
        Log.d(TAG, "editSelectedElement() called with: " + "svgElement = [" + svgElement + "]");
        setVisibility(View.VISIBLE);
        drawer.drawSelectedSvgElement(svgElement);
        if (pageControl != null) {
            updateContextMenu();
        }
        invalidate(svgElement.getBoundsForRedraw());
    }

    @Override
    public void editSelectedElement(List<SvgElement> elements) {
        // A list is accepted only by SelectDrawer; any other drawer just logs a warning.
        if (drawer instanceof SelectDrawer) {
            setVisibility(View.VISIBLE);
            ((SelectDrawer) drawer).setSvgElements(elements);
            invalidate();
        } else {
            Log.w(TAG, "The multiple selection can only apply to Select tool");
        }
    }

    @Override
    public void clear() {
        if (drawer != null) {
            drawer.clear();
            textBuffer.setLength(0);
            invalidate();
        }
    }

    @Override
    public void setPageControl(IPageControl pageControl) {
        this.pageControl = pageControl;
        if (drawer != null) {
            drawer.setPageControl(pageControl);
        }
    }

    @Override
    public void resetDrawer() {
        if (drawer != null) {
            drawer.reset();
        }
        invalidate();
    }

    @Override
    public void addImage(String path) {
        // Expects an image-capable drawer to be active, since the drawer is cast to
        // ImageDrawerBase.
        Log.d(TAG, "addImage() called with: " + "path = [" + path + "]");
        ((ImageDrawerBase) drawer).addImage(path);
        invalidate();
        updateContextMenu();

    }

    @Override
    public SvgElement getCurrentSvgElement() {
        if (drawer != null) {
            return drawer.getCurrentSvgElement();
        }
        return null;
    }

    // Only Select tool can be used as multiple selection
    @Override
    public List<SvgElement> getCurrentSvgElements() {
        if (drawer instanceof SelectDrawer) {
            return ((SelectDrawer) drawer).getSvgElements();
        }
        return null;
    }

    @Override
    public boolean isSupportGestureDetect() {
        if (drawer != null) {
            return drawer.isSupportGestureDetect();
        }
        return false;
    }

    @Override
    public boolean handleTouchEvent(MotionEvent event) {
        // The menu is updated only when a redraw is needed, something is selected (a current
        // element, or SelectDrawer holding a non-empty list), pageControl is set and the drawer is
        // selectable; mIsShowSelectContextMenu then chooses show or hide. A dirty rectangle limits
        // the redraw, and mIsHandled is returned even when nothing is drawn.
        if (drawer != null) {
            TouchResult touchResult = drawer.onTouchEvent(event);
            if (touchResult.mIsDrawRequired) {
                if ((drawer.getCurrentSvgElement() != null || (drawer instanceof SelectDrawer)
                        && ((SelectDrawer) drawer).getSvgElements() != null
                        && ((SelectDrawer) drawer).getSvgElements().size() > 0) && pageControl != null && drawer
                        .isSelectable()) {
                    if (touchResult.mIsShowSelectContextMenu) {
                        updateContextMenu();
                    } else {
                        pageControl.hideSelectContextMenu();
                    }
                }

                if (touchResult.mDirtyRect != null) {
                    invalidate(touchResult.mDirtyRect);
                } else {
                    invalidate();
                }
            }
            return touchResult.mIsHandled;
        }
        return false;
    }

    @Override
    public void onAudioBubbleSaved(BubbleTagData bubbleTagData) {
        // Writes the bubble resource as a PNG to a timestamped file in the cache directory; on a
        // write error it logs and still passes that path on. The drawer must be an
        // AudioBubbleDrawer, and it gets the path and size, not the bitmap, which is then
        // recycled.
        final Bitmap bitmap = BitmapFactory.decodeResource(getResources(), bubbleTagData.mResId);
        final String filename = getContext().getCacheDir() + "/audio_bubble_" + System.currentTimeMillis() + ".png";
        FileOutputStream out = null;

        try {
            out = new FileOutputStream(filename);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            // PNG is a lossless format, the compression factor (100) is ignored
        } catch (Exception e) {
            Log.e(TAG, "Error when save picture.", e);
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
            }
        }

        ((AudioBubbleDrawer) drawer).updateBubble(bubbleTagData, filename, bitmap.getWidth(), bitmap.getHeight());
        bitmap.recycle();
        // Refresh the drawer view
        invalidate();
    }

    @Override
    public void setTextTagData(TextTagData textTagData) {
        this.textTagData = textTagData;
        if (drawer != null) {
            drawer.setTextTagData(textTagData);
        }
        // With the Text tool the style is also applied at once to the element being edited, which
        // is expected to be a text area.
        if (drawer != null && drawer.getCurrentSvgElement() != null && shapeDrawTool == ShapeDrawStyle.Text) {
            ((SVGTextareaElement) drawer.getCurrentSvgElement()).applyTextTagData(textTagData);
        }
    }

    @Override
    public void onDisplayMatrixChanged(Matrix displayMatrix) {
        // Maps the page rectangle through the display matrix; with scale 1.8 and offset (0, 240),
        // a 600×800 page maps to (0, 240, 1080, 1680).
        displayMatrix.mapRect(drawableRect, new RectF(0, 0, pageWidth, pageHeight));
        if (drawer != null) {
            drawer.setDrawableRectF(drawableRect);
        }
    }

    /**
     * Shows one element as the selection: the menu is hidden, the drawer reset and given the
     * element, and the menu rebuilt for its bounds.
     */
    private void selectElement(SvgElement svgElement) {
        pageControl.hideSelectContextMenu();

        // Reset the current drawer and its elements.
        drawer.reset();

        drawer.drawSelectedSvgElement(svgElement);
        invalidate();
        updateContextMenu();
    }

    private void selectElements(List<SvgElement> svgElementList) {
        pageControl.hideSelectContextMenu();

        // Multi-selection needs SelectDrawer; the replacement gets the stored callbacks, colors
        // and page bounds.
        if (!(drawer instanceof SelectDrawer)) {  // Change to Select drawer for multi-selection
            drawer = createDrawer(ShapeDrawStyle.Select);
        }

        // Resetting clears what the drawer held before the list is set, including when an existing
        // SelectDrawer is kept.
        drawer.reset();
        ((SelectDrawer) drawer).setSvgElements(svgElementList);
        invalidate();
        updateContextMenu();
    }

    private List<SvgElement> cloneElements(List<SvgElement> elements) {
        // Same size and order as the input, each entry replaced by its cloneElement() result.
        List<SvgElement> clonedElements = new ArrayList<>(elements.size());
        for (SvgElement element : elements) {
            clonedElements.add(element.cloneElement());
        }
        return clonedElements;
    }

    @Override
    public void undo(int type, SvgElement oldSvgElement) {
        // Only type 2 is restored, by reselecting a clone of the stored element; types 0 and 1 are
        // logged as ADD or REMOVE, and any other type is ignored.
        switch (type) {
            case 2:
                selectElement(oldSvgElement.cloneElement());
                break;
            case 0:
            case 1:
                Log.e(TAG, "undo: Unsupported type ADD or REMOVE");
                break;
        }
    }

    @Override
    public void undo(int type, List<SvgElement> oldSvgElementList) {
        // Same as the single-element undo, but reselects a cloned list through the Select drawer.
        switch (type) {
            case 2:
                selectElements(cloneElements(oldSvgElementList));
                break;
            case 0:
            case 1:
                Log.e(TAG, "undo: Unsupported type ADD or REMOVE");
                break;
        }
    }

    @Override
    public void redo(int type, SvgElement newSvgElement) {
        // Mirrors undo: type 2 reselects a clone of the newer element.
        switch (type) {
            case 2:
                selectElement(newSvgElement.cloneElement());
                break;
            case 0:
            case 1:
                Log.e(TAG, "undo: Unsupported type ADD or REMOVE");
                break;
        }
    }

    @Override
    public void redo(int type, List<SvgElement> newSvgElementList) {
        // Mirrors the list undo: type 2 reselects a cloned copy of the newer list.
        switch (type) {
            case 2:
                selectElements(cloneElements(newSvgElementList));
                break;
            case 0:
            case 1:
                Log.e(TAG, "undo: Unsupported type ADD or REMOVE");
                break;
        }
    }

    /**
     * A current element wins, showing its bounds and style with statusMixed false; otherwise a
     * SelectDrawer shows its group rectangle with statusMixed true. Needs a non-null drawer.
     */
    private void updateContextMenu() {
        if (pageControl != null) {
            if (drawer.getCurrentSvgElement() != null) {  // For other drawers and single selection.
                pageControl.showSelectContextMenu(drawer.getCurrentSvgElement().getBounds(),
                        drawer.getCurrentSvgElement().getShapeDrawStyle(), false);
            } else if (drawer instanceof SelectDrawer) {  // For multi-selection.
                pageControl.showSelectContextMenu(((SelectDrawer) drawer).getDrawRectF(), ShapeDrawStyle.Select, true);
            }
        }
    }
}
