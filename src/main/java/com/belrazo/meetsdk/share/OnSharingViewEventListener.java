package com.belrazo.meetsdk.share;

import android.graphics.RectF;
import android.graphics.Typeface;

import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;

/**
 * Events of the sharing fragment and its pages, received by the provider that created it.
 */
public interface OnSharingViewEventListener {
    /**
     * Whether the user may swipe to another page.
     */
    boolean canSwitchPage();

    BinderPage getSharingPage();

    /**
     * The user selected a page; null when the pager became empty.
     */
    void onPageSelected(BinderPage page);

    void onSetUndoEnabled(boolean enabled);

    void onSetRedoEnabled(boolean enabled);

    void onPickImage();

    void onEditSignature();

    void onShowSelectContextMenu(RectF rect, ShapeDrawStyle style, boolean isMultipleSelect);

    void onHideSelectContextMenu();

    /**
     * The bubble is a BubbleTagData.
     */
    void onCreateAudioBubble(Object bubble);

    void onEditAudioBubble(Object bubble);

    void onShowBubblePlayIndicator(boolean show, RectF rect);

    void onShowBubbleText(String text, float x, float y, Integer fontColor, float fontSize,
                          Integer strokeColor, float strokeWidth, Typeface typeface);

    void onShowTextStyleSelectView();

    void onHideTextStyleSelectView();

    void onLaserPointerMoved(String pageId, long x, long y);

    void onLaserPointerCleared(String pageId);
}
