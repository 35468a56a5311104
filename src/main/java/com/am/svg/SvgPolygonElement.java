/*
 * Models a closed polygon from an ordered list of points. generatePath moves to the first point,
 * draws lines through the rest and closes the shape, and draw fills then strokes that path, so the
 * stroke lies on top. translate and scale change the points in place and rebuild the path.
 * tagGenerate returns null, so no SVG text is produced.
 */
package com.am.svg;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;

import java.util.ArrayList;
import java.util.List;

public class SvgPolygonElement extends SvgElement {
    private ArrayList<PointF> points = new ArrayList<PointF>();

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @Override
    public void copyWithElement(SvgElement o) {
        super.copyWithElement(o);
        SvgPolygonElement tmp = (SvgPolygonElement) o;
        // Copies each point into a new PointF, so later edits to either element's points leave the
        // other unchanged.
        points = new ArrayList<PointF>(tmp.getPoints().size());
        for (PointF pt : tmp.getPoints()){
            points.add(new PointF(pt.x, pt.y));
        }
    }

    public void addPoint(float px, float py) {
        PointF tmp = new PointF(px, py);
        points.add(tmp);
    }

    public List<PointF> getPoints() {
        return points;
    }

    @Override
    public Type getType() {
        return Type.svgPolygon;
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
        path.close();
        setPath(path);
    }

    @Override
    public void draw(Canvas canvas) {

        if(!canDraw()) return;

        if (this.path == null) {
            this.generatePath();
        }

        if(this.path != null) {
            Paint tempPaint = createFillPaint();
            if(tempPaint != null) {
                canvas.drawPath(path, tempPaint);
            }
            tempPaint = createStrokePaint();
            if(tempPaint != null) {
                canvas.drawPath(path, tempPaint);
            }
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
