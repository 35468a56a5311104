package com.am.svg;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;

/**
 * Circle element defined by center cx, cy and radius r.
 */
public class SvgCircleElement extends SvgElement {

    private float cx;
    private float cy;
    private float r;

    @Override
    public void copyWithElement(SvgElement another) {
        super.copyWithElement(another);
        SvgCircleElement tmp = (SvgCircleElement) another;
        cx = tmp.cx;
        cy = tmp.cy;
        r = tmp.r;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public SvgCircleElement copy() {
        SvgCircleElement ret = new SvgCircleElement();
        ret.copyWithElement(this);
        return ret;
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

    public float getR() {
        return r;
    }

    public void setR(float r) {
        this.r = r;
    }

    @Override
    public Type getType() {
        return SvgElement.Type.svgCircle;
    }

    @Override
    public void generatePath() {
        if (path == null)
            path = new Path();
        else
            path.rewind();

        // With a zero radius the path is empty.
        path.addCircle(getCx(), getCy(), getR(), Path.Direction.CW);
        setPath(path);
    }

    @Override
    public String tagGenerate() {
        // No markup is produced for circles. Callers receive null.
        return null;
    }

    @Override
    public void draw(Canvas canvas) {

        if (!canDraw())
            return;

        if (path == null)
            generatePath();

        // Fill is drawn before stroke so the outline stays on top. Either paint may be null and is
        // then skipped.
        if (path != null) {
            Paint fillPaint = createFillPaint();
            if (fillPaint != null) {
                canvas.drawPath(path, fillPaint);
            }

            Paint strokePaint = createStrokePaint();
            if (strokePaint != null) {
                canvas.drawPath(path, strokePaint);
            }
        }
    }

    /**
     * Only the center moves. The radius is unchanged, and the path is rebuilt right away.
     */
    @Override
    public void translate(float dx, float dy) {
        cx += dx;
        cy += dy;
        generatePath();
    }

	@Override
	public ShapeDrawStyle getShapeDrawStyle() {
		return ShapeDrawStyle.None;
	}
}
