package com.belrazo.binder.ui.annotation.pageview.layer.callback;

import com.belrazo.binder.model.interactor.Interactor;

import java.util.List;

/**
 * The page model as the annotation layers see it: element tags are created, updated and deleted
 * by id, and resource files are found by element id and resource name.
 */
public interface ModelCallback {

    void createElement(String id, String svgTag, int elementType, List<String> names, List<String> paths);

    void updateElement(String id, String svgTag, List<String> names, List<String> paths);

    void deleteElement(String id);

    void getResourcePath(String id, String name, Interactor.Callback<String> callback);
}
