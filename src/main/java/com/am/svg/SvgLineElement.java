/*
 * Models an SVG line by its two endpoints (x1, y1) and (x2, y2). generatePath turns them into a
 * two-point path that draw strokes but never fills, and translate, scale and moveHandle each
 * change the endpoints, then rebuild the path. svgAttributes and tagGenerate write the line out as
 * a line tag with an inline style. getHandles gives copies of the endpoints, and moveHandle
 * matches mSelectedHandle against them to choose which end to move.
 */
package com.am.svg;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.Log;

import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SvgLineElement extends SvgElement {
    private float x1;
    private float y1;
    private float x2;
    private float y2;

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @Override
    public void copyWithElement(SvgElement o) {
        super.copyWithElement(o);
        SvgLineElement tmp = (SvgLineElement) o;
        x1 = tmp.x1;
        x2 = tmp.x2;
        y1 = tmp.y1;
        y2 = tmp.y2;
    }

    /**
     * @return the x1
     */
    public float getX1() {
        return x1;
    }

    /**
     * @param x1 the x1 to set
     */
    public void setX1(float x1) {
        this.x1 = x1;
    }

    /**
     * @return the y1
     */
    public float getY1() {
        return y1;
    }

    /**
     * @param y1 the y1 to set
     */
    public void setY1(float y1) {
        this.y1 = y1;
    }

    /**
     * @return the x2
     */
    public float getX2() {
        return x2;
    }

    /**
     * @param x2 the x2 to set
     */
    public void setX2(float x2) {
        this.x2 = x2;
    }

    /**
     * @return the y2
     */
    public float getY2() {
        return y2;
    }

    /**
     * @param y2 the y2 to set
     */
    public void setY2(float y2) {
        this.y2 = y2;
    }

    @Override
    public Type getType() {
        return Type.svgLine;
    }

    @Override
    public String svgAttributes() {

        StringBuffer buffer = new StringBuffer();

        String fillString = "none";
        String strokeString = null;

        Integer color = getStrokeColor();
        if (color != null) {
            int red = Color.red(color);
            int green = Color.green(color);
            int blue = Color.blue(color);

            strokeString = String.format(Locale.US, "rgb(%d,%d,%d)", red, green, blue);
        } else {
            strokeString = "none";
        }

        if (getFillColor() != null) {
            int red = Color.red(getFillColor());
            int green = Color.green(getFillColor());
            int blue = Color.blue(getFillColor());
            fillString = String.format(Locale.US, "rgb(%d,%d,%d)", red, green, blue);
        } else {
            fillString = "none";
        }

        buffer.append(String.format(Locale.US,
                "style=\"fill:%s;stroke:%s;stroke-opacity:%f;stroke-width:%d;stroke-linecap:%s;stroke-linejoin:%s;stroke-miterlimit:%d;\"",
                fillString, strokeString, (getStrokeAlpha() * 1.0 / 255),
                (int) getStrokeWidth(), getStrokeCap() == Paint.Cap.ROUND ? "round" : "butt", "round",
                (int) getStrokeWidth()));
        return buffer.toString();
    }

    @Override
    public String tagGenerate() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<line ");
        // %.0f rounds to whole numbers, so 10.6 is written as 11.
        buffer.append(String.format(Locale.US, "x1=\"%.0f\" y1=\"%.0f\" ", this.x1, this.y1));
        buffer.append(String.format(Locale.US, "x2=\"%.0f\" y2=\"%.0f\" ", this.x2, this.y2));
        buffer.append(svgAttributes());
        buffer.append(" />");
        return buffer.toString();
    }

    @Override
    public void generatePath() {

        if (path == null) {
            path = new Path();
        } else {
            path.rewind();
        }


        path.moveTo(getX1(), getY1());
        path.lineTo(getX2(), getY2());
        setPath(path);
    }

    @Override
    public void draw(Canvas canvas) {

        if(!canDraw()) return;

        if (this.path == null) {
            this.generatePath();
        }

        Paint tempPaint = createStrokePaint();
        if(tempPaint != null) {
            canvas.drawPath(path, tempPaint);
        }
    }

    @Override
    public void scale(float rate) {
        super.scale(rate);
        this.x1 *= rate;
        this.y1 *= rate;
        this.x2 *= rate;
        this.y2 *= rate;
        generatePath();
    }

    @Override
    public void translate(float x, float y) {
        this.x1 += x;
        this.y1 += y;
        this.x2 += x;
        this.y2 += y;
        generatePath();
    }

    @Override
    public List<PointF> getHandles() {
        List<PointF> tmp = new ArrayList<PointF>();
        tmp.add(new PointF(this.x1, this.y1));
        tmp.add(new PointF(this.x2, this.y2));
        return tmp;
    }

    @Override
    public void moveHandle(float x, float y) {
        Log.d("SvgLineElement","currentHandle: " + mSelectedHandle);
        Log.d("SvgLineElement","current x1 = " + x1 + ", y1 = " + y1 + ", x2 = " + x2 + ", y2 = " + y2);
        Log.d("SvgLineElement","moveHandle() called with: toX = [" + x + "], toY = [" + y + "]");
        if(mSelectedHandle.x == x1 && mSelectedHandle.y == y1) {
            x1 = x;
            y1 = y;
        } else if(mSelectedHandle.x == x2 && mSelectedHandle.y == y2) {
            x2 = x;
            y2 = y;
        }
        generatePath();
        mSelectedHandle.x = x;
        mSelectedHandle.y = y;
    }

    @Override
    public String toString() {
        return "uniqueId = " + getUniqueId() + " isHidden: " + isHidden() + " Line: [" + x1 + ", " + y1 + "] -> [" + x2 + ", " + y2 +"]";
    }

    @Override
    public ShapeDrawStyle getShapeDrawStyle() {
        return ShapeDrawStyle.Line;
    }
}
