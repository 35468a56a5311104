package com.am.svg;

import android.graphics.PointF;
import android.graphics.RectF;

import com.belrazo.binder.model.entity.BinderPageElement;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Root of the SVG element model: visibility, the page element an element belongs to, resource
 * hooks, and the geometry operations every element kind implements.
 */
public abstract class PageSVGElement implements Cloneable, Serializable {

    /**
     * Which part of an element's selection box a touch landed on.
     */
    public enum DetailTouchPhase {
        TouchInsideHandle,
        TouchUpperLeftHandle,
        TouchUpperMiddleHandle,
        TouchUpperRightHandle,
        TouchMiddleLeftHandle,
        TouchMiddleRightHandle,
        TouchLowerLeftHandle,
        TouchLowerMiddleHandle,
        TouchLowerRightHandle,
        TouchNone
    }

    private boolean hidden = false;

    private transient BinderPageElement pageElement;

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public void copyWithElement(PageSVGElement another) {
        this.hidden = another.hidden;
        this.pageElement = another.pageElement;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void setPageElement(BinderPageElement pageElement) {
        this.pageElement = pageElement;
    }

    public BinderPageElement getPageElement() {
        return pageElement;
    }

    /**
     * Resolves this element's resources through the page element; false when it has none.
     */
    public boolean loadResources(BinderPageElement pageElement) {
        return false;
    }

    public boolean hasResource() {
        return false;
    }

    /**
     * Adds the element's resource names and local paths to the lists; false when it has none.
     */
    public boolean getResources(ArrayList<String> oNames, ArrayList<String> oPaths) {
        return false;
    }

    public boolean containsPoint(PointF point) {
        return point != null && getBounds().contains(point.x, point.y);
    }

    public abstract String svgAttributes();

    public abstract String tagGenerate();

    public abstract RectF getBounds();

    public abstract void translate(float dx, float dy);

    public abstract void dragAdjustByOffset(RectF bounds, float adjX, float adjY, DetailTouchPhase phase);
}
