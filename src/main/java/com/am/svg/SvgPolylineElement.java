/*
 * Models an open polyline from an ordered list of points, built like the polygon but without
 * closing the path. draw fills, then strokes the path, and translate and scale change the points
 * in place and rebuild it. tagGenerate returns null, so no SVG text is produced.
 */
package com.am.svg;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;

import java.util.ArrayList;
import java.util.List;

public class SvgPolylineElement extends SvgElement {

    private ArrayList<PointF> points = new ArrayList<PointF>();

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @Override
    public void copyWithElement(SvgElement o) {
        super.copyWithElement(o);
        SvgPolylineElement tmp = (SvgPolylineElement)o;
        // The points are copied from the source, so translate on either element moves only that one.
        this.points = new ArrayList<PointF>();
        for (PointF point : tmp.getPoints()) {
            this.points.add(new PointF(point.x, point.y));
        }
    }

    public void addPoint(float px, float py) {
        PointF tmp = new PointF(px, py);
        points.add(tmp);
    }

    public List<PointF> getPoints() {
        return this.points;
    }

    @Override
    public Type getType() {
        return Type.svgPolyline;
    }

    @Override
    public String tagGenerate() {
        return null;
    }

    @Override
    public void generatePath() {
        if (path == null) {
            path = new Path();
        } else {
            path.rewind();
        }
        int index = 0;
        for (PointF point : getPoints()) {
            if (index == 0) {
                path.moveTo(point.x, point.y);
            } else {
                path.lineTo(point.x, point.y);
            }
            index++;
        }
        setPath(path);
    }

    @Override
    public void draw(Canvas canvas) {

        if(!canDraw()) return;

        if (this.path == null) {
            this.generatePath();
        }

        Paint tempPaint = createFillPaint();
        if(tempPaint != null) {
            canvas.drawPath(path, tempPaint);
        }

        tempPaint = createStrokePaint();
        if(tempPaint != null) {
            canvas.drawPath(path, tempPaint);
        }

    }

    @Override
    public void translate(float x, float y) {

        for (PointF point : this.points) {
            point.x += x;
            point.y += y;
        }

        generatePath();
    }

    @Override
    public void scale(float rate) {
        super.scale(rate);
        for (PointF point : this.points) {
            point.x *= rate;
            point.y *= rate;
        }
        generatePath();
    }

    @Override
    public ShapeDrawStyle getShapeDrawStyle() {
        return ShapeDrawStyle.None;
    }
}
