/*
 * Keeps page annotations as an SvgImage in page coordinates and draws display copies of them,
 * scaled and translated by the current display matrix. Adding, removing and hiding elements change
 * the image, report the change through the ModelCallback and push UndoableActions while
 * UndoRedoManager's mIsUndoRedoAction flag is clear. undo and redo replay those actions using the
 * codes 0 add, 1 remove, 2 update, 3 hide and 4 show. Tags coming in with a uniqueId are parsed
 * into elements and added without undo or model calls. Taps are hit-tested against the display
 * copies to play bubble audio, show bubble text or pass an element to the select callback.
 */
package com.belrazo.binder.ui.annotation.pageview.layer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.am.svg.SVGTextareaElement;
import com.am.svg.SvgAudioBubbleElement;
import com.am.svg.SvgAudioElement;
import com.am.svg.SvgElement;
import com.am.svg.SvgGroupElement;
import com.am.svg.SvgImage;
import com.am.svg.SvgImageElement;
import com.am.svg.SvgPathElement;
import com.am.svg.SvgSignatureElement;
import com.am.svg.parser.SvgParser;
import com.belrazo.binder.model.Constants.BinderPageElementType;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.binder.ui.annotation.pageview.control.IPageControl;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.ModelCallback;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.SelectCallback;
import com.belrazo.binder.ui.annotation.pageview.undo.UndoRedoManager;
import com.belrazo.binder.ui.annotation.pageview.undo.Undoable;
import com.belrazo.binder.ui.annotation.pageview.undo.UndoableAction;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.FilenameUtils;
import org.xmlpull.v1.XmlPullParserException;

public class SvgLayer extends View implements ILayer.MatrixListener, ISvgLayer, Undoable {

    /**
     * Model elements in page coordinates, in drawing order: onDraw walks this list from start to
     * end, so an element appended later is drawn over earlier ones.
     */
    private SvgImage svgImage = new SvgImage();
    //Display copies of the drawn elements, already transformed to view coordinates.
    private List<SvgElement> elements = new CopyOnWriteArrayList<>();
    //Display copies keyed by the element's unique id.
    private Map<String, SvgElement> displayElements = new HashMap<>();
    private float pageWidth;
    private float pageHeight;
    /**
     * Taken from the display matrix in onDraw; only the x scale is read, and the same factor is
     * applied to both axes of every display copy.
     */
    private float scale;
    private float translateX;
    private float translateY;
    /**
     * Last matrix passed to onDisplayMatrixChanged.
     */
    private Matrix displayMatrix;
    /**
     * Scale and translation of the inverted display matrix, used by unapplyMatrix to turn a
     * view-coordinate copy back into page coordinates.
     */
    private float inverseScale;
    private float inverseTranslateX;
    private float inverseTranslateY;
    /**
     * Called from doubleTap with no null check, so it must be set before double taps arrive.
     */
    private SelectCallback selectCallback;
    //Maps the tag of a locally added element to its id, used to detect when the id changes.
    private Map<String, String> svgTagToId = new HashMap<>();
    /**
     * Used for the bubble play indicator, bubble text, the signature file path and the select
     * context menu, each without a null check.
     */
    private IPageControl pageControl;
    //callback to interact with model.
    private ModelCallback modelCallback;
    /**
     * At most one player is held; it is replaced on each audio tap and released when the view is
     * detached.
     */
    private MediaPlayer mediaPlayer;

    public SvgLayer(Context context) {
        super(context);
    }

    public SvgLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SvgLayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Returns false, so this layer never consumes a scale gesture; scrollBy and rotate below do
     * the same, and the layer follows zoom and pan only through onDisplayMatrixChanged.
     */
    @Override
    public boolean scaleTo(float scaleFactor, float focusX, float focusY, float deltaFactor) {
        return false;
    }

    @Override
    public boolean scrollBy(float dx, float dy) {
        return false;
    }

