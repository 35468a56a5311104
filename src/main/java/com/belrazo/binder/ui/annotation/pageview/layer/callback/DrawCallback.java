package com.belrazo.binder.ui.annotation.pageview.layer.callback;

/**
 * Told by the drawing tools when the element being drawn is finished or needs a redraw.
 */
public interface DrawCallback {

    void onDrawFinished();

    void invalidateDrawLayer();
}
