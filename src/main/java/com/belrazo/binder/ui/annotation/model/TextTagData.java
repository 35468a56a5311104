package com.belrazo.binder.ui.annotation.model;

import android.graphics.Typeface;
import android.text.TextUtils;

/**
 * Style of annotation text: colours, font, size, alignment and outline width. A null or
 * Integer.MIN_VALUE outline colour means no outline; mAlign holds the SVG value start, center,
 * end or right.
 */
public class TextTagData {
    public Integer mFontColor;
    public Integer mOutlineColor;
    public boolean mIsFontBold;
    public boolean mIsFontItalic;
    public String mFontName;
    public float mFontSize;
    public String mAlign;
    public float mStrokeWidth;

    public TextTagData() {
    }

    /**
     * The named font, or the default one, in the bold and italic style set here.
     */
    public Typeface getTypeface() {
        int style;
        if (mIsFontBold && mIsFontItalic) {
            style = Typeface.BOLD_ITALIC;
        } else if (mIsFontBold) {
            style = Typeface.BOLD;
        } else if (mIsFontItalic) {
            style = Typeface.ITALIC;
        } else {
            style = Typeface.NORMAL;
        }
        if (TextUtils.isEmpty(mFontName)) {
            return Typeface.create(Typeface.DEFAULT, style);
        }
        return Typeface.create(mFontName, style);
    }
}
