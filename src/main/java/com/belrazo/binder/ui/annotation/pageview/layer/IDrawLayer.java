package com.belrazo.binder.ui.annotation.pageview.layer;

import android.view.MotionEvent;

import com.am.svg.SvgElement;
import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.binder.ui.annotation.model.TextTagData;
import com.belrazo.binder.ui.annotation.pageview.control.IPageControl;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.DrawCallback;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.MovableCallback;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.SelectCallback;

import java.util.List;

/**
 * Layer where the current tool draws or edits elements before they are committed.
 */
public interface IDrawLayer extends ILayer {

    void setDrawCallback(DrawCallback drawCallback);

    void setSelectCallback(SelectCallback selectCallback);

    void setMovableCallback(MovableCallback movableCallback);

    void setShapeDrawTool(ShapeDrawStyle shapeDrawStyle);

    void setShapeDrawTool(ShapeDrawStyle shapeDrawStyle, boolean isDoubleTapTriggered);

    ShapeDrawStyle getShapeDrawTool();

    void setStrokeColor(Integer strokeColor);

    void setStrokeWidth(float strokeWidth);

    void setFillColor(Integer fillColor);

    void setFontSize(float size);

    void editSelectedElement(SvgElement svgElement);

    void editSelectedElement(List<SvgElement> elements);

    void clear();

    void setPageControl(IPageControl pageControl);

    void resetDrawer();

    void addImage(String path);

    SvgElement getCurrentSvgElement();

    List<SvgElement> getCurrentSvgElements();

    boolean isSupportGestureDetect();

    boolean handleTouchEvent(MotionEvent event);

    void onAudioBubbleSaved(BubbleTagData bubbleTagData);

    void setTextTagData(TextTagData textTagData);
}
