package com.am.svg;

/**
 * Path segment "A": an elliptical arc to (x, y) with radii rx, ry, the x-axis rotation and the
 * large-arc and sweep flags.
 */
public class SvgPathSegArcTo extends SvgPathSeg {

    private final float rx;
    private final float ry;
    private final float xAxisRotation;
    private final boolean largeArcFlag;
    private final boolean sweepFlag;

    public SvgPathSegArcTo(float x, float y, float rx, float ry, float xAxisRotation,
                           boolean largeArcFlag, boolean sweepFlag) {
        super(x, y);
        this.rx = rx;
        this.ry = ry;
        this.xAxisRotation = xAxisRotation;
        this.largeArcFlag = largeArcFlag;
        this.sweepFlag = sweepFlag;
    }

    @Override
    public Type getType() {
        return Type.arcTo;
    }

    public float getRx() {
        return rx;
    }

    public float getRy() {
        return ry;
    }

    public float getXAxisRotation() {
        return xAxisRotation;
    }

    public boolean isLargeArcFlag() {
        return largeArcFlag;
    }

    public boolean isSweepFlag() {
        return sweepFlag;
    }
}
