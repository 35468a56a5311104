/*
 * Builds an annotatable page view from stacked child layers: a background image, a layer of
 * committed SVG annotations, a draw layer for the element being edited, a movable layer for text
 * editing, and four dark gray spacer views that cover the area outside the page. The background
 * layer sends display matrix changes to the other layers and to this view. The view keeps that
 * matrix and its inverse for point mapping and uses them to resize the spacers. In editing, an
 * element is hidden in the SVG layer and handed to the draw layer, and onDrawFinished commits it
 * back to the SVG layer and resets the draw and movable layers. Undo state lives in the shared
 * UndoRedoManager singleton. Several methods dereference pageControl without a null check, so
 * setPageControl must run before editing starts.
 */
package com.belrazo.binder.ui.annotation.pageview;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.am.svg.SVGTextareaElement;
import com.am.svg.SvgAudioBubbleElement;
import com.am.svg.SvgElement;
import com.am.svg.SvgSignatureElement;
import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.binder.ui.annotation.model.TextTagData;
import com.belrazo.binder.ui.annotation.pageview.control.IPageControl;
import com.belrazo.binder.ui.annotation.pageview.layer.BackgroundLayer;
import com.belrazo.binder.ui.annotation.pageview.layer.DrawLayer;
import com.belrazo.binder.ui.annotation.pageview.layer.ILayer;
import com.belrazo.binder.ui.annotation.pageview.layer.MovableLayer;
import com.belrazo.binder.ui.annotation.pageview.layer.SvgLayer;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.DrawCallback;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.ModelCallback;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.MovableCallback;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.SelectCallback;
import com.belrazo.binder.ui.annotation.pageview.undo.UndoRedoManager;
import com.belrazo.binder.ui.annotation.pageview.undo.Undoable;
import com.belrazo.binder.ui.annotation.pageview.undo.UndoableAction;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Serves as the matrix listener for the background layer and as the draw, movable and select
 * callback for its layers, so user actions inside the layers come back to this view.
 */
