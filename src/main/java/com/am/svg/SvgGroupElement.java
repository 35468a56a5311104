package com.am.svg;

import android.graphics.Canvas;
import android.graphics.RectF;

import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;

import java.util.ArrayList;
import java.util.List;

/**
 * SVG "g" element: draws, moves, scales and writes its children as one element.
 */
public class SvgGroupElement extends SvgElement {

    @Override
    public Type getType() {
        return Type.svgGroup;
    }

    @Override
    public ShapeDrawStyle getShapeDrawStyle() {
        return ShapeDrawStyle.None;
    }

    /**
     * Returns the first descendant of the given class, searching each child's own children
     * before the next child.
     */
    public SvgElement findElementByClass(Class<? extends SvgElement> cls) {
        List<SvgElement> children = getChildrens();
        if (children == null) {
            return null;
        }
        for (SvgElement child : children) {
            if (cls.isInstance(child)) {
                return child;
            }
            if (child instanceof SvgGroupElement) {
                SvgElement found = ((SvgGroupElement) child).findElementByClass(cls);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public SvgAudioBubbleElement toAudioBubble() {
        SvgAudioBubbleElement bubble = new SvgAudioBubbleElement();
        bubble.copyWithElement(this);
        return bubble;
    }

    @Override
    public void draw(Canvas canvas) {
        if (!canDraw() || getChildrens() == null) {
            return;
        }
        for (SvgElement child : getChildrens()) {
            child.draw(canvas);
        }
    }

    @Override
    public void drawSelected(Canvas canvas) {
        if (getChildrens() == null) {
            return;
        }
        canvas.drawRect(getBounds(), getBackgroundPaint());
        for (SvgElement child : getChildrens()) {
            child.draw(canvas);
        }
    }

    @Override
    public void translate(float dx, float dy) {
        if (getChildrens() != null) {
            for (SvgElement child : getChildrens()) {
                child.translate(dx, dy);
            }
        }
    }

    @Override
    public void scale(float scaleFactor) {
        super.scale(scaleFactor);
        if (getChildrens() != null) {
            for (SvgElement child : getChildrens()) {
                child.scale(scaleFactor);
            }
        }
    }

    /**
     * The union of the children's bounds; empty for a group without children.
     */
    @Override
    public RectF getBounds() {
        RectF bounds = new RectF();
        if (getChildrens() != null) {
            for (SvgElement child : getChildrens()) {
                bounds.union(child.getBounds());
            }
        }
        return bounds;
    }

    @Override
    public String tagGenerate() {
        StringBuilder buffer = new StringBuilder();
        buffer.append("<g id=\"").append(getId()).append("\">");
        if (getChildrens() != null) {
            for (SvgElement child : getChildrens()) {
                String tag = child.tagGenerate();
                if (tag != null) {
                    buffer.append(tag);
                }
            }
        }
        buffer.append("</g>");
        return buffer.toString();
    }

    @Override
    public boolean hasResource() {
        if (getChildrens() != null) {
            for (SvgElement child : getChildrens()) {
                if (child.hasResource()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean getResources(ArrayList<String> oNames, ArrayList<String> oPaths) {
        boolean ret = false;
        if (getChildrens() != null) {
            for (SvgElement child : getChildrens()) {
                if (child.getResources(oNames, oPaths)) {
                    ret = true;
                }
            }
        }
        return ret;
    }
}
