package com.belrazo.binder.ui.page.image;

import com.belrazo.binder.model.entity.BinderPageElement;
import com.belrazo.binder.ui.page.PageView;

import java.util.List;

/**
 * View of an image or whiteboard page: its background and the annotation elements on it.
 */
public interface ImagePageView extends PageView {
    /**
     * Shows a plain white background of the page size (whiteboard pages have no image).
     */
    void showWhiteBoardBackground();

    void showBackground(String path, int angle);

    void showElements(List<BinderPageElement> elements);

    void addElements(List<BinderPageElement> elements);

    void updateElements(List<BinderPageElement> elements);

    void deleteElements(List<BinderPageElement> elements);

    /**
     * A locally created element got its server id.
     */
    void idMap(String oldId, String newId);
}
