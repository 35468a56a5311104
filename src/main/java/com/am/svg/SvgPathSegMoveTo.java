package com.am.svg;

/**
 * Path segment "M": starts a new subpath at (x, y).
 */
public class SvgPathSegMoveTo extends SvgPathSeg {

    public SvgPathSegMoveTo(float x, float y) {
        super(x, y);
    }

    @Override
    public Type getType() {
        return Type.moveTo;
    }
}
