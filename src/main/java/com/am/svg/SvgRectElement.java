/*
 * Models an SVG rect as a position, a size and corner radii, and turns them into an SVG <rect> tag
 * string and an Android Path for drawing. Setters, scale, translate and moveHandle change the six
 * float fields. translate and moveHandle rebuild the cached path at once, scale does not, and draw
 * builds the path only when none exists yet. tagGenerate and generatePath clamp the corner radius
 * the same way, and both take the radius value from rx alone. getHandles exposes the four corners
 * that moveHandle later matches against the selected handle.
 */
package com.am.svg;

import android.annotation.SuppressLint;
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

@SuppressLint("DefaultLocale")
public class SvgRectElement extends SvgElement {

    /**
     * Top-left corner. Width and height extend it toward larger x and y, as tagGenerate and
     * generatePath set right = x + width and bottom = y + height.
     */
    private float x;
    private float y;
    private float width;
    private float height;
    /**
     * Corner radii. Only rx sets the drawn and emitted radius; ry matters only in tagGenerate's
     * check of whether both radii are zero.
     */
    private float rx;
    private float ry;

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @Override
    public void copyWithElement(SvgElement another) {
        super.copyWithElement(another);

        // Expects another to be an SvgRectElement; any other subclass makes this cast throw
        // ClassCastException after the base fields have already been copied.
        SvgRectElement tmp = (SvgRectElement) another;
        x = tmp.x;
        y = tmp.y;
        width = tmp.width;
        height = tmp.height;

        rx = tmp.rx;
        ry = tmp.ry;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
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

    // overwrite the super method
    @Override
    public Type getType() {
        return Type.svgRect;
    }

    @Override
    public String svgAttributes() {
        StringBuffer buffer = new StringBuffer();
        String strokeColor = null;
        String fillColor;

        // A null stroke or fill color is written as none; otherwise only the RGB channels go into
        // rgb(r,g,b), and stroke alpha is emitted separately as stroke-opacity.
        Integer color = getStrokeColor();
        if (color != null) {
            int red = Color.red(color);
            int green = Color.green(color);
            int blue = Color.blue(color);
            strokeColor = String.format(Locale.US, "rgb(%d,%d,%d)", red, green, blue);
        } else {
            strokeColor = "none";
        }

        fillColor = "none";
        if (getFillColor() != null) {
            int red = Color.red(getFillColor());
            int green = Color.green(getFillColor());
            int blue = Color.blue(getFillColor());
            fillColor = String.format(Locale.US, "rgb(%d,%d,%d)", red, green, blue);
        }

        // Stroke alpha 0-255 becomes a fraction printed with six decimals, e.g. 128 gives
        // 0.501961. The stroke width is truncated to an int and also written as the miter limit,
        // and the line join is always round.
        String string = String
                .format(Locale.US,
                        "style=\"fill:%s;stroke:%s;stroke-opacity:%f;stroke-width:%d;stroke-linecap:%s;stroke-linejoin:%s;stroke-miterlimit:%d;\"",
                        fillColor, strokeColor, (getStrokeAlpha() * 1.0) / 255.0, (int) (getStrokeWidth()), getStrokeCap() == Paint.Cap.ROUND ? "round" : "butt", "round", (int) (getStrokeWidth()));
        buffer.append(string);

        return buffer.toString();
    }

    @Override
    public String tagGenerate() {
        String svgTag = null;

        RectF rect = new RectF();
        rect.top = getY();
        rect.bottom = getY() + getHeight();
        rect.left = getX();
        rect.right = getX() + getWidth();
        // The radius is capped at half the shorter side minus one and floored at zero. For width
        // 100, height 40 and rx 30 the cap is 40/2 - 1 = 19, so 19 is used; rx 5 stays 5.
        float min = Math.min(rect.height(), rect.width());
        float radiosTmp = getRx();
        radiosTmp = Math.min(getRx(), min / 2 - 1);
        if (radiosTmp <= 0) {
            radiosTmp = 0;
        }

        // <rect x="90" y="100" width="220" height="200" style="fill:lime;stroke:purple;stroke-width:5;"/>
        if (rx == 0 && ry == 0) {
            // Reached when both radii are zero, so the tag carries no rx or ry attribute; all
            // numbers are truncated to ints.
            svgTag = String.format(Locale.US,
                    "<rect x=\"%d\" y=\"%d\"  width=\"%d\" height=\"%d\" %s/>",
                    (int) x, (int) y, (int) width, (int) height, svgAttributes());
        } else {
            // Writes the clamped rx for both rx and ry after truncation, so rx 0.5, or a rect too
            // small to round, still emits rx="0" ry="0".
            svgTag = String.format(Locale.US,
                    "<rect x=\"%d\" y=\"%d\" rx=\"%d\" ry=\"%d\"  width=\"%d\" height=\"%d\" %s/>",
                    (int) x, (int) y, (int) radiosTmp, (int) radiosTmp, (int) width, (int) height, svgAttributes());
        }

        return svgTag;
    }

    @Override
    public void generatePath() {
        // Reuses the existing Path object, clearing its contents with rewind, instead of
        // allocating a new one on each rebuild.
        if (path == null) {
            path = new Path();
        } else {
            path.rewind();
        }

        RectF rect = new RectF();
        rect.top = getY();
        rect.bottom = getY() + getHeight();
        rect.left = getX();
        rect.right = getX() + getWidth();
        // Same clamp as in tagGenerate, but here the radius stays a float instead of being
        // truncated to an int.
        float min = Math.min(rect.height(), rect.width());
        float radiosTmp = getRx();
        radiosTmp = Math.min(getRx(), min / 2 - 1);
        if (radiosTmp <= 0) {
            radiosTmp = 0;
        }

        // One clockwise rounded rectangle with equal x and y corner radii.
        path.addRoundRect(rect, radiosTmp, radiosTmp, Path.Direction.CW);

        setPath(path);
    }

    @Override
    public void draw(Canvas canvas) {
        // Nothing is drawn when canDraw refuses. Otherwise the path is built on first draw, and
        // only the stroke is painted, never a fill, even when a fill color is set.
        if (!canDraw()) {
            return;
        }
        if (path == null) {
            generatePath();
        }

        // draw path
        Paint strokePaint = createStrokePaint();
        if (strokePaint != null) {
            canvas.drawPath(path, strokePaint);
        }
    }

    @Override
    public void scale(float factor) {
        super.scale(factor);

        // Scales about the origin, so a rect at (10,20) scaled by 2 moves to (20,40). A path built
        // earlier keeps its old size until generatePath runs again.
        x *= factor;
        y *= factor;

        rx *= factor;
        ry *= factor;

        width *= factor;
        height *= factor;
    }

    @Override
    public void translate(float deltaX, float deltaY) {
        // Shifts only the origin; size and radii are unchanged, and the path is rebuilt to follow.
        x += deltaX;
        y += deltaY;

        generatePath();
    }

    @Override
    public List<PointF> getHandles() {
        // Corners in the order (x,y), (x,y+height), (x+width,y), (x+width,y+height). moveHandle
        // identifies a handle by exact float equality with these positions.
        List<PointF> points = new ArrayList<PointF>();

        points.add(new PointF(x, y));
        points.add(new PointF(x, y + height));
        points.add(new PointF(x + width, y));
        points.add(new PointF(x + width, y + height));

        return points;
    }

    @Override
    public void moveHandle(float toX, float toY) {
        // The branch is chosen by which corner the selected handle sits on, and the opposite
        // corner stays fixed. Dragging the (x,y) corner of a 100x50 rect at (10,10) to (0,5) gives
        // width 110, height 55 and origin (0,5).
        if (mSelectedHandle.x == x && mSelectedHandle.y == y) {
            width = width + mSelectedHandle.x - toX;
            height = height + mSelectedHandle.y - toY;
            x = toX;
            y = toY;
        } else if (mSelectedHandle.x == x && mSelectedHandle.y == y + height) {
            // Corner (x, y+height): x follows toX and width grows by the move toward smaller x;
            // height grows by the move toward larger y, and y stays.
            width = width + mSelectedHandle.x - toX;
            height = height - mSelectedHandle.y + toY;
            x = toX;
        } else if (mSelectedHandle.x == x + width && mSelectedHandle.y == y) {
            // Corner (x+width, y): y follows toY; width grows with toX, and height shrinks as toY
            // grows.
            width = width - mSelectedHandle.x + toX;
            height = height + mSelectedHandle.y - toY;
            y = toY;
        } else if (mSelectedHandle.x == x + width && (mSelectedHandle.y == y + height)) {
            // Corner (x+width, y+height): the origin stays, and width and height change by the
            // drag deltas.
            width = width - mSelectedHandle.x + toX;
            height = height - mSelectedHandle.y + toY;
        }

        generatePath();
        // Moving the stored handle to the drop point keeps it equal to the same corner, so the
        // next drag picks the same branch.
        mSelectedHandle.x = toX;
        mSelectedHandle.y = toY;
    }

    @Override
    public com.belrazo.binder.ui.annotation.model.ShapeDrawStyle getShapeDrawStyle() {
        return com.belrazo.binder.ui.annotation.model.ShapeDrawStyle.Rect;
    }
}
