package com.am.svg;

/**
 * Path segment "Z": closes the current subpath.
 */
public class SvgPathSegClose extends SvgPathSeg {

    public SvgPathSegClose() {
        super(0, 0);
    }

    @Override
    public Type getType() {
        return Type.close;
    }
}
