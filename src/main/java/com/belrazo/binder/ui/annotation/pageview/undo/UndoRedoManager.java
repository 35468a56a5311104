/*
 * Keeps one shared pair of undo and redo stacks of UndoableAction records for page annotation
 * edits, and replays each action on the layer it holds. pushUndo records an edit and drops the
 * redo history. undo moves the top action to the redo stack and restores its old elements; redo
 * moves it back and applies the new ones. After each change, the page control, when set, learns
 * whether undo and redo are available.
 */
package com.belrazo.binder.ui.annotation.pageview.undo;

import android.util.Log;

import com.am.svg.SvgElement;
import com.belrazo.binder.ui.annotation.pageview.control.IPageControl;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

public class UndoRedoManager {

    /**
     * True only while undo or redo runs; a pushUndo made in that window keeps the redo stack
     * instead of clearing it.
     */
    public boolean mIsUndoRedoAction = false;

    /**
     * Optional; when null, stack changes are not reported to any control.
     */
    public IPageControl mPageControl;

    private Deque<UndoableAction> undoStack;

    private Deque<UndoableAction> redoStack;

    /**
     * Created eagerly when the class loads, so every caller of getInstance shares these stacks.
     */
    private static UndoRedoManager instance = new UndoRedoManager();

    public static UndoRedoManager getInstance() {
        return instance;
    }

    private UndoRedoManager() {
        undoStack = new ArrayDeque<>();
        redoStack = new ArrayDeque<>();
    }

    /**
     * Pushes an {@link UndoableAction} onto the undo stack.
     *
     * @param undoableAction
     *            The action to push
     */
    public void pushUndo(UndoableAction undoableAction) {
        Log.d("UndoRedoManager", "pushUndo() called with: undoableAction = [" + undoableAction
                + "]");
        // A new edit discards the redo history, so an older undone action cannot be replayed over it.
        if (!mIsUndoRedoAction) {
            redoStack.clear();
        }
        undoStack.push(undoableAction);
        updateUndoRedoState();
    }

    /**
     * Get the last UndoableAction on the undo stack
     *
     */
    public UndoableAction getLastUndo() {
        if (!undoStack.isEmpty()) {
            return undoStack.peek();
        }
        return null;
    }

    /**
     * Get the last UndoableAction on the Redo stack
     *
     */
    public UndoableAction getLastRedo() {
        if (!redoStack.isEmpty()) {
            return redoStack.peek();
        }
        return null;
    }

    /**
     * The undo stack must not be empty, since ArrayDeque.pop throws NoSuchElementException, so
     * callers check canUndo first. The action moves to the redo stack before the layer is called,
     * and both the single old element and a non-empty old list are restored when present.
     */
    public void undo() {
        mIsUndoRedoAction = true;
        UndoableAction action = undoStack.pop();
        Log.d("UndoRedoManager", "undo: " + action);
        redoStack.push(action);
        Undoable layer = action.mLayer;
        if (action.mOldSvgElement != null) {
            layer.undo(action.mType, action.mOldSvgElement);
        }
        if (action.mOldSvgElementList != null && action.mOldSvgElementList.size() > 0) {
            layer.undo(action.mType, action.mOldSvgElementList);
        }
        updateUndoRedoState();
        mIsUndoRedoAction = false;
    }

    /**
     * Needs a non-empty redo stack. Only one branch is applied: the single new element when set,
     * otherwise a non-empty new element list.
     */
    public void redo() {
        mIsUndoRedoAction = true;
        UndoableAction action = redoStack.pop();
        Log.d("UndoRedoManager", "redo: " + action);
        undoStack.push(action);
        Undoable layer = action.mLayer;
        if (action.mNewSvgElement != null) {
            layer.redo(action.mType, action.mNewSvgElement);
        } else if (action.mNewSvgElementList != null && action.mNewSvgElementList.size() > 0) {
            layer.redo(action.mType, action.mNewSvgElementList);
        }

        updateUndoRedoState();
        mIsUndoRedoAction = false;
    }

    public boolean canUndo() {
        return !undoStack.isEmpty();
    }

    public boolean canRedo() {
        return !redoStack.isEmpty();
    }

    private void updateUndoRedoState() {
        if (mPageControl != null) {
            mPageControl.setUndoEnabled(canUndo());
            mPageControl.setRedoEnabled(canRedo());
        }
    }

    public void reset() {
        undoStack.clear();
        redoStack.clear();
        updateUndoRedoState();
    }

    /**
     * A null oldId or element changes nothing; otherwise the element takes newId only when its
     * current id equals oldId.
     */
    private void replaceElementId(SvgElement element, String oldId, String newId) {
        if (oldId != null && element != null && oldId.equals(element.getUniqueId())) {
            element.setUniqueId(newId);
        }
    }

    private void replaceIdsInIterator(Iterator<UndoableAction> iterator, String oldId,
            String newId) {
        while (iterator.hasNext()) {
            UndoableAction action = iterator.next();
            replaceElementId(action.mOldSvgElement, oldId, newId);
            replaceElementId(action.mNewSvgElement, oldId, newId);
        }
    }

    /**
     * Checks only the single old and new elements of each action, in both stacks; element lists
     * are left as they are.
     */
    public void idMap(String oldId, String newId) {
        replaceIdsInIterator(undoStack.iterator(), oldId, newId);
        replaceIdsInIterator(redoStack.iterator(), oldId, newId);
    }
}
