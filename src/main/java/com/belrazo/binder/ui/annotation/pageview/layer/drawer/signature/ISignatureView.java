package com.belrazo.binder.ui.annotation.pageview.layer.drawer.signature;

/**
 * The signature editor: loads the user's saved strokes from a folder and saves them with the
 * signature picture.
 */
public interface ISignatureView {

    void init(String folder, String userId);

    void save();
}