public class AnnotationView extends PageViewBase
        implements IAnnotationView, ILayer.MatrixListener, DrawCallback, MovableCallback, SelectCallback {

    private static final String TAG = "AnnotationView";

    /**
     * Children are added in this field order, so in the FrameLayout the background is drawn lowest
     * and the movable layer highest among the four.
     */
    private BackgroundLayer backgroundLayer;
    private SvgLayer svgLayer;
    private DrawLayer drawLayer;
    private MovableLayer movableLayer;

    private IPageControl pageControl;
    private ModelCallback modelCallback;

    /**
     * Keys 1, 2 and 3 map to the svg, draw and movable layers and are filled once in initView.
     */
    private Map<Integer, Undoable> layerById = new HashMap<>();

    /**
     * pageWidth and pageHeight keep the unrotated page size, and scaledWidth and scaledHeight hold
     * the size actually given to the layers, which is swapped for a quarter-turn rotation in
     * showBackground.
     */
    private float pageWidth;
    private float pageHeight;
    private float scaledWidth;
    private float scaledHeight;

    /**
     * Set once a second pointer goes down and cleared on the next ACTION_DOWN, so a multi-touch
     * gesture stays out of the draw layer until every finger lifts and a new gesture starts.
     */
    private boolean pointerDown = false;
    private View leftSpace;
    private View topSpace;
    private View rightSpace;
    private View bottomSpace;

    /**
     * displayMatrix stays null until the first onDisplayMatrixChanged. inverseMatrix is created up
     * front as an identity matrix, so before that first change mapPoint returns screen points
     * unchanged.
     */
    private Matrix displayMatrix;
    private Matrix inverseMatrix = new Matrix();

    public AnnotationView(Context context) {
        super(context);
        initView();
    }

    public AnnotationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public AnnotationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AnnotationView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    /**
     * Called from every constructor, so the child layers exist before any other method can run.
     */
    protected void initView() {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);

        backgroundLayer = new BackgroundLayer(getContext());
        addView(backgroundLayer, layoutParams);

        svgLayer = new SvgLayer(getContext());
        addView(svgLayer, layoutParams);

        drawLayer = new DrawLayer(getContext());
        // The draw and movable layers start GONE and are shown only when editing starts, by a
        // tool, a double tap or text editing.
        drawLayer.setVisibility(View.GONE);
        addView(drawLayer, layoutParams);

        movableLayer = new MovableLayer(getContext());
        movableLayer.setVisibility(View.GONE);
        addView(movableLayer, layoutParams);

        /***************************
         * space                   *
         ****************************
         * space | content | space *
         ****************************
         * space                   *
         ***************************/

        FrameLayout.LayoutParams leftParams = new FrameLayout.LayoutParams(0, FrameLayout.LayoutParams.MATCH_PARENT);
        // Each spacer is pinned to one edge by gravity and starts at zero thickness.
        // onDisplayMatrixChanged sizes them later. They are added after the layers, so they draw
        // over any content that falls outside the page.
        leftParams.gravity = Gravity.LEFT;

        FrameLayout.LayoutParams rightParams = new FrameLayout.LayoutParams(0, FrameLayout.LayoutParams.MATCH_PARENT);
        rightParams.gravity = Gravity.RIGHT;

        FrameLayout.LayoutParams topParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 0);
        topParams.gravity = Gravity.TOP;

        FrameLayout.LayoutParams bottomParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 0);
        bottomParams.gravity = Gravity.BOTTOM;

        leftSpace = new View(getContext());
        leftSpace.setBackgroundColor(Color.DKGRAY);
        addView(leftSpace, leftParams);

        rightSpace = new View(getContext());
        rightSpace.setBackgroundColor(Color.DKGRAY);
        addView(rightSpace, rightParams);

        topSpace = new View(getContext());
        topSpace.setBackgroundColor(Color.DKGRAY);
        addView(topSpace, topParams);

        bottomSpace = new View(getContext());
        bottomSpace.setBackgroundColor(Color.DKGRAY);
        addView(bottomSpace, bottomParams);

        // The ids 1 to 3 follow the stacking order of the undoable layers.
        layerById.put(1, svgLayer);
        layerById.put(2, drawLayer);
        layerById.put(3, movableLayer);

        // Every annotation layer follows the background's pan and zoom. This view registers last,
        // so its spacers are resized after the layers have taken the new matrix.
        backgroundLayer.addMatrixListener(svgLayer);
        backgroundLayer.addMatrixListener(drawLayer);
        backgroundLayer.addMatrixListener(movableLayer);
        backgroundLayer.addMatrixListener(this);
        // This list is the set that setPageSize and showBackground walk to push the page size to
        // every layer.
        mLayers.add(drawLayer);
        mLayers.add(svgLayer);
        mLayers.add(backgroundLayer);
        mLayers.add(movableLayer);

        // Taps on committed annotations reach selectElementByXY, selectElementByRect or
        // doubleTapSelect through this callback.
        svgLayer.setSelectCallback(this);
    }

    @Override
    public boolean handleTouchEvent(MotionEvent ev) {
        // getAction() is compared unmasked. ACTION_POINTER_2_DOWN is the encoded form for a second
        // finger at pointer index 1.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            pointerDown = false;
        } else if (ev.getAction() == MotionEvent.ACTION_POINTER_DOWN
                || ev.getAction() == MotionEvent.ACTION_POINTER_2_DOWN) {
            pointerDown = true;
        }

        // In edit mode the event is always consumed. Pan and zoom gestures run only if the draw
        // layer allows them, and single-finger input also goes to the draw layer.
        if (mEditMode) {
            if (drawLayer.isSupportGestureDetect()) {
                super.handleTouchEvent(ev);
                detectGeneralGesture(ev);
            }

            //special case for handle two pointers.
            if (!pointerDown && drawLayer != null) {
                // drawLayer is assigned in initView, so the null test never fails here. The
                // pointerDown check is what keeps pinch gestures from drawing strokes.
                drawLayer.handleTouchEvent(ev);
            }
            return true;

        } else {
            // Outside edit mode only the base class sees the event, and false leaves it unconsumed
            // for the parent.
            super.handleTouchEvent(ev);
            detectGeneralGesture(ev);
            return false;
        }
    }

    @Override
    public void setPrimary(boolean primary) {

    }

    /**
     * Works in place on x,y pairs. For example, with a display matrix of scale 2 and translate
     * 100, page point (10,10) becomes screen point (120,120), and the inverse maps it back.
     * Display mapping is skipped while no matrix has arrived.
     */
    @Override
    public void mapPoint(float[] point, boolean forDisplay) {
        //map to display
        if (displayMatrix != null && forDisplay) {
            displayMatrix.mapPoints(point);
        }
        //map to actual
        if (inverseMatrix != null && !forDisplay) {
            inverseMatrix.mapPoints(point);
        }
    }

    /**
     * Gives the on-screen pixel size of the page. For example, a 600x800 page at scale 1.5 gives
     * 900x1200, with fractions truncated. Requires that onDisplayMatrixChanged has already run,
     * since displayMatrix is dereferenced.
     */
    @Override
    public int[] getBitmapSizeForPDFRender() {
        int[] size = new int[2];
        RectF rectF = new RectF(0, 0, scaledWidth, scaledHeight);
        displayMatrix.mapRect(rectF);
        size[0] = (int) rectF.width();
        size[1] = (int) rectF.height();
        return size;
    }

    /**
     * Resets any rotation swap: the scaled size goes back to the raw page size before it is sent
     * to every layer.
     */
    @Override
    public void setPageSize(float w, float h) {
        pageWidth = w;
        pageHeight = h;
        scaledWidth = w;
        scaledHeight = h;
        for (ILayer layer : mLayers) {
            layer.setPageSize(scaledWidth, scaledHeight);
        }
    }

    @Override
    public void setColor(int color) {
        // ArrowLine gets the color as both fill and stroke. Every other tool gets it as stroke,
        // and its fill is cleared to null.
        if (drawLayer != null) {
            if (drawLayer.getShapeDrawTool() == ShapeDrawStyle.ArrowLine) {
                drawLayer.setFillColor(color);
                drawLayer.setStrokeColor(color);
            } else {
                drawLayer.setStrokeColor(color);
                drawLayer.setFillColor(null);
            }
        }
    }

    @Override
    public void showBackground(String path) {
        // The file is decoded subsampled toward a 1024x1024 bound as a mutable bitmap. If decoding
        // runs out of memory, a null bitmap is passed on.
        backgroundLayer.setImageBitmapResetBase(decodeBackground(path, 1024, 1024, true), true);
    }

    @Override
    public void showBackground(String path, int degrees) {
        Log.d(TAG, "showBackground() called with: path = [" + path + "], rotation = [" + degrees + "]");
        // swap page dimensions for a quarter-turn rotation
        if (degrees % 180 != 0) {
            scaledWidth = pageHeight;
            scaledHeight = pageWidth;
        } else {
            scaledWidth = pageWidth;
            scaledHeight = pageHeight;
        }
        for (ILayer layer : mLayers) {
            layer.setPageSize(scaledWidth, scaledHeight);
        }

        backgroundLayer.setImageBitmapResetBase(decodeBackground(path, 1024, 1024, true), true, degrees);
    }

    @Override
    public void showBackground(InputStream inputStream) {
        // Unlike the path overloads, the stream is decoded at full resolution with no sampling.
        backgroundLayer.setImageBitmapResetBase(BitmapFactory.decodeStream(inputStream), true);
    }

    @Override
    public void showBackground(Bitmap bitmap) {
        backgroundLayer.setImageBitmapResetBase(bitmap, true);
    }

    @Override
    public void showBackground(Bitmap bitmap, boolean resetSupp) {
        // Unlike the other overloads, the caller chooses the reset flag here.
        backgroundLayer.setImageBitmapResetBase(bitmap, resetSupp);
    }

    @Override
    public void addSvg(String id, int elementType, String svgTag) {
        // The layer is made visible first, so an added element shows even if the layer was hidden.
        svgLayer.setVisibility(View.VISIBLE);
        svgLayer.addSvg(id, elementType, svgTag);
    }

    @Override
    public void deleteSvg(String id) {
        svgLayer.removeSvg(id, true);
    }

    @Override
    public void startAnnotationWithShapeDrawTool(ShapeDrawStyle shapeDrawStyle) {
        Log.d(TAG, "startAnnotationWithShapeDrawTool() called with: tool = [" + shapeDrawStyle + "]");
        drawLayer.setVisibility(View.VISIBLE);
        if (shapeDrawStyle != ShapeDrawStyle.None) {
            drawLayer.setShapeDrawTool(shapeDrawStyle);
        }
        drawLayer.setDrawCallback(this);
        drawLayer.setSelectCallback(this);
        drawLayer.setMovableCallback(this);
        mEditMode = true;
    }

    @Override
    public void stopAnnotation() {
        onDrawFinished();
        drawLayer.setVisibility(View.GONE);
        UndoRedoManager.getInstance().reset();
        mEditMode = false;
    }

    @Override
    public void setShapeDrawTool(ShapeDrawStyle shapeDrawStyle) {
        Log.d(TAG, "setShapeDrawTool() called with: shapeDrawStyle = [" + shapeDrawStyle + "]");
        onDrawFinished();
        if (pageControl != null) {
            pageControl.hideSelectContextMenu();
        }
        drawLayer.setShapeDrawTool(shapeDrawStyle);
    }

    @Override
    public void editSelectedElement() {
        if (pageControl != null) {
            pageControl.hideSelectContextMenu();
        }
        if (drawLayer.getShapeDrawTool() == ShapeDrawStyle.Select) {
            SvgElement svgElement = drawLayer.getCurrentSvgElement();
            drawLayer.setShapeDrawTool(svgElement.getShapeDrawStyle());
            pageControl.setShapeDrawTool(svgElement.getShapeDrawStyle());
            drawLayer.editSelectedElement(svgElement);
        }

        if (drawLayer.getCurrentSvgElement().getShapeDrawStyle() == ShapeDrawStyle.Text) {
            startEditText((SVGTextareaElement) drawLayer.getCurrentSvgElement());
        } else if (drawLayer.getCurrentSvgElement().getShapeDrawStyle() == ShapeDrawStyle.Signature) {
            pageControl.editSignature();
        } else if (drawLayer.getCurrentSvgElement().getShapeDrawStyle() == ShapeDrawStyle.AudioBubble) {
            pageControl.editAudioBubble(((SvgAudioBubbleElement) drawLayer.getCurrentSvgElement()).getBubbleTagData());
        }

    }

    @Override
    public void bringSelectedElementToFront() {
        svgLayer.bringToFront(drawLayer.getCurrentSvgElement().getUniqueId());
    }

    @Override
    public void setStrokeColor(Integer strokeColor) {
    }

    @Override
    public void setStrokeWidth(float strokeWidth) {
        if (drawLayer != null) {
            drawLayer.setStrokeWidth(strokeWidth);
        }
    }

    @Override
    public void setFillColor(Integer fillColor) {
        if (drawLayer != null) {
            drawLayer.setFillColor(fillColor);
        }
    }

    @Override
    public void setFontSize(float fontSize) {
        if (drawLayer != null) {
            drawLayer.setFontSize(fontSize);
        }
    }

    @Override
    public void deleteSelectedElement() {
        SvgElement selected = drawLayer.getCurrentSvgElement();
        if (selected != null) {
            if (selected.getUniqueId() == null) {
                drawLayer.clear();
            } else {
                onDrawFinished();
                svgLayer.removeSvg(selected.getUniqueId());
            }
        } else if (drawLayer.getShapeDrawTool() == ShapeDrawStyle.Select) {
            List<SvgElement> elements = drawLayer.getCurrentSvgElements();
            if (elements != null && elements.size() > 0) {
                List<String> ids = new ArrayList<>(elements.size());
                if (elements != null && elements.size() > 0) {
                    for (SvgElement element : elements) {
                        ids.add(element.getUniqueId());
                    }
                    svgLayer.removeSvg(ids);
                }
            }
        }
        pageControl.hideSelectContextMenu();
        drawLayer.resetDrawer();
    }

    @Override
    public void doneSelectedElement() {
        onDrawFinished();
        pageControl.hideSelectContextMenu();
        drawLayer.resetDrawer();
    }

    @Override
    public void setPageControl(IPageControl pageControl) {
        Log.w(TAG, "setPageControl pageControl=" + pageControl);
        this.pageControl = pageControl;
        drawLayer.setPageControl(pageControl);
        svgLayer.setPageControl(pageControl);
        movableLayer.setPageControl(pageControl);
        UndoRedoManager.getInstance().mPageControl = pageControl;
    }

    @Override
    public void setModelCallback(ModelCallback modelCallback) {
        // Only the SVG layer gets the model callback, since only committed elements reach the
        // model.
        this.modelCallback = modelCallback;
        svgLayer.setModelCallback(modelCallback);
    }

    @Override
    public void undo() {
        Log.d(TAG, "undo() called with: ");
        UndoRedoManager.getInstance().mIsUndoRedoAction = true;
        UndoableAction lastUndo = UndoRedoManager.getInstance().getLastUndo();
        if (lastUndo != null && lastUndo.mLayer == svgLayer) {
            onDrawFinished();
        }
        UndoRedoManager.getInstance().undo();
    }

    @Override
    public void redo() {
        Log.d(TAG, "redo() called with: ");
        UndoRedoManager.getInstance().mIsUndoRedoAction = true;
        UndoableAction lastRedo = UndoRedoManager.getInstance().getLastRedo();
        if (lastRedo != null && lastRedo.mLayer == drawLayer && drawLayer.getCurrentSvgElement() == null
                && lastRedo.mNewSvgElement != null) {
            svgLayer.hideSvg(lastRedo.mNewSvgElement.getUniqueId(), true);
        }
        UndoRedoManager.getInstance().redo();
    }

    @Override
    public void addImage(String imageLocalLink) {
        drawLayer.addImage(imageLocalLink);
    }

    @Override
    public void onSignatureSaved() {
        SvgElement last = drawLayer.getCurrentSvgElement();
        if (last != null && last instanceof SvgSignatureElement) {

            last.setCacheLargeResourceForRedraw(false);
            ((SvgSignatureElement) last).setLocalLink(pageControl.getSignaturePath());
            last.setCacheLargeResourceForRedraw(true);

            drawLayer.invalidate(last.getBoundsForRedraw());
            svgLayer.onSignatureSaved(pageControl.getSignaturePath());
        }
    }

    @Override
    public void onAudioBubbleSaved(BubbleTagData bubbleTagData) {
        Log.d(TAG, "onAudioBubbleSaved() called with: bubbleTagData = [" + bubbleTagData + "]");
        drawLayer.onAudioBubbleSaved(bubbleTagData);
        pageControl.showSelectContextMenu(drawLayer.getCurrentSvgElement().getBounds(),
                drawLayer.getCurrentSvgElement().getShapeDrawStyle(), false);
    }

    @Override
    public void setTextTagData(TextTagData textTagData) {
        drawLayer.setTextTagData(textTagData);
        if (drawLayer.getCurrentSvgElement() != null) {
            refreshEditText();
        }
    }

    @Override
    public void doneEditText() {
        drawLayer.setVisibility(View.VISIBLE);
        onDrawFinished();
    }

    @Override
    public boolean isScaled() {
        return backgroundLayer.isScaled();
    }

    @Override
    public void idMap(String oldId, String newId) {
        svgLayer.idMap(oldId, newId);
        UndoRedoManager.getInstance().idMap(oldId, newId);
    }

    @Override
    public void onDrawFinished() {
        if (drawLayer.getCurrentSvgElement() != null) {
            finishSvgElement(drawLayer.getCurrentSvgElement());
        } else if (drawLayer.getCurrentSvgElements() != null && drawLayer.getCurrentSvgElements().size() > 0) {
            finishSvgElements(drawLayer.getCurrentSvgElements());
        }
    }

    /**
     * A valid element without an id gets a random UUID, goes through svgLayer.unapplyMatrix and is
     * added to the SVG layer. An invalid element is not added, but the draw and movable layers are
     * reset either way, so it is discarded.
     */
    private void finishSvgElement(SvgElement svgElement) {
        Log.d(TAG, "onDrawFinished() called with: svgElement = [" + svgElement + "]");

        if (svgLayer != null && svgElement != null && svgElement.isValid()) {

            if (svgElement.getUniqueId() == null) {
                // new elements get a random id before they are committed to the svg layer
                String uuid = UUID.randomUUID().toString();
                svgElement.setUniqueId(uuid);
            }

            svgElement.setCacheLargeResourceForRedraw(false);
            pageControl.hideSelectContextMenu();
            svgLayer.unapplyMatrix(svgElement);
            svgLayer.addSvg(svgElement);
        }

        if (drawLayer != null) {
            drawLayer.resetDrawer();
            drawLayer.clear();
        }

        if (movableLayer != null) {
            movableLayer.doneEdit();
        }

    }

    /**
     * Lasso elements keep their existing ids and none are assigned here. Invalid elements skip the
     * cache and matrix steps, but the whole list is still passed to addSvg.
     */
    private void finishSvgElements(List<SvgElement> svgElements) {
        Log.d(TAG, "onDrawFinished() called with: svgElements = [" + svgElements + "]");
        if (svgLayer != null) {
            for (SvgElement element : svgElements) {
                if (element != null && element.isValid()) {
                    element.setCacheLargeResourceForRedraw(false);
                    svgLayer.unapplyMatrix(element);
                }
            }
            svgLayer.addSvg(svgElements);
            pageControl.hideSelectContextMenu();
        }

        if (drawLayer != null) {
            drawLayer.resetDrawer();
            drawLayer.clear();
        }

        if (movableLayer != null) {
            movableLayer.doneEdit();
        }
    }

    @Override
    public void invalidateDrawLayer() {
        if (drawLayer != null) {
            drawLayer.invalidate();
        }
    }

    @Override
    public void selectElementByXY(float x, float y) {
        SvgElement element = svgLayer.selectElementByXY(x, y, drawLayer.getShapeDrawTool());
        Log.d(TAG, "selectElementByXY: selected element is " + element);
        if (element != null) {

            UndoRedoManager.getInstance().mIsUndoRedoAction = true;
            svgLayer.hideSvg(element.getUniqueId(), true);
            UndoRedoManager.getInstance().mIsUndoRedoAction = false;

            drawLayer.editSelectedElement(element);
        }
    }

    @Override
    public void selectElementByRect(RectF lassoRect) {
        List<SvgElement> elements = svgLayer.selectElementsByRect(lassoRect, drawLayer.getShapeDrawTool());

        if (elements != null && !elements.isEmpty()) {
            UndoRedoManager.getInstance().mIsUndoRedoAction = true;
            for (SvgElement element : elements) {
                svgLayer.hideSvg(element.getUniqueId(), true);
            }
            UndoRedoManager.getInstance().mIsUndoRedoAction = false;
            drawLayer.editSelectedElement(elements);
        }
    }

    @Override
    public void eraseElementByXY(float x, float y) {
        SvgElement element = svgLayer.selectElementByXY(x, y, drawLayer.getShapeDrawTool());
        if (element != null) {
            svgLayer.removeSvg(element.getUniqueId());
        }
    }

    @Override
    public void eraseElementById(String uniqueId) {
        svgLayer.removeSvg(uniqueId);
    }

    @Override
    public void doubleTapSelect(SvgElement element) {
        if (!mEditMode) {
            drawLayer.setVisibility(View.VISIBLE);
            drawLayer.setDrawCallback(this);
            drawLayer.setSelectCallback(this);
            drawLayer.setMovableCallback(this);
        }
        if (drawLayer.getCurrentSvgElement() != null) {
            onDrawFinished();
        }
        svgLayer.hideSvg(element.getUniqueId(), true);
        drawLayer.setShapeDrawTool(element.getShapeDrawStyle(), true);
        drawLayer.editSelectedElement(element);
        pageControl.setShapeDrawTool(element.getShapeDrawStyle());

        // Posting delays mEditMode until after the current event dispatch returns, so the
        // double-tap event itself is still handled in the previous mode.
        post(new Runnable() {
            @Override
            public void run() {
                mEditMode = true;
            }
        });
    }

    @Override
    public void startEditText(SVGTextareaElement svgTextElement) {
        if (svgTextElement.getUniqueId() != null) {
            svgLayer.hideSvg(svgTextElement.getUniqueId(), true);
            drawLayer.setVisibility(View.INVISIBLE);
        }
        movableLayer.setVisibility(View.VISIBLE);
        movableLayer.setDrawCallback(this);
        movableLayer.startEditText(svgTextElement);
    }

    @Override
    public void refreshEditText() {
        movableLayer.refreshEditText();
    }

    private void setSpaceWidth(View v, int newWidth) {
        // A page edge that lies past the view edge gives a negative size. For example, rect.left =
        // -50 becomes 0 instead of a negative width.
        if (newWidth < 0) {
            newWidth = 0;
        }
        ViewGroup.LayoutParams params = v.getLayoutParams();
        params.width = newWidth;
        v.setLayoutParams(params);
        invalidate();
    }

    private void setSpaceHeight(View v, int newHeight) {
        // Same clamp as setSpaceWidth, for the top and bottom spacers.
        if (newHeight < 0) {
            newHeight = 0;
        }
        ViewGroup.LayoutParams params = v.getLayoutParams();
        params.height = newHeight;
        v.setLayoutParams(params);
        invalidate();
    }

    /**
     * width:   |lSpace|   viewport    |rSpace|
     * - - - - - - - - - - - - - - - - - - - -
     * height:  |tSpace|   viewport    |bSpace|
     */
    @Override
    public void onDisplayMatrixChanged(Matrix currentDisplayMatrix) {
        // Stores the matrix reference and its inverse, then maps the page rectangle to screen
        // coordinates. For example, in a 1080-wide view, a 600-wide page at scale 1.5 shifted by
        // 90 spans 90 to 990, which gives 90 to each side spacer.
        displayMatrix = currentDisplayMatrix;
        currentDisplayMatrix.invert(inverseMatrix);
        RectF rect = new RectF();
        currentDisplayMatrix.mapRect(rect, new RectF(0, 0, scaledWidth, scaledHeight));

        setSpaceWidth(leftSpace, (int) rect.left);
        setSpaceWidth(rightSpace, (int) (getWidth() - rect.right));
        setSpaceHeight(topSpace, (int) rect.top);
        setSpaceHeight(bottomSpace, (int) (getHeight() - rect.bottom));
    }

    /**
     * Decodes in two passes: the first reads only the bounds to pick a power-of-two sample size,
     * and the second decodes at that size. Out of memory returns null rather than throwing.
     */
    private static Bitmap decodeBackground(String filePath, int reqWidth, int reqHeight, boolean withMute) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize2(options.outWidth, options.outHeight, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        options.inMutable = withMute;
        try {
            return BitmapFactory.decodeFile(filePath, options);
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "decodeFile()", e);
            return null;
        }
    }

    /**
     * Returns 1 when both sides fit. For 4000x3000 against 1024x1024, halving gives 2. Then
     * 6,000,000 pixels shrinks against the 2,097,152 cap through 4 to 8 (1,500,000). Since
     * 1,500,000 is at most 85% of the cap, it backs off one step to 4, which decodes to 1000x750.
     */
    private static int calculateInSampleSize2(int width, int height, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }

            // width * height is evaluated in int arithmetic before widening to long. The estimate
            // is halved once per doubling rather than quartered.
            long totalPixels = width * height / inSampleSize;
            long totalReqPixelsCap = reqWidth * reqHeight * 2;

            while (totalPixels > totalReqPixelsCap) {
                inSampleSize *= 2;
                totalPixels /= 2;
            }

            // Undoes the last doubling when the estimate ends at or below 85% of the cap, trading
            // a larger bitmap for sharper output.
            if (totalPixels <= totalReqPixelsCap * 0.85) {
                inSampleSize /= 2;
            }
        }

        Log.d(TAG, "calculateInSampleSize(), inSampleSize=" + inSampleSize);
        return inSampleSize;
    }

}
