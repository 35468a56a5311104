package com.belrazo.meetsdk;

import com.belrazo.binder.ui.annotation.model.BubbleTagData;

/**
 * Annotation tools for the page shown in file presenting: pick a tool, colour and stroke, undo and
 * redo, and act on the selected element. Colour and stroke size apply from the next
 * setAnnotationType.
 */
public interface AnnotationToolProvider {

    /**
     * Annotation tools; None ends annotating.
     */
    enum MxAnnotationType {
        None, Handwriting, Highlight, Line, Arrow, RoundRect, Eraser, LaserPointer,
        Ellipse, Select, Text, Image, Signature, AudioBubble
    }

    void setAnnotationType(MxAnnotationType type);

    MxAnnotationType getTool();

    void setColor(int color);

    int getColor();

    void setStrokeSize(float strokeSize);

    float getStrokeSize();

    boolean canUndo();

    boolean canRedo();

    /**
     * Undoes the last annotation change on the shown page; does nothing when canUndo is false.
     */
    void undo();

    /**
     * Redoes the last undone change; does nothing when canRedo is false.
     */
    void redo();

    /**
     * Adds an image from a local path to the shown page.
     */
    void addImage(String imagePath);

    /**
     * Tells the page that the signature (saved in the app preferences) is ready to be placed.
     */
    void saveSignature();

    void saveAudioBubble(BubbleTagData bubbleTagData);

    void getLocationOnScreen(int[] location);

    void bringSelectedElementToFront();

    void editSelectedElement();

    void deleteSelectedElement();

    void doneSelectedElement();
}
