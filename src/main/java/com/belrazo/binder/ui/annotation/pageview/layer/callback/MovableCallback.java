package com.belrazo.binder.ui.annotation.pageview.layer.callback;

import com.am.svg.SVGTextareaElement;

/**
 * Asked by the text tool to open or refresh the text box for a text element.
 */
public interface MovableCallback {

    void startEditText(SVGTextareaElement element);

    void refreshEditText();
}
