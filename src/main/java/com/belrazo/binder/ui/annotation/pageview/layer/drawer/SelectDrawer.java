/*
 * Lets the user select annotation elements by tapping one or by dragging a rectangle over several.
 * The selected element, its handles, or the whole group can then be moved, and each finished move
 * is pushed as an undoable action. onTouchEvent routes to onSelectTouch while mIsFirstTimeSelected
 * is true and to onEditTouch after that. In edit mode, a down that hits nothing clears the
 * selection and replays that same event through onSelectTouch. A single selection lives in
 * mSvgElement and a group in selectedElements. Snapshots from saveOldState at the down are paired
 * with the state at the up in pushUndoAction. draw paints the rubber band while dragging, plus the
 * selection and the group's union bounds.
 */
package com.belrazo.binder.ui.annotation.pageview.layer.drawer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.am.svg.SvgElement;
import com.belrazo.binder.ui.annotation.pageview.undo.UndoRedoManager;
import com.belrazo.binder.ui.annotation.pageview.undo.UndoableAction;

import java.util.ArrayList;
import java.util.List;

public class SelectDrawer extends SimpleShapeDrawerBase<SvgElement> {
    // move
    private float lastX = -1;
    /**
     * Paired with lastX, whose -1 means no drag anchor; the current values hold the latest pointer
     * so each move translates by the difference.
     */
    private float lastY;
    private float currentX;
    private float currentY;
    /**
     * Set by a down inside a handle of the single element; while set, move and up reshape it
     * through moveHandle instead of translating, and an up clears it.
     */
    private boolean isHandleDragging = false;

    private List<SvgElement> selectedElements = new ArrayList<>();  //select by select rect
    /**
     * Clones of the group taken when a drag starts; they become the "before" side of the group
     * undo step.
     */
    private List<SvgElement> originalElements = new ArrayList<>();
    private RectF selectRect = new RectF();  //for mouse select, click and drag a rect
    /**
     * Union of the group's bounds; null whenever no group is selected.
     */
    private RectF selectedBounds;          //select by select rect
    private Paint selectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * True only while the rubber band is past the size threshold, so draw shows it only during a
     * real drag.
     */
    private boolean isSelecting = false;

    /**
     * Translucent blue (alpha 64 of 255) is used both for the rubber band and for the group
     * bounds.
     */
    public SelectDrawer() {
        selectPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        selectPaint.setStrokeWidth(5f);
        selectPaint.setColor(Color.BLUE);
        selectPaint.setAlpha(64);
    }

