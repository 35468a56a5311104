package com.belrazo.binder.ui.annotation.pageview.layer.drawer;

import com.am.svg.SvgElement;

/**
 * Base of the drawers that select an element first and then edit it, keeping the element as it
 * was before the edit for undo.
 *
 * @param <T> the kind of element the drawer works on
 */
public abstract class SimpleShapeDrawerBase<T extends SvgElement> extends DrawerBase<T> {

    /** The element before the current edit. */
    protected SvgElement mOldSvgElement;

    /** True until an element is selected; touches then edit it. */
    protected boolean mIsFirstTimeSelected = true;

    @Override
    public void reset() {
        super.reset();
        mOldSvgElement = null;
        mIsFirstTimeSelected = true;
    }
}
