package com.am.svg;

import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;

/**
 * The user's signature placed on a page: an ordinary image element whose file is the saved
 * signature picture.
 */
public class SvgSignatureElement extends SvgImageElement {

    @Override
    public ShapeDrawStyle getShapeDrawStyle() {
        return ShapeDrawStyle.Signature;
    }
}
