package com.belrazo.binder.ui.annotation.pageview.layer.callback;

import android.graphics.RectF;

import com.am.svg.SvgElement;

/**
 * Asked by the tools to select or erase committed elements.
 */
public interface SelectCallback {

    void selectElementByXY(float x, float y);

    void selectElementByRect(RectF rect);

    void eraseElementByXY(float x, float y);

    void eraseElementById(String id);

    void doubleTapSelect(SvgElement element);
}
