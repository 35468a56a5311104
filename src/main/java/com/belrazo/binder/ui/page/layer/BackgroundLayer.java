package com.belrazo.binder.ui.page.layer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Plain image layer behind a media page that shows its thumbnail, fitted in the centre. Unlike
 * the annotation BackgroundLayer it has no zoom or pan.
 */
public class BackgroundLayer extends ImageView {

    public BackgroundLayer(Context context) {
        super(context);
        init();
    }

    public BackgroundLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setScaleType(ScaleType.FIT_CENTER);
    }
}
