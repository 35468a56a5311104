package com.belrazo.binder.ui.annotation.util;

import android.graphics.PointF;

/**
 * Plane geometry helpers for annotation shapes.
 */
public class GraphicsUtil {

    public static float distanceBetweenPoints(PointF a, PointF b) {
        return (float) Math.hypot(a.x - b.x, a.y - b.y);
    }

    public static PointF midPoint(PointF a, PointF b) {
        return new PointF((a.x + b.x) / 2, (a.y + b.y) / 2);
    }
}
