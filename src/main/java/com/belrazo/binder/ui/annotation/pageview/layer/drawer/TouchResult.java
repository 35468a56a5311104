package com.belrazo.binder.ui.annotation.pageview.layer.drawer;

import android.graphics.Rect;

/**
 * What a drawer did with a touch: whether it used it, whether the layer must redraw (only
 * mDirtyRect when set) and whether the selection menu should show.
 */
public class TouchResult {
    public boolean mIsHandled;
    public boolean mIsDrawRequired;
    public boolean mIsShowSelectContextMenu;
    public Rect mDirtyRect;
}
