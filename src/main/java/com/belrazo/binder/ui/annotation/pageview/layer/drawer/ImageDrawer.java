package com.belrazo.binder.ui.annotation.pageview.layer.drawer;

import com.am.svg.SvgImageElement;

/**
 * Image tool: a tap asks the page for a picture, which arrives through addImage.
 */
public class ImageDrawer extends ImageDrawerBase<SvgImageElement> {

    @Override
    protected SvgImageElement newSvgElementInstance() {
        return new SvgImageElement();
    }

    @Override
    protected void addNewImage() {
        mPageControl.pickImage();
    }
}
