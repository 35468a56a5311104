package com.belrazo.binder.ui.annotation.pageview.layer.drawer;

import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.am.svg.SvgElement;
import com.belrazo.binder.ui.annotation.model.TextTagData;
import com.belrazo.binder.ui.annotation.pageview.control.IPageControl;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.DrawCallback;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.MovableCallback;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.SelectCallback;
import com.belrazo.binder.ui.annotation.pageview.undo.Undoable;

/**
 * One annotation tool: turns touches and gestures into the element it draws or edits, in view
 * coordinates.
 */
public interface IDrawer {

    TouchResult onTouchEvent(MotionEvent event);

    void draw(Canvas canvas);

    boolean scaleTo(float totalScale, float scaleCenterX, float scaleCenterY, float factor);

    boolean scrollBy(float dx, float dy);

    boolean doubleTap(float x, float y);

    boolean rotate(int angle);

    boolean isSupportGestureDetect();

    /**
     * Whether the tool uses the stroke colour and width settings.
     */
    boolean isSupportStokeSetting();

    boolean isSelectable();

    SvgElement getCurrentSvgElement();

    void drawSelectedSvgElement(SvgElement svgElement);

    void clear();

    void reset();

    void setDrawCallback(DrawCallback drawCallback);

    void setSelectCallback(SelectCallback selectCallback);

    void setMovableCallback(MovableCallback movableCallback);

    void setPageControl(IPageControl pageControl);

    void setUndoable(Undoable undoable);

    void setStrokeColor(Integer strokeColor);

    void setStrokeWidth(float strokeWidth);

    void setFillColor(Integer fillColor);

    void setFontSize(float fontSize);

    void setTextTagData(TextTagData textTagData);

    void setDrawableRectF(RectF drawableRectF);
}
