/*
 * Stand-in for the RadaeePDF SDK (com.radaee.pdf.Matrix, a native transform of the PDF
 * renderer), which cannot be had. Only the members the SDK calls are here.
 */
package com.radaee.pdf;

/**
 * Maps PDF page points to bitmap pixels: x' = sx * x + x0, y' = sy * y + y0 (sy is negative to
 * turn the PDF's bottom-left origin into the bitmap's top-left).
 */
public class Matrix {
    final float sx;
    final float sy;
    final float x0;
    final float y0;

    public Matrix(float sx, float sy, float x0, float y0) {
        this.sx = sx;
        this.sy = sy;
        this.x0 = x0;
        this.y0 = y0;
    }

    /**
     * Releases the matrix; the stand-in holds nothing native.
     */
    public void Destroy() {
    }
}
