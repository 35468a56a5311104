package com.belrazo.binder.ui.annotation.pageview.layer;

import android.graphics.Bitmap;

/**
 * Layer showing the page picture; it owns zoom and pan and reports the page-to-view matrix.
 */
public interface IBackgroundLayer extends ILayer {

    void addMatrixListener(ILayer.MatrixListener listener);

    boolean isScaled();

    void setImageBitmapResetBase(Bitmap bitmap, boolean resetSupp);

    void setImageBitmapResetBase(Bitmap bitmap, boolean resetSupp, int rotation);
}