    private void onSelectTouch(MotionEvent event) {
        mTouchResult.mIsDrawRequired = false;
        mTouchResult.mIsShowSelectContextMenu = false;
        // A snapshot of the current element is retaken before every event, so it reflects the
        // state before this touch.
        mOldSvgElement = null;
        if (mSvgElement != null) {
            mOldSvgElement = mSvgElement.cloneElement();
        }
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // A down collapses the rectangle onto the touch point; moves then stretch only its
            // right and bottom edges.
            selectRect.left = event.getX();
            selectRect.top = event.getY();
            selectRect.right = event.getX();
            selectRect.bottom = event.getY();
            break;
        case MotionEvent.ACTION_UP:
            //first should check if the select rect is too small, we will only select by touch position instead of select by select rect.
            isSelecting = false;
            // A rectangle no larger than 20 in either direction counts as a tap, so selection
            // falls back to the element under the finger.
            if (!isSelectRectLarge()) {
                mSelectCallback.selectElementByXY(event.getX(), event.getY());
                if (mSvgElement != null) {
                    mTouchResult.mIsHandled = true;
                }
                mTouchResult.mIsShowSelectContextMenu = true;

                // A tap that hit something drops any group state, so only one selection mode is
                // active; clearing mIsFirstTimeSelected sends later events to onEditTouch.
                if (mSvgElement != null) {
                    selectedElements.clear();
                    originalElements.clear();
                    selectRect = new RectF();
                    selectedBounds = null;

                    mTouchResult.mIsHandled = true;
                    mSvgElement.setCacheLargeResourceForRedraw(true);

                    mIsFirstTimeSelected = false;

                    drawRequired();
                }
            } else {
                //now we select all elements that intersects with the select rect.
                mSelectCallback.selectElementByRect(selectRect);
                // When the callback left elements in the group list, the single selection is
                // cleared so the edit code takes the group branch.
                if (selectedElements != null && selectedElements.size() > 0) {
                    mOldSvgElement = null;
                    mSvgElement = null;

                    updateSelectedBounds();
                    mTouchResult.mIsShowSelectContextMenu = true;

                    for (SvgElement element : selectedElements) {
                        element.setCacheLargeResourceForRedraw(true);
                    }
                    mIsFirstTimeSelected = false;
                    drawRequired();
                }
            }
            break;
        case MotionEvent.ACTION_MOVE:
            selectRect.right = event.getX();
            selectRect.bottom = event.getY();
            //if rect is large enough, we can now say draw required,
            // then ondraw, we can draw a select rect to inform user select area
            if (isSelectRectLarge()) {
                // Once the threshold is passed, each move redraws so the rubber band follows the
                // finger.
                isSelecting = true;
                drawRequired();
            }
            break;
        default:
            break;
        }
    }

    /**
     * A down is tested in priority order: handles of the single element, then its path, then the
     * group bounds; each hit snapshots state for undo.
     */
    private void onEditTouch(MotionEvent event) {
        mTouchResult.mIsDrawRequired = false;
        mTouchResult.mIsHandled = false;
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            if (mSvgElement != null) {
                if (mSvgElement.testPointInHandles(new PointF(event.getX(), event.getY()))) {
                    isHandleDragging = true;
                    mTouchResult.mIsHandled = true;
                    saveOldState();
                } else if (mSvgElement.testPointInPath(event.getX(), event.getY())) {
                    lastX = event.getX();
                    lastY = event.getY();
                    saveOldState();
                    mTouchResult.mIsHandled = true;
                }
            } else if (selectedElements != null && selectedElements.size() > 0 && selectedBounds.contains(event.getX(), event.getY())) {
                //in select by select rect mode
                mTouchResult.mIsHandled = true;
                lastX = event.getX();
                lastY = event.getY();
                saveOldState();
            }

            // A miss closes any current selection through the draw callback, wipes all selection
            // state, and replays this down through onSelectTouch to start a new selection.
            if (!mTouchResult.mIsHandled) {
                lastX = -1;
                if (mSvgElement != null) {
                    mDrawCallback.onDrawFinished();
                } else if (selectedElements != null && selectedElements.size() > 0) {
                    mDrawCallback.onDrawFinished();
                }

                mSvgElement = null;
                mOldSvgElement = null;
                selectedElements.clear();
                originalElements.clear();
                selectRect = new RectF();
                selectedBounds = null;

                onSelectTouch(event);
            }
            break;
        case MotionEvent.ACTION_MOVE:
        // Move and up share the drag code, so the last pointer position is applied on release as
        // well.
        case MotionEvent.ACTION_UP:
            //menu should not shown up when move an annotation
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                mTouchResult.mIsShowSelectContextMenu = false;
            }
            if (mSvgElement != null) {
                // Dragging a handle takes precedence over moving the whole element.
                if (isHandleDragging && isPointValid(event)) {
                    mSvgElement.moveHandle(event.getX(), event.getY());
                    drawRequired();
                } else if (isPointValid(event) && lastX != -1) {
                    currentX = event.getX();
                    currentY = event.getY();

                    // The element moves by the change since the previous event: from (50,80) to
                    // (58,77), it moves by (8,-3).
                    mSvgElement.translate(currentX - lastX, currentY - lastY);

                    lastX = currentX;
                    lastY = currentY;
                    drawRequired();
                }
                // Releasing restores the context menu, ends any handle drag and records the edit
                // for undo.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    mTouchResult.mIsShowSelectContextMenu = true;
                    isHandleDragging = false;
                    mTouchResult.mIsHandled = true;
                    pushUndoAction();
                }
            } else if (selectedElements != null && selectedElements.size() > 0) {
                //in select by select rect mode
                if (isPointValid(event)) {
                    currentX = event.getX();
                    currentY = event.getY();
                    // Every group member is moved by the same delta, so their layout relative to
                    // each other is kept.
                    for (SvgElement element : selectedElements) {
                        element.translate(currentX - lastX, currentY - lastY);
                    }

                    lastX = currentX;
                    lastY = currentY;
                    drawRequired();
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    mTouchResult.mIsShowSelectContextMenu = true;
                    mTouchResult.mIsHandled = true;
                    pushUndoAction();
                }
            }
            break;
        default:
            break;
        }
    }

    private void pushUndoAction() {
        // Nothing is recorded while the manager is itself replaying an undo or redo.
        if (!UndoRedoManager.getInstance().mIsUndoRedoAction) {
            if (mSvgElement != null) {
                // Relies on mOldSvgElement from saveOldState at the down; the stored pair is
                // copies of the before and after states.
                UndoRedoManager.getInstance().pushUndo(
                        new UndoableAction(mUndoable, 2, mOldSvgElement.cloneElement(),
                                mSvgElement.cloneElement()));
            } else if (selectedElements != null && selectedElements.size() > 0) {
                // For a group, copies of the snapshots from the down are paired with copies of the
                // current members.
                List<SvgElement> oldElements = new ArrayList<>(originalElements.size());
                for (SvgElement element : originalElements) {
                    oldElements.add(element.cloneElement());
                }
                List<SvgElement> newElements = new ArrayList<>(selectedElements.size());
                for (SvgElement element : selectedElements) {
                    newElements.add(element.cloneElement());
                }
                UndoRedoManager.getInstance()
                        .pushUndo(new UndoableAction(mUndoable, 2, oldElements, newElements));
            }
        }
    }

    private void saveOldState() {
        if (mSvgElement != null) {
            // Both kinds of snapshot are taken independently, each only when its selection exists.
            mOldSvgElement = mSvgElement.cloneElement();
        }
        if (selectedElements != null && selectedElements.size() > 0) {
            originalElements.clear();
            for (SvgElement element : selectedElements) {
                originalElements.add(element.cloneElement());
            }
        }
    }

    @Override
    public TouchResult onTouchEvent(MotionEvent event) {
        // Routes each event: select mode until a selection is made, edit mode after that.
        if (mIsFirstTimeSelected) {
            onSelectTouch(event);
        } else {
            onEditTouch(event);
        }

        return mTouchResult;
    }

    @Override
    public void draw(Canvas canvas) {
        // The rubber band is painted only during an active drag past the threshold.
        if (isSelecting && isSelectRectLarge()) {
            canvas.drawRect(selectRect, selectPaint);
        }
        if (mSvgElement != null) {
            mSvgElement.drawSelected(canvas);
        }
        if (selectedElements != null && selectedElements.size() > 0) {
            // The bounds are recomputed every frame because the members may have moved since the
            // last one.
            updateSelectedBounds();
            for (SvgElement element : selectedElements) {
                element.drawSelected(canvas);
            }
            canvas.drawRect(selectedBounds, selectPaint);
        }
    }

    @Override
    public boolean isSelectable() {
        return true;
    }

    @Override
    public boolean isSupportGestureDetect() {
        return true;
    }

    @Override
    public boolean scrollBy(float x, float y){
        if(mSvgElement != null){
            return true;
        }
        else{
            return true;
        }
    }

    @Override
    public boolean scaleTo(float totalScale, float scaleCenterX, float scaleCenterY, float factor) {
        // Nothing is scaled; this only reports whether any selection exists.
        if (null != mSvgElement || (null != selectedElements && selectedElements.size() > 0)) {
            return true;
        }
        return false;
    }

    public List<SvgElement> getSvgElements() {
        return selectedElements;
    }

    public void setSvgElements(List<SvgElement> svgElements) {
        // Stores the given list itself, so later clear calls in this class also empty the caller's
        // list.
        this.selectedElements = svgElements;
    }

    public RectF getDrawRectF() {
        // Null unless a group selection is active.
        return selectedBounds;
    }

    private boolean isSelectRectLarge() {
        // The threshold is 20 on either axis: a drag from (100,100) to (130,105) has width 30 and
        // counts as large, while one to (110,110) does not.
        return selectRect.width() > 20 || selectRect.height() > 20;
    }
    
    
    @Override
    public void reset() {
        super.reset();
        // Also clears group and rubber-band state, which the base reset does not hold.
        selectedBounds = null;
        selectedElements.clear();
        originalElements.clear();
        selectRect = new RectF();
    }

    /**
     * Recomputes the union of the bounds of all selected elements.
     */
    private void updateSelectedBounds() {
        // The first element's bounds object becomes selectedBounds, and later bounds are merged
        // into it: (0,0,10,10) and (5,5,20,15) give (0,0,20,15). An empty list leaves the previous
        // value as it was.
        if (selectedElements != null && selectedElements.size() > 0) {
            boolean isFirst = true;
            for (SvgElement element : selectedElements) {
                if (isFirst) {
                    selectedBounds = element.getBounds();
                    isFirst = false;
                } else {
                    selectedBounds.union(element.getBounds());
                }
            }
        }
    }
}
