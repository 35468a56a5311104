package com.belrazo.meetsdk;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A view the video engine renders a video track into. Put it in a layout and pass it to
 * {@link VideoTrack#attach(RenderViewGroup, VideoTrack.VideoQuality)}.
 */
public class RenderViewGroup extends FrameLayout {

    public RenderViewGroup(Context context) {
        super(context);
    }

    public RenderViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
