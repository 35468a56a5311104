package com.belrazo.binder.ui.annotation.pageview.layer;

import android.graphics.RectF;

import com.am.svg.SvgElement;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.binder.ui.annotation.pageview.control.IPageControl;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.ModelCallback;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.SelectCallback;

import java.util.List;

/**
 * Layer holding the committed elements of a page, kept in step with the model.
 */
public interface ISvgLayer extends ILayer {

    void addSvg(SvgElement svgElement);

    void addSvg(List<SvgElement> svgElements);

    void addSvg(String uniqueId, int elementType, String svgTag);

    void removeSvg(String id);

    void removeSvg(String id, boolean isFromModel);

    void removeSvg(List<String> ids);

    void hideSvg(String id, boolean hidden);

    void hideSvg(List<String> ids, boolean hidden);

    void hideSvgElements(List<SvgElement> svgElements, boolean hidden);

    SvgElement selectElementByXY(float x, float y, ShapeDrawStyle shapeDrawStyle);

    List<SvgElement> selectElementsByRect(RectF rectF, ShapeDrawStyle shapeDrawStyle);

    void unapplyMatrix(SvgElement element);

    void setSelectCallback(SelectCallback selectCallback);

    void bringToFront(String id);

    void setPageControl(IPageControl pageControl);

    void setModelCallback(ModelCallback modelCallback);

    void idMap(String oldId, String newId);

    void onSignatureSaved(String localPath);
}
