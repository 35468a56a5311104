/*
 * Base class for SVG shapes that are drawn, selected and edited on an Android canvas. Colors come
 * from explicit fields or, when those are null, from a parsed inline style sheet, and are turned
 * into fill and stroke Paints for subclasses to draw with. Geometry lives in a Path that
 * generatePath builds on demand; getBounds measures it and widens it by the stroke, and hit
 * testing, handle drawing and redraw areas build on those bounds. A container's child list
 * receives the same model callback, cache flag and resource loading as the container, and taps are
 * dispatched to the container and its direct children. Taps are matched against
 * "<identifier>.click" values in the extra attribute map and routed to performAction under the
 * matching attribute key.
 */
package com.am.svg;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;

import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.entity.BinderPageElement;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.ModelCallback;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Concrete subclasses must supply getShapeDrawStyle and usually override generatePath, draw,
 * getType and the handle methods, whose base versions do nothing or return empty defaults.
 */
public abstract class SvgElement extends PageSVGElement implements Serializable {

    /**
     * getType reports one of these; the base version returns svgPath, so a subclass that does not
     * override it reports itself as a path.
     */
    public enum Type {
        svgGroup,
        svgPath,
        svgRect,
        svgCircle,
        svgEllipse,
        svgLine,
        svgPolyline,
        svgPolygon,
        svgText,
        svgImage,
        svgAudio
    }

    private String id;
    /**
     * Parsed inline style, consulted for "fill" and "stroke" only when the matching explicit color
     * field is null.
     */
    private StyleSheet styles;
    private RectF boundingRect;

    /**
     * Multiplied by each scale call, and used by getBounds as padding on every side when a stroke
     * color resolves.
     */
    private float strokeWidth = 2;

    /**
     * Range 0 to 255; createStrokePaint applies it after the color, so it replaces any alpha
     * carried in the stroke color.
     */
    private Integer strokeAlpha = 255;

    /**
     * Null means fall back to the style sheet's "stroke" entry; if that is also missing, no stroke
     * paint is made.
     */
    private Integer strokeColor;

    /**
     * Null means fall back to the style sheet's "fill" entry.
     */
    private Integer fillColor;

    private Paint.Cap strokeCap = Paint.Cap.ROUND;

    /**
     * Last factor passed to scale; it sizes handle circles and the redraw margin, not the shape's
     * geometry.
     */
    private float scaleFactor = 1;
    protected Path path = null;
    private boolean deleted = false;
    protected Map<String, String> otherAttributes = null;
    private SvgGroupElement parent = null;
    /**
     * This element's own flag; getCacheLargeResourceForRedraw ORs it with the ancestors' flags.
     */
    private Boolean cacheLargeResourceForRedraw = false;
    /**
     * Non-null only for containers; copying, resource loading, model callbacks, the cache flag and
     * tap dispatch all reach into it.
     */
    private List<SvgElement> childrens = null;
    private Paint selectPaint = new Paint();
    private static int selectStrokeWidth = 2;
    /**
     * Unscaled outer radius of a handle circle; twice this value is also the handle hit radius,
     * and it sets the redraw margin.
     */
    protected static int mSelectOuterCircleR = 16;

    private static int selectPointRadius = 10;

    /**
     * The exact PointF from getHandles that the last successful testPointInHandles hit; moveHandle
     * compares its coordinates against the current corners.
     */
    protected PointF mSelectedHandle;

    protected Paint mOutboxPaint;

    protected Paint mBackgroundPaint;

    @Override
    public Object clone() throws CloneNotSupportedException {
        // super.clone gives a field-by-field copy; copyWithElement then runs on the copy so the
        // child list is rebuilt with cloned children.
        SvgElement item = (SvgElement)super.clone();
        if (item != null)
            item.copyWithElement(this);
        return item;
    }

    /**
     * Logs and returns null when clone throws CloneNotSupportedException.
     */
    public SvgElement cloneElement() {
        SvgElement element = null;
        try {
            element = (SvgElement)clone();
        }catch (CloneNotSupportedException e) {
            Log.e("SvgElement", "cloneElement: ", e);
        }
        return element;
    }

