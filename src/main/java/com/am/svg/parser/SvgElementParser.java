/*
 * Copies the id and style attributes of the current XML start tag onto an SvgElement. It then
 * reads stroke opacity, width and line cap from the sheet that getStyles returns after setStyle,
 * and stores them in the element's paint settings. Every other attribute is collected into a
 * name-to-value map on the element. Errors in either step are caught instead of being thrown to
 * the caller.
 */
package com.am.svg.parser;

import android.graphics.Paint;

import com.am.svg.SvgElement;
import com.belrazo.log.Logger;
import com.belrazo.log.LoggerFactory;

import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class SvgElementParser extends SvgParserBase {

    private static Logger LOG = LoggerFactory.getLogger(SvgElementParser.class);

    public static void parse(XmlPullParser parser, SvgElement element) {
        // read svg attributes
        String id = getStringAttr(parser, "id");
        String style = getStringAttr(parser, "style");

        element.setId(id);
        element.setStyle(style);

        // parse style to the paint attributes
        SvgElement.StyleSheet sheet = element.getStyles();
        // One try covers all three style keys, so a malformed value stops the keys after it from
        // being applied; the error is logged and values already set stay.
        try {
            if (sheet != null) {
                String value = sheet.getStyle("stroke-opacity");
                // The literal "${stroke-opacity}" is skipped, so alpha keeps its previous value.
                // For example, 0.5 becomes 128.
                if (value != null && !value.equals("${stroke-opacity}")) {
                    float alpha = Float.parseFloat(value);
                    element.setStrokeAlpha(Math.round(alpha * 255));
                }

                value = sheet.getStyle("stroke-width");
                if (value != null) {
                    // Strips px in any case and truncates, so "2.7PX" becomes 2.7 and then stroke
                    // width 2. A value with another unit, such as 2em, makes parseFloat throw.
                    int width = (int)Float.parseFloat(value.toLowerCase().replaceAll("px", ""));
                    element.setStrokeWidth(width);
                }

                value = sheet.getStyle("stroke-linecap");
                if (value != null) {
                    // Only round and butt, in any case, change the cap; other values such as
                    // square leave it as it was.
                    if (value.equalsIgnoreCase("round")) {
                        element.setStrokeCap(Paint.Cap.ROUND);
                    } else if (value.equalsIgnoreCase("butt")) {
                        element.setStrokeCap(Paint.Cap.BUTT);
                    }
                }
            }
        } catch (Exception e) {
            LOG.error("Error when parse svg", e);
        }
        try {
            int count = parser.getAttributeCount();
            Map<String, String> otherAttributes = new HashMap<String, String>();
            // id and style are matched case-insensitively and left out of the map because they
            // were already stored above.
            for (int i = 0; i < count; i++) {
                String attributeName = parser.getAttributeName(i);
                if (attributeName != null && !attributeName.equalsIgnoreCase("id") && !attributeName.equalsIgnoreCase("style")) {
                    otherAttributes.put(attributeName, parser.getAttributeValue(i));
                }
            }

            if (otherAttributes != null) {
                element.setOtherAttributes(otherAttributes);
            } else {
                element.setOtherAttributes(null);
            }

        } catch (Exception e) { }
    }
}
