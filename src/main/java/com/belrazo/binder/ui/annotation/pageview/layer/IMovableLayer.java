package com.belrazo.binder.ui.annotation.pageview.layer;

import com.am.svg.SVGTextareaElement;
import com.belrazo.binder.ui.annotation.pageview.control.IPageControl;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.DrawCallback;

/**
 * Layer hosting the text box in which a text element is typed.
 */
public interface IMovableLayer {

    void setDrawCallback(DrawCallback callback);

    void setPageControl(IPageControl control);

    void startEditText(SVGTextareaElement textElement);

    void refreshEditText();

    void doneEdit();
}
