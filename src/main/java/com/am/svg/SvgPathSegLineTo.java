package com.am.svg;

/**
 * Path segment "L": a straight line to (x, y).
 */
public class SvgPathSegLineTo extends SvgPathSeg {

    public SvgPathSegLineTo(float x, float y) {
        super(x, y);
    }

    @Override
    public Type getType() {
        return Type.lineTo;
    }
}
