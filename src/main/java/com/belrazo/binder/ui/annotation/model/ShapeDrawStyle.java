package com.belrazo.binder.ui.annotation.model;

/**
 * Annotation tools, and the kind of shape each SVG element is edited with.
 */
public enum ShapeDrawStyle {
    None,
    Select,
    Points,
    Highlight,
    Line,
    ArrowLine,
    Rect,
    Ellipse,
    Text,
    Image,
    Signature,
    AudioBubble,
    Eraser,
    LaserPointer
}