    /**
     * Tests the view-coordinate display copies from first to last, so among overlapping hits the
     * lowest one wins; a hit on any style other than Image or AudioBubble is passed over and the
     * search goes on.
     */
    @Override
    public boolean doubleTap(float x, float y) {
        for (SvgElement svgElement : elements) {
            if (svgElement.testPointInPath(x, y)) {
                if (svgElement.getShapeDrawStyle() == ShapeDrawStyle.Image
                        || svgElement.getShapeDrawStyle() == ShapeDrawStyle.AudioBubble) {
                    selectCallback.doubleTapSelect(svgElement);
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean rotate(int rotation) {
        return false;
    }

    /**
     * selectElementByXY returns a clone of the topmost AudioBubble hit. A playable local audio
     * file takes the audio path, which returns true even when setDataSource fails; otherwise any
     * text area may be shown, and the method returns false.
     */
    @Override
    public boolean onSingleTapConfirmed(float x, float y) {
        final SvgAudioBubbleElement audioBubbleElement =
                (SvgAudioBubbleElement) selectElementByXY(x, y, ShapeDrawStyle.AudioBubble);
        if (audioBubbleElement != null) {
            // The bounds are taken once at tap time, in view coordinates, and reused by every
            // listener below to place the play indicator.
            final RectF bounds = audioBubbleElement.getBounds();
            SvgAudioElement svgAudioElement =
                    (SvgAudioElement) audioBubbleElement.findElementByClass(SvgAudioElement.class);
            // The audio is played only when the bubble holds an audio element whose local link
            // names a file that exists on disk.
            if (svgAudioElement != null && svgAudioElement.getLocalLink() != null
                    && new File(svgAudioElement.getLocalLink()).exists()) {
                // Each tap makes a new player; an earlier one is released first.
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                }
                mediaPlayer = new MediaPlayer();
                // Hides the play indicator once playback finishes.
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        pageControl.showBubblePlayIndicator(false, bounds);
                    }
                });

                try {
                    // If setDataSource fails, the player is released and nothing is played.
                    mediaPlayer.setDataSource(svgAudioElement.getLocalLink());
                } catch (IOException e) {
                    Log.e("SvgLayer", "onSingleTapConfirmed: Error when play audio", e);
                    mediaPlayer.release();
                    mediaPlayer = null;
                    return true;
                }
                // Listeners are set before prepareAsync so that preparing runs off the calling
                // thread; playback starts and the indicator is shown only once the player reports
                // it is prepared.
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        mediaPlayer.start();
                        pageControl.showBubblePlayIndicator(true, bounds);
                    }
                });
                // Returning false from onError makes MediaPlayer also call the completion
                // listener, which hides the indicator once more.
                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                        Log.e("SvgLayer", "onError() called with: mediaPlayer = [" + mediaPlayer + "], i = [" + i + "], i1 = [" + i1 + "]");
                        pageControl.showBubblePlayIndicator(false, bounds);
                        return false;
                    }
                });
                mediaPlayer.prepareAsync();
                return true;
            }
            // Reached when there is no audio element, no local link, or no file at that link.
            SVGTextareaElement svgTextareaElement = (SVGTextareaElement) audioBubbleElement.findElementByClass(SVGTextareaElement.class);
            if (svgTextareaElement != null) {
                BubbleTagData bubbleTagData = audioBubbleElement.getBubbleTagData();
                // Text is shown at the bubble centre only when the tag data has neither the bubble
                // flag nor the voice flag set.
                if (!bubbleTagData.mIsBubble && !bubbleTagData.mIsVoice) {
                    pageControl.showBubbleText(svgTextareaElement.getContents(),
                            bounds.centerX(), bounds.centerY(),
                            svgTextareaElement.getFillColor(),
                            svgTextareaElement.getWeight(),
                            svgTextareaElement.getStrokeColor(),
                            svgTextareaElement.getStrokeWidth(),
                            bubbleTagData.getTypeface());
                }
            }
        }
        // Reached on a miss and after the text path, leaving the tap unconsumed.
        return false;
    }

    @Override
    public void onScaleBegin() {
        // Caching of large resources for redraw stays on for the length of a scale gesture;
        // onScaleEnd turns it off.
        svgImage.setCacheLargeResourceForRedraw(true);
    }

    @Override
    public void onScaleEnd() {
        svgImage.setCacheLargeResourceForRedraw(false);
    }

    @Override
    public void setPageSize(float width, float height) {
        pageWidth = width;
        pageHeight = height;
    }

    /**
     * Fills the nine matrix values in the order used by the Matrix index constants such as
     * MSCALE_X and MTRANS_X.
     */
    private float[] matrixToValues(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        return values;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Elements whose canDraw is false are skipped. Display copies are keyed by uniqueId, so
        // each model element gets one copy that is created on first draw and reused on later
        // frames.
        for (SvgElement e : svgImage.getElements()) {
            if (!e.canDraw()) {
                continue;
            }
            if (!displayElements.containsKey(e.getUniqueId())) {
                // On first draw a clone is scaled, then translated, drawn, and registered in both
                // the map and the hit-test list; appending keeps the hit-test list in the order
                // the copies were first drawn.
                SvgElement element = e.cloneElement();
                element.scale(scale);
                element.translate(translateX, translateY);
                element.draw(canvas);
                displayElements.put(e.getUniqueId(), element);
                elements.add(element);
            } else {
                SvgElement svgElement = displayElements.get(e.getUniqueId());
                // The copy is refreshed from the model element before the scale and translation
                // are applied again, so each frame transforms the model's current values.
                svgElement.copyWithElement(e);
                svgElement.scale(scale);
                svgElement.translate(translateX, translateY);
                svgElement.draw(canvas);
            }
        }
    }

    /**
     * Add a svg element to this layer.
     *
     * @param svgElement <code>SvgElement</code>
     */
    @Override
    public void addSvg(SvgElement svgElement) {
        Log.d("SvgLayer", "addSvg() called with: svgElement = [" + svgElement + "]");
        // indexOf relies on SvgElement's equals: an element matching one already in the image
        // counts as an update rather than an add.
        int pos = svgImage.getElements().indexOf(svgElement);
        if (pos != -1) {
            // Update path: the element is replaced in place, keeping its drawing order, and made
            // visible. hideSvg pushes a show action (4) unless the flag is set; the model then
            // receives the regenerated tag.
            svgImage.getElements().set(pos, svgElement);
            hideSvg(svgElement.getUniqueId(), false);
            if (svgElement.hasResource()) {
                ArrayList<String> resourceIds = new ArrayList<>();
                ArrayList<String> localLinks = new ArrayList<>();
                svgElement.getResources(resourceIds, localLinks);
                modelCallback.updateElement(svgElement.getUniqueId(), svgElement.tagGenerate(), resourceIds, localLinks);
            } else {
                modelCallback.updateElement(svgElement.getUniqueId(), svgElement.tagGenerate(), null, null);
            }
            invalidate();
            return;
        }
        // New path: the element is appended, so it is drawn on top. Its tag is remembered so that
        // a later addSvg(String, int, String) with the same tag text can be matched to this
        // element under a new id.
        svgImage.addElement(svgElement);
        String svgTag = svgElement.tagGenerate();
        svgTagToId.put(svgTag, svgElement.getUniqueId());
        if (!UndoRedoManager.getInstance().mIsUndoRedoAction) {
            // Action 0 stores clones rather than the live element, so later edits to the live
            // element leave the undo snapshot as it was.
            UndoRedoManager.getInstance().pushUndo(new UndoableAction(this,
                    0,
                    svgElement.cloneElement(),
                    svgElement.cloneElement()));
        }
        //create the element in the model.
        if (svgElement.hasResource()) {
            // getResources fills these two parallel lists; when the element has no resources, null
            // is passed in their place.
            ArrayList<String> resourceIds = new ArrayList<>();
            ArrayList<String> localLinks = new ArrayList<>();
            svgElement.getResources(resourceIds, localLinks);
            modelCallback.createElement(
                    svgElement.getUniqueId(),
                    svgTag,
                    svgElement.getElementType(),
                    resourceIds,
                    localLinks);
        } else {
            modelCallback.createElement(
                    svgElement.getUniqueId(),
                    svgTag,
                    svgElement.getElementType(),
                    null,
                    null);
        }
        invalidate();
    }

    @Override
    public void addSvg(List<SvgElement> svgElements) {
        Log.d("SvgLayer", "addSvg() called with: svgElements = [" + svgElements + "]");
        // Only elements already in the image are handled; any others in the list are neither added
        // nor reported.
        List<String> elementShow = new ArrayList<>();
        List<SvgElement> elementToUpdate = new ArrayList<>();
        for (SvgElement element : svgElements) {
            int pos = svgImage.getElements().indexOf(element);
            if (pos != -1) {
                svgImage.getElements().set(pos, element);
                elementShow.add(element.getUniqueId());
                elementToUpdate.add(element);
            }
        }
        for (final SvgElement element : elementToUpdate) {
            if (element.hasResource()) {
                ArrayList<String> resourceIds = new ArrayList<>();
                ArrayList<String> localLinks = new ArrayList<>();
                element.getResources(resourceIds, localLinks);
                modelCallback.updateElement(element.getUniqueId(), element.tagGenerate(), resourceIds, localLinks);
            } else {
                modelCallback.updateElement(element.getUniqueId(), element.tagGenerate(), null, null);
            }
        }
        // A single hideSvg call makes the whole batch visible and pushes one show action for it,
        // unless the flag is set, then redraws.
        hideSvg(elementShow, false);
    }

    /**
     * Add svg to layer from a tag, converting the tag to svgElements.
     *
     * @param uniqueId <code>SvgElement</code>'s id.
     * @param elementType Svg element's type.
     * @param svgTag     Svg tag that describe svgElement.
     */
    @Override
    public void addSvg(String uniqueId, int elementType, String svgTag) {
        Log.d("SvgLayer", "addSvg() called with: uniqueId = [" + uniqueId + "], elementType = [" + elementType + "], svgTag = [" + svgTag + "]");
        // A tag that this layer created itself now carries a new id: idMap drops the local element
        // without notifying the model, and the undo history remaps its ids so that the parsed
        // element below takes the element's place.
        if (svgTagToId.containsKey(svgTag)) {
            String oldId = svgTagToId.get(svgTag);
            Log.d("SvgLayer", "Detect svg uniqueId changed from " + oldId + " to " + uniqueId);
            idMap(oldId, uniqueId);
            UndoRedoManager.getInstance().idMap(oldId, uniqueId);
            svgTagToId.remove(svgTag);
        }
        try {
            // This local image shadows the field; the parsed elements are added to the field
            // through this.svgImage.
            SvgImage svgImage = SvgParser.parse(svgTag);
            for (SvgElement element : svgImage.getElements()) {
                if (element instanceof SvgGroupElement) {
                    if (!TextUtils.isEmpty(element.getId())) {
                        // Groups whose ids start with one of these three prefixes are turned into
                        // audio bubbles so that taps on them work.
                        if (element.getId().startsWith("audioBubble")
                                || element.getId().startsWith("audioTag")
                                || element.getId().startsWith("textTag")) {
                            element = ((SvgGroupElement) element).toAudioBubble();
                        }
                    }
                }
                if (element.getShapeDrawStyle() == ShapeDrawStyle.Image) {
                    String signatureFilePath = pageControl.getSignaturePath();
                    if (signatureFilePath != null) {
                        String signatureFileName = FilenameUtils.getName(signatureFilePath);
                        // The href is compared with the bare file name of the signature path; a
                        // path such as /a/b/sign.png gives sign.png.
                        if (((SvgImageElement) element).getHref().equals(signatureFileName)) {
                            element = ((SvgImageElement) element).toSignature();
                        }
                    }
                }
                if (elementType == BinderPageElementType.PAGE_ELEMENT_TYPE_ARROW) {
                    // For the arrow type the parsed element is cast to a path element, so this
                    // type expects the tag to hold a path.
                    element = ((SvgPathElement) element).toArrow();
                }
                // Every element parsed from this one tag gets the same uniqueId. Nothing here
                // pushes an undo action or calls back to the model.
                element.setUniqueId(uniqueId);
                this.svgImage.addElement(element);
                // The model callback is set before loadResources; the layer redraws when loading
                // completes, and load errors are ignored.
                element.setModelCallback(modelCallback);
                element.loadResources(new Interactor.Callback<Void>() {
                    @Override
                    public void onCompleted(Void response) {
                        invalidate();
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {

                    }
                });
            }
        } catch (XmlPullParserException e) {
            // On a parse error nothing from the tag is added.
            Log.e("SvgLayer", "addSvg", e);
        } catch (IOException e) {
            Log.e("SvgLayer", "addSvg", e);
        }
    }

    /**
     * Remove a svg element and notify the model.
     *
     * @param id <code>SvgElement</code>'s id
     */
    @Override
    public void removeSvg(String id) {
        Log.d("SvgLayer", "removeSvg() called with: id = [" + id + "]");
        // Passing false makes the removal report to the model and push a remove action.
        removeSvg(id, false);
    }

    /**
     * Returns null for a null or empty id; otherwise returns the first element with that uniqueId,
     * found by a linear search.
     */
    private SvgElement findElementById(List<SvgElement> elements, String id) {
        if (TextUtils.isEmpty(id)) {
            return null;
        }
        for (SvgElement element : elements) {
            if (id.equals(element.getUniqueId())) {
                return element;
            }
        }
        return null;
    }

    /**
     * Remove a svg element in this layer
     *
     * @param id          <code>SvgElement</code>'s id
     * @param isFromModel boolean the flag to indicate the function was called from model,
     *                    in this case SvgLayer will not call model callback
     *                    and will not push an undo action
     */
    @Override
    public void removeSvg(String id, boolean isFromModel) {
        Log.d("SvgLayer", "removeSvg() called with: id = [" + id + "], isFromModel = [" + isFromModel + "]");
        if (svgImage != null) {
            // The element is taken out of the image first; the model delete and the remove action
            // (1) happen only for local removals, and the action needs the flag clear as well.
            SvgElement element = findElementById(svgImage.getElements(), id);
            if (element != null) {
                svgImage.getElements().remove(element);
                if (!isFromModel) {
                    modelCallback.deleteElement(id);
                }
                if (!UndoRedoManager.getInstance().mIsUndoRedoAction) {
                    if (!isFromModel) {
                        // The removed element itself is stored; undo re-adds a clone of it.
                        UndoRedoManager.getInstance().pushUndo(new UndoableAction(this, 1, element, element));
                    }
                }
            }
        }
        // The display copy and its map entry are dropped in every case, so the element stops being
        // drawn and hit-tested at once.
        SvgElement element = findElementById(elements, id);
        if (element != null) {
            elements.remove(element);
        }
        displayElements.remove(id);
        invalidate();
    }

    @Override
    public void removeSvg(List<String> ids) {
        // The elements are collected before removal, because removing drops them from the image.
        List<SvgElement> svgElements = new ArrayList<>(ids.size());
        for (SvgElement svgElement : svgImage.getElements()) {
            if (ids.contains(svgElement.getUniqueId())) {
                svgElements.add(svgElement);
            }
        }
        // With the flag set, each removeSvg still deletes from the model but pushes no action of
        // its own, so the batch ends up as one undo entry.
        UndoRedoManager.getInstance().mIsUndoRedoAction = true;
        for (String id : ids) {
            removeSvg(id);
        }
        UndoRedoManager.getInstance().mIsUndoRedoAction = false;
        // The list-form undo of action 1 adds each element of this batch back.
        UndoRedoManager.getInstance().pushUndo(new UndoableAction(this, 1, svgElements, svgElements));
    }

    /**
     * Hide or show a svg element in this layer.
     *
     * @param id     <code>SvgElement</code>'s id
     * @param hidden boolean
     */
    @Override
    public void hideSvg(String id, boolean hidden) {
        Log.d("SvgLayer", "hideSvg() called with: id = [" + id + "], hidden = [" + hidden + "]");
        // Only the first element with a matching id changes; the layer redraws even when no
        // element matches.
        for (SvgElement element : svgImage.getElements()) {
            if (element.getUniqueId().equals(id)) {
                element.setHidden(hidden);
                if (!UndoRedoManager.getInstance().mIsUndoRedoAction) {
                    // Hiding records action 3 and showing records action 4, each holding the same
                    // live element.
                    UndoRedoManager.getInstance().pushUndo(new UndoableAction(this, hidden ? 3 : 4, element, element));
                }
                break;
            }
        }
        invalidate();
    }

    /**
     * Hide svg elements in this layer, the list version of <code>hideSvg</code>.
     *
     * @param ids    element ids
     * @param hidden boolean
     */
    @Override
    public void hideSvg(List<String> ids, boolean hidden) {
        Log.d("SvgLayer", "hideSvg() called with: ids = [" + ids + "], hidden = [" + hidden + "]");
        // The live elements are gathered and stored in a single batch action, so list undo and
        // redo act on these same objects.
        List<SvgElement> list = new ArrayList<>(ids.size());
        for (SvgElement element : svgImage.getElements()) {
            if (ids.contains(element.getUniqueId())) {
                list.add(element);
                element.setHidden(hidden);
            }
        }
        if (!UndoRedoManager.getInstance().mIsUndoRedoAction) {
            UndoRedoManager.getInstance().pushUndo(new UndoableAction(this, hidden ? 3 : 4, list, list));
        }
        invalidate();
    }

    @Override
    public void hideSvgElements(List<SvgElement> svgElements, boolean hidden) {
        for (SvgElement element : svgElements) {
            element.setHidden(hidden);
        }
        if (!UndoRedoManager.getInstance().mIsUndoRedoAction) {
            UndoRedoManager.getInstance().pushUndo(new UndoableAction(this, hidden ? 3 : 4, svgElements, svgElements));
        }
        invalidate();
    }

    @Override
    public SvgElement selectElementByXY(float x, float y, ShapeDrawStyle shapeDrawStyle) {
        // Searches from the last display copy to the first, so the topmost hit wins. Select and
        // Eraser match any style, and a clone is returned so that the caller's changes leave the
        // drawn copy as it is.
        for (int i = elements.size() - 1; i >= 0; i--) {
            SvgElement svgElement = elements.get(i);
            if (svgElement.testPointInPath(x, y)) {
                if (shapeDrawStyle == ShapeDrawStyle.Select
                        || shapeDrawStyle == ShapeDrawStyle.Eraser
                        || shapeDrawStyle == svgElement.getShapeDrawStyle()) {
                    return svgElement.cloneElement();
                }
            }
        }
        return null;
    }

    @Override
    public List<SvgElement> selectElementsByRect(RectF rectF, ShapeDrawStyle shapeDrawStyle) {
        // Any style other than Select yields null rather than an empty list.
        if (shapeDrawStyle != ShapeDrawStyle.Select) {
            return null;
        }
        List<SvgElement> list = new ArrayList<>();
        for (SvgElement svgElement : elements) {
            // RectF.intersect is true only when the rectangles overlap with nonzero area, so
            // bounds that just touch the selection edge are not picked.
            if (svgElement.getBounds().intersect(rectF)) {
                list.add(svgElement.cloneElement());
            }
        }
        return list;
    }

    @Override
    public void unapplyMatrix(SvgElement element) {
        Log.d("SvgLayer", "unapplyMatrix() called with: svgElement = [" + element + "]");
        element.scale(inverseScale);
        element.translate(inverseTranslateX, inverseTranslateY);
    }

    @Override
    public void setSelectCallback(SelectCallback selectCallback) {
        this.selectCallback = selectCallback;
    }

    @Override
    public void bringToFront(String id) {
        SvgElement target = null;
        for (SvgElement element : svgImage.getElements()) {
            if (element.getUniqueId().equals(id)) {
                target = element;
                break;
            }
        }
        if (target != null) {
            removeSvg(id);
            addSvg(target);
        }
        pageControl.hideSelectContextMenu();
    }

    @Override
    public void setPageControl(IPageControl pageControl) {
        this.pageControl = pageControl;

    }

    @Override
    public void setModelCallback(ModelCallback modelCallback) {
        this.modelCallback = modelCallback;
    }

    /**
     * Drops the element with the old id without notifying the model.
     *
     * @param oldId the previous id
     * @param newId the new id
     */
    @Override
    public void idMap(String oldId, String newId) {
        // With isFromModel true no undo action is pushed either; only the old id is used here.
        removeSvg(oldId, true);
    }

    @Override
    public void onSignatureSaved(String localPath) {
        // A signature whose href equals the saved file's name is pointed at the new local path,
        // and its redraw cache is turned off.
        for (SvgElement element : this.svgImage.getElements()) {
            if (element.getShapeDrawStyle() == ShapeDrawStyle.Signature) {
                SvgSignatureElement svgSignatureElement = (SvgSignatureElement) element;
                if (FilenameUtils.getName(localPath).equals(svgSignatureElement.getHref())) {
                    svgSignatureElement.setCacheLargeResourceForRedraw(false);
                    svgSignatureElement.setLocalLink(localPath);
                }
            }
        }
        invalidate();
    }

    /**
     * Called when the display matrix changes; stores its scale and translation and their inverse.
     *
     * @param matrix the new display matrix
     */
    @Override
    public void onDisplayMatrixChanged(Matrix matrix) {
        Log.d("SvgLayer", "onDisplayMatrixChanged() called with: displayMatrix = [" + matrix + "]");
        this.displayMatrix = matrix;
        float[] values = matrixToValues(displayMatrix);
        // With a matrix that scales by 1.5 and translates by (20, 40), scale becomes 1.5 and the
        // translation (20, 40).
        scale = values[Matrix.MSCALE_X];
        translateX = values[Matrix.MTRANS_X];
        translateY = values[Matrix.MTRANS_Y];

        // Matrix.invert leaves the target unchanged when the matrix cannot be inverted, giving an
        // inverse scale of 1 and a translation of 0. For the 1.5 example the inverse is about
        // 0.667 with a translation of about (-13.33, -26.67).
        Matrix invertMatrix = new Matrix();
        if (displayMatrix != null) {
            displayMatrix.invert(invertMatrix);
            float[] iValues = matrixToValues(invertMatrix);
            inverseScale = iValues[Matrix.MSCALE_X];
            inverseTranslateX = iValues[Matrix.MTRANS_X];
            inverseTranslateY = iValues[Matrix.MTRANS_Y];
        }
        // The redraw rebuilds every display copy with the new transform.
        invalidate();
    }

    /**
     * Swaps in the given element at the position of the equal element, without reporting to the
     * model or pushing an action; if no element matches, nothing changes.
     */
    private void replaceElement(SvgElement svgElement) {
        int pos = svgImage.getElements().indexOf(svgElement);
        if (pos != -1) {
            svgImage.getElements().set(pos, svgElement);
            invalidate();
        }
    }

    /**
     * Undo the selected action
     *
     * @param action      the selected action type: 0 add / 1 remove / 2 update / 3 hide / 4 show.
     * @param oldElement  for add / update / hide / show
     *                    is the current svgElement in list, for remove is the svgElement need to restore.
     */
    @Override
    public void undo(int action, SvgElement oldElement) {
        // Each case goes through the public methods, so model calls happen as usual, and those
        // methods push no new action while the undo manager has the flag set. Codes outside 0 to 4
        // do nothing.
        switch (action) {
            case 0:
                removeSvg(oldElement.getUniqueId());
                break;
            case 1:
                // A clone is re-added; since the removed element is no longer in the image, it
                // takes addSvg's new-element path and is created in the model again.
                addSvg(oldElement.cloneElement());
                break;
            case 2:
                replaceElement(oldElement);
                break;
            case 3:
                hideSvg(oldElement.getUniqueId(), false);
                break;
            case 4:
                hideSvg(oldElement.getUniqueId(), true);
                break;
        }
    }

    /**
     * Undo the selected actions
     *
     * @param action          the action type, only 1 remove / 3 hide / 4 show are supported.
     * @param oldElementList  list of current elements in list.
     */
    @Override
    public void undo(int action, List<SvgElement> oldElementList) {
        // Only remove, hide and show have list forms; add and update are logged and skipped.
        switch (action) {
            case 0:
            case 2:
                Log.w("SvgLayer", "Can't support list operation for ADD / UPDATE");
                break;
            case 1:
                for (SvgElement element : oldElementList) {
                    // Each restored clone is made visible before it is re-added.
                    SvgElement restored = element.cloneElement();
                    restored.setHidden(false);
                    addSvg(restored);
                }
                break;
            case 3:
                hideSvgElements(oldElementList, false);
                break;
            case 4:
                hideSvgElements(oldElementList, true);
                break;
        }
    }

    /**
     * Redo the selected action
     * @param action      the selected action type: 0 add / 1 remove / 2 update / 3 hide / 4 show.
     * @param newElement  for add / update / show is the new svgElement to restore,
     *                    for remove is the current svgElement in list.
     */
    @Override
    public void redo(int action, SvgElement newElement) {
        // Mirrors undo: add re-adds a clone, remove deletes by id, and hide and show set the
        // opposite visibility to undo's.
        switch (action) {
            case 0:
                addSvg(newElement.cloneElement());
                break;
            case 1:
                removeSvg(newElement.getUniqueId());
                break;
            case 2:
                replaceElement(newElement);
                break;
            case 3:
                hideSvg(newElement.getUniqueId(), true);
                break;
            case 4:
                hideSvg(newElement.getUniqueId(), false);
                break;
        }
    }

    /**
     * Redo the selected actions
     *
     * @param action          the action type, only 1 remove / 3 hide / 4 show are supported.
     * @param newElementList  list of new elements need to restore.
     */
    @Override
    public void redo(int action, List<SvgElement> newElementList) {
        // The remove case deletes each element by id in turn, reporting each deletion to the
        // model.
        switch (action) {
            case 0:
            case 2:
                Log.w("SvgLayer", "Can't support list operation for ADD / UPDATE");
                break;
            case 1:
                for (SvgElement element : newElementList) {
                    removeSvg(element.getUniqueId());
                }
                break;
            case 3:
                hideSvgElements(newElementList, true);
                break;
            case 4:
                hideSvgElements(newElementList, false);
                break;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // A player that is still playing is stopped before it is released.
        super.onDetachedFromWindow();
        // The player is stopped and released.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
