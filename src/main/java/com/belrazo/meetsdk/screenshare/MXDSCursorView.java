package com.belrazo.meetsdk.screenshare;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.View;

/**
 * Draws the presenter's cursor over the shared screen. It is laid out over the scaled monitor
 * area; the cursor image is drawn at the scaled cursor position, scaled by the same factor.
 */
public class MXDSCursorView extends View {
    private Bitmap cursor;
    private float scale = 1.0f;
    /**
     * Cursor position in desktop pixels, kept so a new scale moves the cursor with the screen.
     */
    private Point cursorPos;
    private int drawX;
    private int drawY;

    public MXDSCursorView(Context context) {
        super(context);
    }

    public void setScaleFactor(float factor) {
        scale = factor;
        if (cursorPos != null) {
            drawX = (int) (cursorPos.x * scale);
            drawY = (int) (cursorPos.y * scale);
        }
        invalidate();
    }

    public void hide() {
        setVisibility(INVISIBLE);
    }

    /**
     * Sets the cursor image (null draws none) and shows the cursor.
     */
    public void setCursor(Bitmap bmp) {
        cursor = bmp;
        setVisibility(VISIBLE);
        invalidate();
    }

    public void setCursorPos(Point p) {
        cursorPos = new Point(p);
    }

    /**
     * Moves the cursor to view pixels (already scaled) and shows it.
     */
    public void move(int x, int y) {
        drawX = x;
        drawY = y;
        setVisibility(VISIBLE);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (cursor == null || cursor.isRecycled()) {
            return;
        }
        canvas.save();
        canvas.translate(drawX, drawY);
        if (scale > 0) {
            canvas.scale(scale, scale);
        }
        canvas.drawBitmap(cursor, 0, 0, null);
        canvas.restore();
    }
}