    /**
     * Copies values and references from another element; the parent link, scale factor, paints and
     * selected handle are not copied, and styles, bounding rect, path and attribute map stay
     * shared with the source.
     */
    public void copyWithElement(SvgElement another) {
        super.copyWithElement(another);
        this.id = another.id;
        setUniqueId(another.uniqueId);
        this.styles = another.styles;
        this.boundingRect = another.boundingRect;
        this.strokeColor = another.strokeColor;
        this.strokeAlpha = another.strokeAlpha;
        this.strokeCap = another.strokeCap;
        this.strokeWidth = another.strokeWidth;
        this.fillColor = another.fillColor;
        this.path = another.path;
        this.deleted = another.deleted;
        // Each child is cloned and re-parented to this element, so the copy's child list holds
        // objects distinct from the source's.
        if (another.childrens != null) {
            this.childrens = new ArrayList<>();
            for (SvgElement element:another.childrens) {
                SvgElement newElement = element.cloneElement();
                newElement.setParent((SvgGroupElement)this);
                this.childrens.add(newElement);
            }
        }
        this.otherAttributes = another.otherAttributes;
        this.cacheLargeResourceForRedraw = another.cacheLargeResourceForRedraw;
    }

    public void setParent(SvgGroupElement parent) {
        this.parent = parent;
    }

    public SvgGroupElement getParent() {
        return parent;
    }

    /**
     * Pushes the flag down to every descendant, so setting it on a container overwrites values set
     * earlier on its children.
     */
    public void setCacheLargeResourceForRedraw(boolean cacheFlag) {

        this.cacheLargeResourceForRedraw = cacheFlag;
        if (getChildrens() != null) {
            for (SvgElement child:childrens) {
                child.setCacheLargeResourceForRedraw(cacheFlag);
            }
        }
    }

    /**
     * Walks up the parent chain: true if this element or any ancestor has the flag set.
     */
    public Boolean getCacheLargeResourceForRedraw() {

        if (getParent() != null)
            return cacheLargeResourceForRedraw || getParent().getCacheLargeResourceForRedraw();
        return cacheLargeResourceForRedraw;
    }

    public void setChildens(ArrayList<SvgElement> childs) {

        this.childrens = childs;
    }

    public List<SvgElement> getChildrens() {
        return childrens;
    }

    public void setOtherAttributes(Map<String, String> otherAttributes) {
        this.otherAttributes = otherAttributes;
    }

