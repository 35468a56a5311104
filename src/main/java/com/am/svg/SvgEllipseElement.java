/*
 * Represents an axis-aligned ellipse given by a center (cx, cy) and radii (rx, ry). generatePath
 * rebuilds the outline path from these four values, and translate and handle drags call it
 * afterward; draw strokes that path and never fills it. Four handles sit at the corners of the
 * bounding box, and dragging one keeps the opposite corner fixed while center and radii are
 * recomputed. tagGenerate writes an ellipse tag whose style attribute comes from the inherited
 * colors, alpha, width and cap.
 */
package com.am.svg;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SvgEllipseElement extends SvgElement {

    private float cx;
    private float cy;
    private float rx;
    private float ry;

    @Override
    public void copyWithElement(SvgElement another) {

        super.copyWithElement(another);
        // Requires the source to be an ellipse as well; the cast throws ClassCastException
        // otherwise.
        SvgEllipseElement tmp = (SvgEllipseElement) another;

        this.cx = tmp.cx;
        this.cy = tmp.cy;
        this.rx = tmp.rx;
        this.ry = tmp.ry;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {

        // The base clone already calls copyWithElement, which dispatches to the override above and
        // copies center and radii.
        return super.clone();
    }

    public float getCx() {
        return cx;
    }

    public void setCx(float cx) {
        this.cx = cx;
    }

    public float getCy() {
        return cy;
    }

    public void setCy(float cy) {
        this.cy = cy;
    }

    public float getRx() {
        return rx;
    }

    public void setRx(float rx) {
        this.rx = rx;
    }

    public float getRy() {
        return ry;
    }

    public void setRy(float ry) {
        this.ry = ry;
    }

    @Override
    public Type getType() {
        return Type.svgEllipse;
    }

    /**
     * Colors are written as rgb() without alpha, and a missing color is written as none. Stroke
     * alpha becomes stroke-opacity, e.g. 255 gives 1.000000 and 128 gives 0.501961. The width is
     * truncated to an int and reused as the miter limit, and any cap other than ROUND is written
     * as butt.
     */
    @Override
    public String svgAttributes() {
        StringBuffer buffer = new StringBuffer();

        String strokeColor = null;
        Integer color = getStrokeColor();
        if (color != null) {
            int red = Color.red(color);
            int green = Color.green(color);
            int blue = Color.blue(color);
            strokeColor = String.format(Locale.US, "rgb(%d,%d,%d)", red, green, blue);
        } else {
            strokeColor = "none";
        }

        String fillColor = "none";
        if (getFillColor() != null) {
            int red = Color.red(getFillColor());
            int green = Color.green(getFillColor());
            int blue = Color.blue(getFillColor());
            fillColor = String.format(Locale.US, "rgb(%d,%d,%d)", red, green, blue);
        }

        buffer.append(String.format(Locale.US, "style=\"fill:%s;stroke:%s;stroke-opacity:%f;stroke-width:%d;stroke-linecap:%s;stroke-linejoin:%s;stroke-miterlimit:%d;\"",
                fillColor,
                strokeColor,
                getStrokeAlpha() * 1.0 / 255,
                (int)getStrokeWidth(),
                (getStrokeCap()==Paint.Cap.ROUND?"round":"butt"),
                "round",
                (int)getStrokeWidth()));

        return buffer.toString();
    }

    @Override
    public String tagGenerate() {
        StringBuffer buffer = new StringBuffer();

        buffer.append("<ellipse ");
        // Coordinates and radii are rounded to whole numbers, so fractional values are lost on
        // export.
        buffer.append(String.format(Locale.US, "cx=\"%.0f\" cy=\"%.0f\" ", cx, cy));
        buffer.append(String.format(Locale.US, "rx=\"%.0f\" ry=\"%.0f\" ", rx, ry));
        buffer.append(svgAttributes());
        buffer.append(" />");
        return buffer.toString();
    }

    @Override
    public void generatePath() {

        // The existing path object is reused and cleared with rewind.
        if (path == null) {
            path = new Path();
        }else {
            path.rewind();
        }

        RectF oval = new RectF();
        oval.top = getCy() - getRy();
        oval.bottom = getCy() + getRy();
        oval.left = getCx() - getRx();
        oval.right = getCx() + getRx();

        this.path.addOval(oval, Path.Direction.CCW);
        // setPath refreshes the cached bounding rect from the new outline.
        setPath(this.path);
    }

    /**
     * Only the stroke is drawn; without a stroke color nothing appears, even if a fill color is
     * set.
     */
    @Override
    public void draw(Canvas canvas) {

        if (!canDraw()) {
            return;
        }

        if (this.path == null) {
            generatePath();
        }

        Paint paint = createStrokePaint();
        if (paint != null)
            canvas.drawPath(this.path, paint);
    }

    /**
     * Scales about the canvas origin, not the center: a center of (10,20) at factor 2 moves to
     * (20,40).
     */
    @Override
    public void scale(float scaleFactor) {
        super.scale(scaleFactor);

        this.cx *= scaleFactor;
        this.cy *= scaleFactor;
        this.rx *= scaleFactor;
        this.ry *= scaleFactor;
    }

    /**
     * The path is rebuilt so that bounds and drawing follow the move.
     */
    @Override
    public void translate(float dx, float dy) {
        this.cx += dx;
        this.cy += dy;
        generatePath();
    }

    /**
     * Order: top-left, bottom-left, bottom-right, top-right of the bounding box, with y growing
     * downward on the canvas.
     */
    @Override
    public List<PointF> getHandles() {
        List<PointF> handles = new ArrayList<PointF>(4);
        handles.add(new PointF(cx - rx, cy - ry));
        handles.add(new PointF(cx - rx, cy + ry));
        handles.add(new PointF(cx + rx, cy + ry));
        handles.add(new PointF(cx + rx, cy - ry));
        return handles;
    }

    /**
     * The dragged corner is found by exact float equality with the current corners, and the
     * opposite corner stays fixed. Example: center (50,50) with radii (20,10), dragging the
     * top-left from (30,40) to (10,30) keeps (70,60) fixed and gives center (40,45) with radii
     * (30,15). If no corner matches, only the path is rebuilt.
     */
    @Override
    public void moveHandle(float toX, float toY) {

        float left = cx - rx;
        float top = cy - ry;
        float right = cx + rx;
        float bottom = cy + ry;

        if (mSelectedHandle.x == left && mSelectedHandle.y == top) {

            cx = (toX + right) / 2;
            cy = (toY + bottom) / 2;
            // Absolute values let a drag cross the fixed corner; the handle is then set to the
            // corner on the finger's side, so it keeps matching the finger.
            rx = Math.abs(toX - right) / 2;
            ry = Math.abs(toY - bottom) / 2;
            mSelectedHandle.x = toX < right ? cx - rx : cx + rx;
            mSelectedHandle.y = toY < bottom ? cy - ry : cy + ry;

        } else if (mSelectedHandle.x == left && mSelectedHandle.y == bottom) {

            cx = (toX + right) / 2;
            cy = (toY + top) / 2;
            rx = Math.abs((toX - right) / 2);
            ry = Math.abs((toY - top) / 2);
            mSelectedHandle.x = toX < right ? cx - rx : cx + rx;
            mSelectedHandle.y = toY < top ? cy - ry : cy + ry;

        } else if (mSelectedHandle.x == right && mSelectedHandle.y == bottom) {

            cx = (toX + left) / 2;
            cy = (toY + top) / 2;
            rx = Math.abs((toX - left) / 2);
            ry = Math.abs((toY - top) / 2);
            mSelectedHandle.x = toX < left ? cx - rx : cx + rx;
            mSelectedHandle.y = toY < top ? cy - ry : cy + ry;

        } else if (mSelectedHandle.x == right && mSelectedHandle.y == top) {

            cx = (toX + left) / 2;
            cy = (toY + bottom) / 2;
            rx = Math.abs((toX - left) / 2);
            ry = Math.abs((toY - bottom) / 2);
            mSelectedHandle.x = toX < left ? cx - rx : cx + rx;
            mSelectedHandle.y = toY < bottom ? cy - ry : cy + ry;
        }
        generatePath();
    }

    @Override
    public ShapeDrawStyle getShapeDrawStyle() {
        return ShapeDrawStyle.Ellipse;
    }

}
