/*
 * Calls a page layer makes on its host screen for UI work: showing or hiding the selection context
 * menu and text style picker, enabling undo and redo, picking images, stroke settings, signatures,
 * audio bubbles, bubble text and laser pointer updates.
 */
package com.belrazo.binder.ui.annotation.pageview.control;

import android.graphics.RectF;
import android.graphics.Typeface;

import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.binder.ui.annotation.model.TextTagData;

public interface IPageControl {
    /**
     * DrawLayer passes statusMixed true for a multi-selection, with the group rectangle and the
     * Select style, and false for one element with its own bounds and style.
     */
    void showSelectContextMenu(RectF drawableRectF, ShapeDrawStyle shapeDrawTool, boolean statusMixed);

    void hideSelectContextMenu();

    void setUndoEnabled(boolean enabled);

    void setRedoEnabled(boolean enabled);

    /**
     * DrawLayer calls this when the Image tool is chosen other than by a double tap.
     */
    void pickImage();

    void setShapeDrawTool(ShapeDrawStyle style);

    /**
     * DrawLayer calls this when a newly created drawer supports stroke settings, passing the
     * layer's current color and width.
     */
    void showStrokeSettingButton(final Integer strokeColor, final float strokeWidth);

    void editSignature();

    String getSignaturePath();

    void createAudioBubble(BubbleTagData bubbleTagData);

    void editAudioBubble(BubbleTagData bubbleTagData);

    void showBubblePlayIndicator(boolean visible, RectF rectF);

    void showBubbleText(String text, float x, float y, Integer fontColor, float fontSize,
                        Integer strokeColor, float strokeWidth, Typeface typeface);

    void showTextStyleSelectView(TextTagData textTagData, float x, float y);

    void hideTextStyleSelectView();

    /**
     * Coordinates arrive as long values keyed by a page id, one pointer per page.
     */
    void onLaserPointerMoved(String pageId, long x, long y);

    void onLaserPointerCleared(String pageId);

    void showActionPanel();
}
