/*
 * Stand-in for the RadaeePDF SDK (com.radaee.pdf.Page, a page of the native PDF renderer), which
 * cannot be had. Only the members the SDK calls are here. It draws no content: a rendered page is
 * a plain white area of the page's size.
 */
package com.radaee.pdf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * One page of an open Document, with its size in PDF points.
 */
public class Page {
    private final float width;
    private final float height;
    private boolean closed;

    Page(float width, float height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Renders the page through the matrix into the bitmap: the page area is filled white. Returns
     * false if the page is closed or the bitmap cannot be drawn on.
     */
    public boolean RenderToBmp(Bitmap bmp, Matrix mat) {
        if (closed || bmp == null || bmp.isRecycled() || !bmp.isMutable() || mat == null) {
            return false;
        }
        float left = mat.x0;
        float right = mat.sx * width + mat.x0;
        float top = mat.y0;
        float bottom = mat.sy * height + mat.y0;
        RectF area = new RectF(Math.min(left, right), Math.min(top, bottom),
                Math.max(left, right), Math.max(top, bottom));
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        new Canvas(bmp).drawRect(area, paint);
        return true;
    }

    public void Close() {
        closed = true;
    }
}
