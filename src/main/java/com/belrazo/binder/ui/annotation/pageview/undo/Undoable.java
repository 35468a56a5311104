package com.belrazo.binder.ui.annotation.pageview.undo;

import com.am.svg.SvgElement;

import java.util.List;

/**
 * A layer that can undo and redo its actions. Action types: 0 add, 1 remove, 2 update, 3 hide,
 * 4 show.
 */
public interface Undoable {

    void undo(int type, SvgElement oldSvgElement);

    void undo(int type, List<SvgElement> oldSvgElementList);

    void redo(int type, SvgElement newSvgElement);

    void redo(int type, List<SvgElement> newSvgElementList);
}
