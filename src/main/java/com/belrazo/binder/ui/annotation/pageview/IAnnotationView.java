package com.belrazo.binder.ui.annotation.pageview;

import android.graphics.Bitmap;

import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.binder.ui.annotation.model.TextTagData;
import com.belrazo.binder.ui.annotation.pageview.control.IPageControl;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.ModelCallback;

import java.io.InputStream;

/**
 * An annotatable page: its background, the page's SVG elements, and the annotation tools working
 * on them.
 */
public interface IAnnotationView {

    void setPrimary(boolean primary);

    /**
     * Maps a point in place: from page to view coordinates when forDisplay is true, the other way
     * otherwise.
     */
    void mapPoint(float[] point, boolean forDisplay);

    int[] getBitmapSizeForPDFRender();

    void setPageSize(float width, float height);

    void setColor(int color);

    void showBackground(String path);

    void showBackground(String path, int degrees);

    void showBackground(InputStream inputStream);

    void showBackground(Bitmap bitmap);

    void showBackground(Bitmap bitmap, boolean resetSupp);

    void addSvg(String id, int elementType, String svgTag);

    void deleteSvg(String id);

    void startAnnotationWithShapeDrawTool(ShapeDrawStyle shapeDrawStyle);

    void stopAnnotation();

    void setShapeDrawTool(ShapeDrawStyle shapeDrawStyle);

    void editSelectedElement();

    void bringSelectedElementToFront();

    void setStrokeColor(Integer strokeColor);

    void setStrokeWidth(float strokeWidth);

    void setFillColor(Integer fillColor);

    void setFontSize(float fontSize);

    void deleteSelectedElement();

    void doneSelectedElement();

    void setPageControl(IPageControl pageControl);

    void setModelCallback(ModelCallback modelCallback);

    void undo();

    void redo();

    void addImage(String imageLocalLink);

    void onSignatureSaved();

    void onAudioBubbleSaved(BubbleTagData bubbleTagData);

    void setTextTagData(TextTagData textTagData);

    void doneEditText();

    boolean isScaled();

    /**
     * The element known locally as oldId was stored by the model as newId.
     */
    void idMap(String oldId, String newId);
}
