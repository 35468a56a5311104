package com.belrazo.binder.ui.annotation.pageview.layer.drawer.signature;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * One cubic piece of a signature stroke, drawn with a width that changes from the start width to
 * the end width along the curve.
 */
public class SignatureBezier {

    private final MXSignaturePoint mStart;
    private final MXSignaturePoint mControl1;
    private final MXSignaturePoint mControl2;
    private final MXSignaturePoint mEnd;
    private Integer mColor;

    public SignatureBezier(MXSignaturePoint start, MXSignaturePoint control1, MXSignaturePoint control2,
                           MXSignaturePoint end) {
        mStart = start;
        mControl1 = control1;
        mControl2 = control2;
        mEnd = end;
    }

    public void setColor(int color) {
        mColor = color;
    }

    /**
     * Draws the curve as a run of dots, one per pixel of its approximate length; the width moves
     * from startWidth to endWidth with the cube of the position along the curve.
     */
    public void draw(Canvas canvas, Paint paint, float startWidth, float endWidth) {
        float originalWidth = paint.getStrokeWidth();
        if (mColor != null) {
            paint.setColor(mColor);
        }
        float widthDelta = endWidth - startWidth;
        int steps = (int) Math.max(1, Math.ceil(length()));
        for (int i = 0; i <= steps; i++) {
            float t = (float) i / steps;
            paint.setStrokeWidth(startWidth + t * t * t * widthDelta);
            canvas.drawPoint(coordinate(t, mStart.x, mControl1.x, mControl2.x, mEnd.x),
                    coordinate(t, mStart.y, mControl1.y, mControl2.y, mEnd.y), paint);
        }
        paint.setStrokeWidth(originalWidth);
    }

    /**
     * The length of the control polygon's chords sampled at ten points.
     */
    private float length() {
        int samples = 10;
        float length = 0;
        float px = mStart.x;
        float py = mStart.y;
        for (int i = 1; i <= samples; i++) {
            float t = (float) i / samples;
            float x = coordinate(t, mStart.x, mControl1.x, mControl2.x, mEnd.x);
            float y = coordinate(t, mStart.y, mControl1.y, mControl2.y, mEnd.y);
            length += (float) Math.hypot(x - px, y - py);
            px = x;
            py = y;
        }
        return length;
    }

    private static float coordinate(float t, float start, float c1, float c2, float end) {
        float u = 1 - t;
        return u * u * u * start + 3 * u * u * t * c1 + 3 * u * t * t * c2 + t * t * t * end;
    }

    /**
     * A sampled touch point of a signature stroke: position, time in milliseconds and whether it
     * begins or ends a stroke.
     */
    public static class MXSignaturePoint {
        public float x;
        public float y;
        public long time;
        private final boolean isBegin;
        private boolean isEnd;

        public MXSignaturePoint(float x, float y, long time, boolean isBegin, boolean isEnd) {
            this.x = x;
            this.y = y;
            this.time = time;
            this.isBegin = isBegin;
            this.isEnd = isEnd;
        }

        public boolean isBeginPoint() {
            return isBegin;
        }

        public boolean isEndPoint() {
            return isEnd;
        }

        public void setEndPoint() {
            isEnd = true;
        }

        /**
         * Pixels per millisecond from the start point to this one; 1 when no time has passed.
         */
        public float velocityFrom(MXSignaturePoint start) {
            long elapsed = time - start.time;
            if (elapsed <= 0) {
                return 1f;
            }
            return (float) Math.hypot(x - start.x, y - start.y) / elapsed;
        }
    }
}
