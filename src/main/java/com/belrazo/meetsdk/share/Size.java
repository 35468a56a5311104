package com.belrazo.meetsdk.share;

/**
 * A width and height in pixels.
 */
public class Size {
    public long width;
    public long height;

    public Size() {
    }

    public Size(long width, long height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return "Size{width=" + width + ", height=" + height + "}";
    }
}
