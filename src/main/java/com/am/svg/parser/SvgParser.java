package com.am.svg.parser;

import android.graphics.PointF;
import android.util.Xml;

import com.am.svg.SVGTextareaElement;
import com.am.svg.SvgAudioElement;
import com.am.svg.SvgCircleElement;
import com.am.svg.SvgElement;
import com.am.svg.SvgEllipseElement;
import com.am.svg.SvgGroupElement;
import com.am.svg.SvgImage;
import com.am.svg.SvgImageElement;
import com.am.svg.SvgLineElement;
import com.am.svg.SvgPathElement;
import com.am.svg.SvgPathSegArcTo;
import com.am.svg.SvgPathSegClose;
import com.am.svg.SvgPathSegCurveToCubic;
import com.am.svg.SvgPathSegCurveToQuadratic;
import com.am.svg.SvgPathSegLineTo;
import com.am.svg.SvgPathSegMoveTo;
import com.am.svg.SvgPolygonElement;
import com.am.svg.SvgPolylineElement;
import com.am.svg.SvgRectElement;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads SVG markup, a whole {@code <svg>} document or the bare tags of one page element, into
 * elements: every kind the element classes write (path, line, rect, ellipse, textArea, image, g,
 * audio) plus circle, polyline and polygon. Unknown tags are skipped.
 */
public class SvgParser extends SvgParserBase {

    private static final Pattern PATH_TOKEN =
            Pattern.compile("[A-Za-z]|[-+]?(?:\\d+\\.?\\d*|\\.\\d+)(?:[eE][-+]?\\d+)?");
    private static final Pattern NUMBER = Pattern.compile("[-+]?(?:\\d+\\.?\\d*|\\.\\d+)(?:[eE][-+]?\\d+)?");

    public static SvgImage parse(String svgTag) throws XmlPullParserException, IOException {
        SvgImage image = new SvgImage();
        if (svgTag == null) {
            return image;
        }
        String text = svgTag.trim();
        // Bare element tags, possibly several siblings, get a root so they form one document.
        if (!text.startsWith("<?xml") && !text.startsWith("<svg")) {
            text = "<svg>" + text + "</svg>";
        }
        XmlPullParser parser = Xml.newPullParser();
        // Without namespace processing "xlink:href" arrives under its literal name.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(new StringReader(text));
        parser.nextTag();
        List<SvgElement> elements = new ArrayList<>();
        readChildren(parser, elements);
        for (SvgElement element : elements) {
            image.addElement(element);
        }
        return image;
    }

