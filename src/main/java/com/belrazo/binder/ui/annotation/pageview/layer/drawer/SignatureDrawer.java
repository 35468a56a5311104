package com.belrazo.binder.ui.annotation.pageview.layer.drawer;

import com.am.svg.SvgSignatureElement;

import java.io.File;

/**
 * Signature tool: a tap places the user's saved signature, or opens the signature editor when
 * there is none yet.
 */
public class SignatureDrawer extends ImageDrawerBase<SvgSignatureElement> {

    @Override
    protected SvgSignatureElement newSvgElementInstance() {
        return new SvgSignatureElement();
    }

    @Override
    protected void addNewImage() {
        String path = mPageControl.getSignaturePath();
        if (path != null && new File(path).exists()) {
            addImage(path);
            drawRequired();
        } else {
            mPageControl.editSignature();
        }
    }
}
