package com.belrazo.binder.ui.annotation.pageview.undo;

import com.am.svg.SvgElement;

import java.util.List;

/**
 * One entry of the undo history: the layer that did it, the action type (0 add, 1 remove,
 * 2 update, 3 hide, 4 show) and the element, or elements, before and after.
 */
public class UndoableAction {
    public Undoable mLayer;
    public int mType;
    public SvgElement mOldSvgElement;
    public SvgElement mNewSvgElement;
    public List<SvgElement> mOldSvgElementList;
    public List<SvgElement> mNewSvgElementList;

    public UndoableAction(Undoable layer, int type, SvgElement oldSvgElement, SvgElement newSvgElement) {
        mLayer = layer;
        mType = type;
        mOldSvgElement = oldSvgElement;
        mNewSvgElement = newSvgElement;
    }

    public UndoableAction(Undoable layer, int type, List<SvgElement> oldSvgElementList,
                          List<SvgElement> newSvgElementList) {
        mLayer = layer;
        mType = type;
        mOldSvgElementList = oldSvgElementList;
        mNewSvgElementList = newSvgElementList;
    }

    @Override
    public String toString() {
        return "UndoableAction{layer=" + mLayer.getClass().getSimpleName() + ", type=" + mType
                + ", old=" + (mOldSvgElementList != null ? mOldSvgElementList : mOldSvgElement)
                + ", new=" + (mNewSvgElementList != null ? mNewSvgElementList : mNewSvgElement) + "}";
    }
}
