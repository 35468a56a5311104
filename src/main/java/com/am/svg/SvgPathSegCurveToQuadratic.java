package com.am.svg;

/**
 * Path segment "Q": a quadratic Bezier to (x, y) with control point (x1, y1).
 */
public class SvgPathSegCurveToQuadratic extends SvgPathSeg {

    private float x1;
    private float y1;

    public SvgPathSegCurveToQuadratic(float x, float y, float x1, float y1) {
        super(x, y);
        this.x1 = x1;
        this.y1 = y1;
    }

    @Override
    public Type getType() {
        return Type.curveToQuadratic;
    }

    public float getX1() {
        return x1;
    }

    public void setX1(float x1) {
        this.x1 = x1;
    }

    public float getY1() {
        return y1;
    }

    public void setY1(float y1) {
        this.y1 = y1;
    }
}
