package com.belrazo.binder.ui.annotation.pageview.layer.drawer;

import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;

/**
 * Makes a new drawer for an annotation tool.
 */
public class DrawerFactory {

    /**
     * A new drawer for the tool; null for None and LaserPointer, which draw nothing.
     */
    public static IDrawer getDrawer(ShapeDrawStyle style) {
        switch (style) {
            case Select:
                return new SelectDrawer();
            case Points:
                return new PathDrawer(false);
            case Highlight:
                return new PathDrawer(true);
            case Line:
            case ArrowLine:
            case Rect:
            case Ellipse:
                return new ShapeDrawer(style);
            case Text:
                return new TextDrawer();
            case Image:
                return new ImageDrawer();
            case Signature:
                return new SignatureDrawer();
            case AudioBubble:
                return new AudioBubbleDrawer();
            case Eraser:
                return new EraserDrawer();
            default:
                return null;
        }
    }
}
