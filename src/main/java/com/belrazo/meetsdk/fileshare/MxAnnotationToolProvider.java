package com.belrazo.meetsdk.fileshare;

import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.meetsdk.AnnotationToolProvider;

/**
 * Internal side of the annotation tool provider: each app call becomes a callback to the
 * file-presenting provider, which applies it to the shown page.
 */
public interface MxAnnotationToolProvider extends AnnotationToolProvider {

    /**
     * Callbacks for the tool calls, received by the file-presenting provider.
     */
    interface OnMxToolEventListener {
        /**
         * Called on every setAnnotationType, also when the tool stays the same.
         */
        void onToolChanged(MxAnnotationToolProvider provider, MxAnnotationType type);

        /**
         * Called when undo or redo became possible or impossible.
         */
        void onToolUndoRedoChanged(MxAnnotationToolProvider provider);

        void onUndo();

        void onRedo();

        void onTooImageAdded(String imagePath);

        void onSaveSignature();

        void onSaveAudioBubble(BubbleTagData bubbleTagData);

        void getLocationOnScreen(int[] pos);

        void onBringSelectedElementToFront();

        void onEditSelectedElement();

        void onDeleteSelectedElement();

        void onDoneSelectedElement();
    }

    void init(OnMxToolEventListener listener);

    void cleanup();

    /**
     * Records whether the shown page can undo; called from the page's undo state.
     */
    void setUndoEnable(boolean enable);

    void setRedoEnable(boolean enable);
}
