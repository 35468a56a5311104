package com.am.svg;

import java.io.Serializable;

/**
 * One command of an SVG path; x and y are the command's end point.
 */
public abstract class SvgPathSeg implements Serializable {

    public enum Type {
        moveTo,
        lineTo,
        curveToCubic,
        curveToQuadratic,
        arcTo,
        close
    }

    private float x;
    private float y;

    protected SvgPathSeg(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public abstract Type getType();

    /**
     * The segment's own path data, or null to let the path writer format it.
     */
    public String toSvgString() {
        return null;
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
}