    /**
     * Reads the elements inside the current tag, leaving the parser on its end tag.
     */
    private static void readChildren(XmlPullParser parser, List<SvgElement> out)
            throws XmlPullParserException, IOException {
        int depth = parser.getDepth();
        int event;
        while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.END_TAG && parser.getDepth() == depth) {
                return;
            }
            if (event == XmlPullParser.START_TAG) {
                SvgElement element = readElement(parser);
                if (element != null) {
                    out.add(element);
                }
            }
        }
    }

    /**
     * Reads the element at the current start tag, leaving the parser on its end tag; null for an
     * unknown tag.
     */
    private static SvgElement readElement(XmlPullParser parser) throws XmlPullParserException, IOException {
        String name = parser.getName();
        SvgElement element;
        if ("path".equals(name)) {
            SvgPathElement path = new SvgPathElement();
            SvgElementParser.parse(parser, path);
            readPathData(getStringAttr(parser, "d"), path);
            element = path;
        } else if ("line".equals(name)) {
            SvgLineElement line = new SvgLineElement();
            SvgElementParser.parse(parser, line);
            line.setX1(getFloatAttr(parser, "x1", 0));
            line.setY1(getFloatAttr(parser, "y1", 0));
            line.setX2(getFloatAttr(parser, "x2", 0));
            line.setY2(getFloatAttr(parser, "y2", 0));
            element = line;
        } else if ("rect".equals(name)) {
            SvgRectElement rect = new SvgRectElement();
            SvgElementParser.parse(parser, rect);
            rect.setX(getFloatAttr(parser, "x", 0));
            rect.setY(getFloatAttr(parser, "y", 0));
            rect.setWidth(getFloatAttr(parser, "width", 0));
            rect.setHeight(getFloatAttr(parser, "height", 0));
            float rx = getFloatAttr(parser, "rx", -1);
            float ry = getFloatAttr(parser, "ry", -1);
            // A missing radius takes the other one's value, as in SVG.
            rect.setRx(rx >= 0 ? rx : Math.max(ry, 0));
            rect.setRy(ry >= 0 ? ry : Math.max(rx, 0));
            element = rect;
        } else if ("ellipse".equals(name)) {
            SvgEllipseElement ellipse = new SvgEllipseElement();
            SvgElementParser.parse(parser, ellipse);
            ellipse.setCx(getFloatAttr(parser, "cx", 0));
            ellipse.setCy(getFloatAttr(parser, "cy", 0));
            ellipse.setRx(getFloatAttr(parser, "rx", 0));
            ellipse.setRy(getFloatAttr(parser, "ry", 0));
            element = ellipse;
        } else if ("circle".equals(name)) {
            SvgCircleElement circle = new SvgCircleElement();
            SvgElementParser.parse(parser, circle);
            circle.setCx(getFloatAttr(parser, "cx", 0));
            circle.setCy(getFloatAttr(parser, "cy", 0));
            circle.setR(getFloatAttr(parser, "r", 0));
            element = circle;
        } else if ("polyline".equals(name)) {
            SvgPolylineElement polyline = new SvgPolylineElement();
            SvgElementParser.parse(parser, polyline);
            float[] points = readNumbers(getStringAttr(parser, "points"));
            for (int i = 0; i + 1 < points.length; i += 2) {
                polyline.addPoint(points[i], points[i + 1]);
            }
            element = polyline;
        } else if ("polygon".equals(name)) {
            SvgPolygonElement polygon = new SvgPolygonElement();
            SvgElementParser.parse(parser, polygon);
            float[] points = readNumbers(getStringAttr(parser, "points"));
            for (int i = 0; i + 1 < points.length; i += 2) {
                polygon.addPoint(points[i], points[i + 1]);
            }
            element = polygon;
        } else if ("image".equals(name)) {
            element = readImage(parser);
        } else if ("textArea".equals(name) || "textarea".equals(name)) {
            SVGTextareaElement textArea = readTextArea(parser);
            // nextText leaves the parser on the end tag already.
            textArea.finishParser();
            return textArea;
        } else if ("audio".equals(name)) {
            SvgAudioElement audio = new SvgAudioElement();
            SvgElementParser.parse(parser, audio);
            audio.setHref(getHref(parser));
            element = audio;
        } else if ("g".equals(name)) {
            SvgGroupElement group = new SvgGroupElement();
            SvgElementParser.parse(parser, group);
            ArrayList<SvgElement> children = new ArrayList<>();
            readChildren(parser, children);
            for (SvgElement child : children) {
                child.setParent(group);
            }
            group.setChildens(children);
            return group;
        } else {
            skip(parser);
            return null;
        }
        skip(parser);
        element.finishParser();
        return element;
    }

    private static SvgImageElement readImage(XmlPullParser parser) {
        SvgImageElement image = new SvgImageElement();
        SvgElementParser.parse(parser, image);
        float x = getFloatAttr(parser, "x", 0);
        float y = getFloatAttr(parser, "y", 0);
        float width = getFloatAttr(parser, "width", 0);
        float height = getFloatAttr(parser, "height", 0);
        image.setX(x);
        image.setY(y);
        image.setWidth(width);
        image.setHeight(height);
        image.setHref(getHref(parser));
        // Drawing rotates about the centre point, which the writer records in "rotate(a, cx, cy)".
        String transform = getStringAttr(parser, "transform");
        float[] rotate = transform != null && transform.trim().startsWith("rotate")
                ? readNumbers(transform) : new float[0];
        if (rotate.length >= 3) {
            image.setRotation((int) rotate[0]);
            image.setCenterPt(new PointF(rotate[1], rotate[2]));
        } else {
            if (rotate.length >= 1) {
                image.setRotation((int) rotate[0]);
            }
            image.setCenterPt(new PointF(x + width / 2, y + height / 2));
        }
        return image;
    }

    private static SVGTextareaElement readTextArea(XmlPullParser parser) throws XmlPullParserException, IOException {
        SVGTextareaElement textArea = new SVGTextareaElement();
        SvgElementParser.parse(parser, textArea);
        textArea.setX(getFloatAttr(parser, "x", 0));
        textArea.setY(getFloatAttr(parser, "y", 0));
        textArea.setWidth(getFloatAttr(parser, "width", 0));
        textArea.setHeight(getFloatAttr(parser, "height", 0));
        SvgElement.StyleSheet sheet = textArea.getStyles();
        if (sheet != null) {
            // The writer formats unset font fields as the word "null".
            textArea.setFontname(styleValue(sheet, "font-family"));
            textArea.setFontWeight(styleValue(sheet, "font-weight"));
            textArea.setFontStyle(styleValue(sheet, "font-style"));
            String size = styleValue(sheet, "font-size");
            if (size != null) {
                textArea.setWeight(parseFloat(size, 0));
            }
            String align = styleValue(sheet, "text-align");
            if (align != null) {
                textArea.setAlign(align);
            }
        }
        textArea.setContents(parser.nextText());
        return textArea;
    }

    private static String styleValue(SvgElement.StyleSheet sheet, String name) {
        String value = sheet.getStyle(name);
        return "null".equals(value) ? null : value;
    }

    private static String getHref(XmlPullParser parser) {
        String href = getStringAttr(parser, "xlink:href");
        return href != null ? href : getStringAttr(parser, "href");
    }

    private static float[] readNumbers(String text) {
        if (text == null) {
            return new float[0];
        }
        List<Float> numbers = new ArrayList<>();
        Matcher matcher = NUMBER.matcher(text);
        while (matcher.find()) {
            numbers.add(Float.parseFloat(matcher.group()));
        }
        float[] result = new float[numbers.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = numbers.get(i);
        }
        return result;
    }

    /**
     * Skips the rest of the current element, leaving the parser on its end tag.
     */
    private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        int depth = 1;
        while (depth > 0) {
            switch (parser.next()) {
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.END_DOCUMENT:
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Adds the segments of SVG path data to the path, keeping the written order. Relative
     * commands, H, V, S and T become absolute move, line and curve segments.
     */
    private static void readPathData(String d, SvgPathElement path) {
        if (d == null) {
            return;
        }
        List<String> tokens = new ArrayList<>();
        Matcher matcher = PATH_TOKEN.matcher(d);
        while (matcher.find()) {
            tokens.add(matcher.group());
        }
        float[] args = new float[7];
        int[] arity = new int[128];
        arity['M'] = 2; arity['L'] = 2; arity['H'] = 1; arity['V'] = 1; arity['C'] = 6;
        arity['S'] = 4; arity['Q'] = 4; arity['T'] = 2; arity['A'] = 7;
        char command = 'M';
        char previous = 0;
        float curX = 0, curY = 0, startX = 0, startY = 0, ctrlX = 0, ctrlY = 0;
        int i = 0;
        while (i < tokens.size()) {
            String token = tokens.get(i);
            if (Character.isLetter(token.charAt(0))) {
                command = token.charAt(0);
                i++;
                if (command == 'Z' || command == 'z') {
                    path.addSegment(new SvgPathSegClose());
                    curX = startX;
                    curY = startY;
                    previous = 'Z';
                }
                continue;
            }
            char upper = Character.toUpperCase(command);
            if (upper >= 128 || arity[upper] == 0 || i + arity[upper] > tokens.size()) {
                break;
            }
            boolean isNumbers = true;
            for (int k = 0; k < arity[upper]; k++) {
                String arg = tokens.get(i + k);
                if (Character.isLetter(arg.charAt(0))) {
                    isNumbers = false;
                    break;
                }
                args[k] = Float.parseFloat(arg);
            }
            if (!isNumbers) {
                break;
            }
            i += arity[upper];
            float dx = Character.isLowerCase(command) ? curX : 0;
            float dy = Character.isLowerCase(command) ? curY : 0;
            switch (upper) {
                case 'M':
                    curX = startX = args[0] + dx;
                    curY = startY = args[1] + dy;
                    path.addSegment(new SvgPathSegMoveTo(curX, curY));
                    // Further coordinate pairs after a move are lines.
                    command = Character.isLowerCase(command) ? 'l' : 'L';
                    break;
                case 'L':
                    curX = args[0] + dx;
                    curY = args[1] + dy;
                    path.addSegment(new SvgPathSegLineTo(curX, curY));
                    break;
                case 'H':
                    curX = args[0] + dx;
                    path.addSegment(new SvgPathSegLineTo(curX, curY));
                    break;
                case 'V':
                    curY = args[0] + dy;
                    path.addSegment(new SvgPathSegLineTo(curX, curY));
                    break;
                case 'C':
                case 'S': {
                    float x1;
                    float y1;
                    int k = 0;
                    if (upper == 'C') {
                        x1 = args[k++] + dx;
                        y1 = args[k++] + dy;
                    } else if (previous == 'C' || previous == 'S') {
                        x1 = 2 * curX - ctrlX;
                        y1 = 2 * curY - ctrlY;
                    } else {
                        x1 = curX;
                        y1 = curY;
                    }
                    ctrlX = args[k++] + dx;
                    ctrlY = args[k++] + dy;
                    curX = args[k++] + dx;
                    curY = args[k] + dy;
                    path.addSegment(new SvgPathSegCurveToCubic(curX, curY, x1, y1, ctrlX, ctrlY));
                    break;
                }
                case 'Q':
                case 'T': {
                    int k = 0;
                    if (upper == 'Q') {
                        ctrlX = args[k++] + dx;
                        ctrlY = args[k++] + dy;
                    } else if (previous == 'Q' || previous == 'T') {
                        ctrlX = 2 * curX - ctrlX;
                        ctrlY = 2 * curY - ctrlY;
                    } else {
                        ctrlX = curX;
                        ctrlY = curY;
                    }
                    curX = args[k++] + dx;
                    curY = args[k] + dy;
                    path.addSegment(new SvgPathSegCurveToQuadratic(curX, curY, ctrlX, ctrlY));
                    break;
                }
                case 'A':
                    curX = args[5] + dx;
                    curY = args[6] + dy;
                    path.addSegment(new SvgPathSegArcTo(curX, curY, args[0], args[1], args[2],
                            args[3] != 0, args[4] != 0));
                    break;
                default:
                    break;
            }
            previous = upper;
        }
    }
}