    public Map<String, String> getOtherAttributes() {
        return otherAttributes;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public StyleSheet getStyles() {
        return styles;
    }

    /**
     * An explicit fill wins; otherwise the style's "fill" entry is parsed, and null means no fill
     * color.
     */
    public Integer getFillColor() {

        if (fillColor != null) {
            return fillColor;
        }

        Integer result = null;
        if (styles != null) {
            result = styles.getColor("fill");
        }

        return result;
    }

    public void setFillColor(Integer fillColor) {
        this.fillColor = fillColor;
    }

    /**
     * An explicit stroke wins; otherwise the style's "stroke" entry is parsed, and null means no
     * stroke is drawn.
     */
    public Integer getStrokeColor() {

        if (strokeColor != null) {
            return strokeColor;
        }

        Integer result = null;
        if (styles != null) {
            result = styles.getColor("stroke");
        }
        return result;
    }

    public void setStrokeColor(Integer strokeColor) {
        this.strokeColor = strokeColor;
    }

    public Integer getStrokeAlpha() {
        return strokeAlpha;
    }

    public void setStrokeAlpha(Integer alpha) {
        this.strokeAlpha = alpha;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
    }


    public Paint.Cap getStrokeCap() {
        return strokeCap;
    }

    public void setStrokeCap(Paint.Cap cap) {
        this.strokeCap = cap;
    }

    /**
     * Replaces any previous style sheet; a null string produces an empty one.
     */
    public void setStyle(String styleString) {
        styles = new StyleSheet(styleString);
    }

    /**
     * Returns a copy, so changes to the result leave the stored rect untouched.
     */
    public RectF getBoundingRect() {
        return new RectF(boundingRect);
    }

    public void setBoundingRect(RectF boundingRect) {
        this.boundingRect = boundingRect;
    }

    /**
     * Stores the path and refreshes the cached bounding rect from getBounds, which includes stroke
     * padding.
     */
    public void setPath(Path path) {
        this.path = path;
        if (this.path != null) {
            if (boundingRect == null) {
                boundingRect = new RectF();
            }
            boundingRect.set(getBounds());
        } else {
            boundingRect.setEmpty();
        }
    }

    public Path getPath() {
        return this.path;
    }

    public Type getType() {
        return Type.svgPath;
    }

    public boolean deleted() {
        return this.deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public String otherSVGAttributeString(){

        return "";
    }

    @Override
    public String svgAttributes(){

        return "";
    }

    @Override
    public String tagGenerate(){
        return "";
    }

    /**
     * Containers load their children's resources as soon as the page element is attached.
     */
    @Override
    public void setPageElement(BinderPageElement pageElement) {

        super.setPageElement(pageElement);
        if (childrens != null) {
            loadResources(pageElement);
        }
    }

    /**
     * Returns true if at least one child reported loading; every child is still tried after the
     * first true result.
     */
    @Override
    public boolean loadResources(BinderPageElement pageElement) {

        boolean ret = false;
        if (childrens != null && childrens.size() > 0) {
            for (SvgElement element:childrens) {
                if (element.loadResources(pageElement)) {
                    ret = true;
                }
            }
        }
        return ret;
    }

    /**
     * Returns null when no fill color resolves from the field or the style sheet.
     */
    Paint createFillPaint() {

        Paint paint;
        Integer color = getFillColor();
        if (color != null) {
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(color);
            return paint;
        }

        return null;
    }

    /**
     * setAlpha runs after setColor, so strokeAlpha replaces the color's own alpha.
     */
    Paint createStrokePaint() {
        Paint paint;
        Integer color = getStrokeColor();
        if (color != null) {
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(color);

            paint.setStrokeWidth(strokeWidth);
            paint.setAlpha(strokeAlpha);
            paint.setStrokeCap(strokeCap);
            return paint;
        }

        return null;
    }

    /**
     * Builds the path once parsing has filled in the shape's attributes.
     */
    public void finishParser() {
        generatePath();
    }

    public void generatePath() {
        //implement in subClass
    }

    /**
     * Builds the path first if it is absent. The stroke padding is the full width on each side: a
     * 10x10 path with width 2 gives a 14x14 rect. Without a path the result is an empty rect at
     * the origin, still padded if a stroke color exists.
     */
    @Override
    public RectF getBounds() {

        if (path == null) {
            generatePath();
        }
        RectF bounds = new RectF();
        if (path != null) {
            path.computeBounds(bounds, true);
        }
        if (getStrokeColor() != null)
            bounds.inset(-strokeWidth, -strokeWidth);
        return bounds;
    }

    /**
     * Rounds the bounds outward to whole pixels and adds a handle-sized margin, so the handle
     * circles drawn around the shape fall inside the redraw area; at scale 1 the margin is
     * round(16)+1 = 17 on each side.
     */
    public Rect getBoundsForRedraw() {

            Rect rect = new Rect();
            getBounds().roundOut(rect);
            int handleSize = Math.round(mSelectOuterCircleR * scaleFactor) + 1;
            rect.left   -= handleSize;
            rect.top    -= handleSize;
            rect.right  += handleSize;
            rect.bottom += handleSize;
            return rect;
    }

    /**
     * Only the stroke width is scaled here; subclasses scale their own geometry. Repeated calls
     * compound the width but keep only the latest factor.
     */
    public void scale(float scaleFactor) {
        this.scaleFactor = scaleFactor;
        this.strokeWidth *= scaleFactor;
    }
    public void scaleWithFixedCenter(float scaleFactor) {}

    public void rotate(int degrees) {}

    @Override
    public void translate(float dx, float dy) {}

    @Override
    public void dragAdjustByOffset(RectF drawBoundsDest, float xOfVertexL, float yOfVertexL, DetailTouchPhase iterator) {}

    /**
     * Hidden or deleted elements are skipped by draw.
     */
    public boolean canDraw() {

        if (isHidden() || deleted) {
            return false;
        }
        return true;
    }

    public void draw(Canvas canvas) {
        //need override in subClass
    }

    void performAction(String action, View inView) {
        //perform action in the subClass
    }

    /**
     * An attribute matches when its value equals "<svgIdentify>.click", ignoring case, and the
     * attribute's key becomes the action name. This element is checked first; if nothing matches,
     * its direct children are checked in order and the first match wins. Children of children are
     * not searched.
     */
    public boolean onEvent(SVGEvent event) {

        if (event == null || event.svgIdentify == null) {
            return false;
        }

        // sourceSvg is recorded even when no handler matches.
        event.sourceSvg = this;
        // For example, svgIdentify "btn" gives "btn.click"; an attribute onclick="BTN.CLICK"
        // matches and runs performAction("onclick", view).
        String clickName = String.format(Locale.US, "%s.click", event.svgIdentify);
        boolean handled = false;
        if (otherAttributes != null && otherAttributes.size() > 0) {

            //run onclick as normal
            String keyMatched = null;
            Iterator iter = otherAttributes.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry)iter.next();
                Object key = entry.getKey();
                Object val = entry.getValue();
                String value = (String) val;
                if (value.equalsIgnoreCase(clickName)) {
                    keyMatched = (String) key;
                    break;
                }
            }
            if (keyMatched != null) {
                //dealwith the click event
                event.handledSvg = this;
                performAction(keyMatched, event.view);
                return true;
            }
        }

        // An element with no children and no match of its own returns false.
        if (childrens == null) {
            return handled;
        }

        for (SvgElement element:childrens) {

            Map<String, String> otherAttris = element.getOtherAttributes();
            if (otherAttris == null) {
                continue;
            }
            String keyMatched = null;
            Iterator iter = otherAttris.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry)iter.next();
                Object key = entry.getKey();
                Object val = entry.getValue();
                String value = (String) val;
                if (value.equalsIgnoreCase(clickName)) {
                    keyMatched = (String) key;
                    break;
                }
            }
            if (keyMatched != null) {
                //dealwith the click event
                handled = true;
                event.handledSvg = element;
                element.performAction(keyMatched, event.view);
                break;
            }
        }
        return handled;

    }

    /**
     * Maps inline style declarations to their values. The string is split on ';' and each
     * declaration on ':' or, failing that, '='; a declaration that does not split into exactly two
     * parts is dropped. For example, "fill:#fff; stroke=red" gives fill to #fff and stroke to red.
     */
    public static class StyleSheet implements Serializable {
        HashMap<String, String> styleMap = new HashMap<>();

        private StyleSheet(String string) {
            if (string == null) return;

            String[] styles = string.split(";");
            for (String s : styles) {
                String[] style = s.split(":");
                if (style.length == 2) {
                    styleMap.put(style[0].trim(), style[1].trim());
                } else {
                    style = s.split("=");
                    if (style.length == 2) {
                        styleMap.put(style[0].trim(), style[1].trim());
                    }
                }
            }
        }

        public String getStyle(String string) {
            return styleMap.get(string);
        }

        /**
         * Accepts "#" hex, rgb(r,g,b) and rgba(r,g,b,a) with decimal components; any other form, a
         * wrong component count or a parse error gives null.
         */
        public Integer getColor(String name) {
            String styleValue = styleMap.get(name);
            if (styleValue == null) return null;

            if (styleValue.startsWith("#")) {
                try {
                    // Parsed as a long so that eight-digit values with the top bit set fit before
                    // narrowing to int; a six-digit value has zero alpha and is made opaque, e.g.
                    // #336699 becomes 0xFF336699.
                    int color = (int) Long.parseLong(styleValue.substring(1), 16);
                    return withOpaqueAlpha(color);
                } catch (NumberFormatException nfe) {
                }
            } else if (styleValue.startsWith("rgb(")) {
                // Drops the "rgb(" prefix and strips the parenthesis and whitespace: "rgb(255, 0,
                // 0)" becomes "255,0,0", which gives 0xFF0000 and then 0xFFFF0000 once made
                // opaque.
                String subString = styleValue.substring(4);
                subString = subString.replace(")", "");
                subString = subString.replace(" ", "");
                subString = subString.replace("\t", "");
                subString = subString.replace("\n", "");
                try {
                    String[] colorArray = subString.split(",");
                    if (colorArray.length != 3) {
                        return null;
                    }

                    int r = Integer.parseInt(colorArray[0], 10);
                    int g = Integer.parseInt(colorArray[1], 10);
                    int b = Integer.parseInt(colorArray[2], 10);

                    int color = r << 16 | g << 8 | b;
                    return withOpaqueAlpha(color);
                } catch (NumberFormatException nfe) {
                }
            } else if (styleValue.startsWith("rgba(")) {
                String subString = styleValue.substring(5);
                subString = subString.replace(")", "");
                subString = subString.replace(" ", "");
                subString = subString.replace("\t", "");
                subString = subString.replace("\n", "");
                try {
                    String[] colorArray = subString.split(",");
                    if (colorArray.length != 4) {
                        return null;
                    }

                    int r = Integer.parseInt(colorArray[0], 10);
                    int g = Integer.parseInt(colorArray[1], 10);
                    int b = Integer.parseInt(colorArray[2], 10);
                    int a = Integer.parseInt(colorArray[3], 10);

                    // Alpha is used as given and not forced opaque, so an rgba value with alpha 0
                    // stays transparent.
                    return a << 24 | r << 16 | g << 8 | b;
                } catch (NumberFormatException nfe) {
                }
            }
            return null;
        }

        /**
         * Only a zero top byte is replaced; colors that already carry alpha are kept.
         */
        private Integer withOpaqueAlpha(int color) {
            if ((color & 0xff000000) == 0) {
                color |= 0xff000000;
            }
            return color;
        }

        /**
         * Alpha is dropped, and a null color is written as black.
         */
        public static String color2SVGColor(Integer color) {

            if (color == null) {
                return "rgb(0,0,0)";
            }
            int red = Color.red(color);
            int green = Color.green(color);
            int blue = Color.blue(color);
            return String.format(Locale.US, "rgb(%d,%d,%d)", red, green, blue);
        }

    }

    /**
     * Carries a tap into onEvent, which fills in sourceSvg and, on a match, handledSvg.
     */
    public static class SVGEvent {

        public enum SVGEventType {
            SVG_EVENT_TYPE_TAP
        }

        public SVGEventType eventType;
        public String svgIdentify;
        public View view;
        public PointF location;
        public SvgElement sourceSvg;//call by who
        public SvgElement handledSvg;//handed by who
        public boolean handled;

        public static SVGEvent event()
        {
            SVGEvent eventRet;

            eventRet = new SVGEvent();
            eventRet.eventType = SVGEventType.SVG_EVENT_TYPE_TAP;
            eventRet.handled = false;
            eventRet.handledSvg = null;
            eventRet.sourceSvg = null;
            eventRet.view = null;
            eventRet.svgIdentify = null;

            return eventRet;
        }
    }

    private float distance(PointF point1, PointF point2) {
        return (float) Math.sqrt(Math.pow(point1.x - point2.x, 2) + Math.pow(point1.y - point2.y, 2));
    }

    /**
     * Tests against the stroke-padded bounding rect, not the outline, so a tap in an ellipse's
     * corner region also counts.
     */
    public boolean testPointInPath(float x, float y) {
        return getBounds().contains(x, y);
    }

    /**
     * The hit radius is 2 * 16 = 32 units and ignores scaleFactor; the first handle in list order
     * within range is remembered in mSelectedHandle.
     */
    public boolean testPointInHandles(PointF point) {
        //The point is in the Handles or not?
        List<PointF> handles = getHandles();
        if (handles != null) {
            for (PointF p : handles) {
                if (distance(point, p) <= 2 * mSelectOuterCircleR) {
                    mSelectedHandle = p;
                    return true;
                }
            }
        }
        return false;
    }

    public void drawSelected(Canvas canvas) {
        draw(canvas);
        drawSelectPoint(canvas);
    }

    /**
     * Null means the element has no handles, and drawSelectPoint and testPointInHandles then skip
     * them.
     */
    public List<PointF> getHandles() {;
        return null;
    }

    /**
     * Each handle is drawn as a blue ring, a white disc just inside it and a smaller blue dot, all
     * scaled by scaleFactor; at scale 1 the radii are 16, 14 and 10.
     */
    protected void drawSelectPoint(Canvas canvas) {
        //draw handles
        List<PointF> points = getHandles();
        if (points != null) {
            for (PointF p : points) {
                selectPaint.setAntiAlias(true);
                selectPaint.setAlpha(200);
                selectPaint.setStyle(Paint.Style.STROKE);
                selectPaint.setColor(Color.BLUE);
                selectPaint.setStrokeWidth(selectStrokeWidth  * scaleFactor);
                canvas.drawCircle(p.x, p.y, mSelectOuterCircleR * scaleFactor, selectPaint);

                selectPaint.setStyle(Paint.Style.FILL);
                selectPaint.setColor(Color.WHITE);
                canvas.drawCircle(p.x, p.y, (mSelectOuterCircleR - selectStrokeWidth) * scaleFactor, selectPaint);

                selectPaint.setStyle(Paint.Style.FILL);
                selectPaint.setColor(Color.BLUE);
                canvas.drawCircle(p.x, p.y, selectPointRadius * scaleFactor, selectPaint);
            }
        }
    }

    public void moveHandle(float toX, float toY) {
    }

    @Override
    public String toString() {
        return "uniqueId = " + getUniqueId() + ", " + getType();
    }

    public abstract ShapeDrawStyle getShapeDrawStyle();

    public boolean isValid() {
        return true;
    }

    /**
     * Created on first use and then reused, so changes a caller makes to the returned paint
     * persist.
     */
    protected Paint getOutboxPaint() {

        if (mOutboxPaint == null) {
            mOutboxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mOutboxPaint.setStyle(Paint.Style.FILL);
            mOutboxPaint.setColor(Color.CYAN);
        }
        return mOutboxPaint;
    }

    protected Paint getBackgroundPaint() {

        if (mBackgroundPaint == null) {

            mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mBackgroundPaint.setStyle(Paint.Style.FILL);
            mBackgroundPaint.setColor(Color.GRAY);
            mBackgroundPaint.setAlpha(127);
        }
        return mBackgroundPaint;
    }

    protected ModelCallback mModelCallback;

    /**
     * Passes the callback down to every descendant.
     */
    public void setModelCallback(ModelCallback modelCallback) {

        mModelCallback = modelCallback;
        if (childrens != null) {
            for (SvgElement svgElement : childrens) {
                svgElement.setModelCallback(modelCallback);
            }
        }
    }

    /**
     * Shared by all child callbacks of the current loadResources call.
     */
    private int loadedCount = 0;

    public void loadResources(final Interactor.Callback<Void> callback) {
        if (childrens != null && childrens.size() > 0) {
            // The counter resets on each call and completion fires only once every child reports
            // success; a child error is passed on to the callback.
            loadedCount = 0;
            for (SvgElement element : childrens) {
                element.loadResources(new Interactor.Callback<Void>() {
                    @Override
                    public void onCompleted(Void response) {
                        onChildLoaded(response);
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.d("SvgElement", "onError() called with: errorCode = [" + errorCode + "], message = [" + message + "]");
                        callback.onError(errorCode, message);
                    }

                    public void onChildLoaded(Void response) {
                        loadedCount = loadedCount + 1;
                        if (loadedCount == childrens.size()) {
                            callback.onCompleted(null);
                        }
                    }
                });
            }
        } else {
            // With no children the callback completes at once.
            callback.onCompleted(null);
        }
    }

    private String uniqueId;

    public void setUniqueId(String id) {
        uniqueId = id;
    }

    /**
     * An element without its own id takes the nearest ancestor's, so a child with no id compares
     * equal to its group in equals.
     */
    public String getUniqueId() {
        if (uniqueId == null && getParent() != null) {
            return getParent().getUniqueId();
        }
        return uniqueId;
    }

    public int getElementType() {
        return 0;
    }

    /**
     * Equality depends only on the effective unique id; an element whose id resolves to null
     * equals no object.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof SvgElement)) {
            return false;
        }
        if ((getUniqueId() == null)) {
            return false;
        }
        if (obj != null && getUniqueId().equals(((SvgElement) obj).getUniqueId())) {
            return true;
        }
        return false;
    }

}
