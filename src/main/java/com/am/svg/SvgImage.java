package com.am.svg;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An ordered list of top-level SVG elements: a parsed document or the elements of one page.
 * The list may be changed while it is being drawn.
 */
public class SvgImage {

    private final List<SvgElement> elements = new CopyOnWriteArrayList<>();

    public List<SvgElement> getElements() {
        return elements;
    }

    public void addElement(SvgElement element) {
        elements.add(element);
    }

    public void setCacheLargeResourceForRedraw(boolean cacheFlag) {
        for (SvgElement element : elements) {
            element.setCacheLargeResourceForRedraw(cacheFlag);
        }
    }
}
