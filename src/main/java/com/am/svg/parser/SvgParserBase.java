package com.am.svg.parser;

import org.xmlpull.v1.XmlPullParser;

/**
 * Attribute helpers shared by the SVG parsers.
 */
public class SvgParserBase {

    /**
     * The attribute's value as written, or null when the current tag does not have it.
     */
    protected static String getStringAttr(XmlPullParser parser, String name) {
        return parser.getAttributeValue(null, name);
    }

    /**
     * The attribute as a number, with any "px" unit removed; the default when absent or not a
     * number.
     */
    protected static float getFloatAttr(XmlPullParser parser, String name, float defaultValue) {
        return parseFloat(getStringAttr(parser, name), defaultValue);
    }

    protected static float parseFloat(String value, float defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        try {
            return Float.parseFloat(value.trim().toLowerCase(java.util.Locale.US).replace("px", ""));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
