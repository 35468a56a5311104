package com.belrazo.meetsdk.fileshare;

import android.graphics.Color;

import com.belrazo.binder.ui.annotation.model.BubbleTagData;

/**
 * Keeps the chosen tool, colour, stroke size and undo/redo state, and passes each tool call on to
 * its listener. Calls made before init or after cleanup only change the kept state.
 */
public class AnnotationToolProviderImpl implements MxAnnotationToolProvider {
    private OnMxToolEventListener listener;
    private MxAnnotationType tool = MxAnnotationType.None;
    private int color = Color.RED;
    private float strokeSize = 4.0f;
    private boolean undoEnabled;
    private boolean redoEnabled;

    public AnnotationToolProviderImpl() {
    }

    @Override
    public void init(OnMxToolEventListener listener) {
        this.listener = listener;
    }

    @Override
    public void cleanup() {
        listener = null;
    }

    @Override
    public void setAnnotationType(MxAnnotationType type) {
        tool = type;
        if (listener != null) {
            listener.onToolChanged(this, type);
        }
    }

    @Override
    public MxAnnotationType getTool() {
        return tool;
    }

    @Override
    public void setColor(int color) {
        this.color = color;
    }

    @Override
    public int getColor() {
        return color;
    }

    @Override
    public void setStrokeSize(float strokeSize) {
        this.strokeSize = strokeSize;
    }

    @Override
    public float getStrokeSize() {
        return strokeSize;
    }

    @Override
    public boolean canUndo() {
        return undoEnabled;
    }

    @Override
    public boolean canRedo() {
        return redoEnabled;
    }

    @Override
    public void undo() {
        if (undoEnabled && listener != null) {
            listener.onUndo();
        }
    }

    @Override
    public void redo() {
        if (redoEnabled && listener != null) {
            listener.onRedo();
        }
    }

    @Override
    public void setUndoEnable(boolean enable) {
        if (undoEnabled != enable) {
            undoEnabled = enable;
            if (listener != null) {
                listener.onToolUndoRedoChanged(this);
            }
        }
    }

    @Override
    public void setRedoEnable(boolean enable) {
        if (redoEnabled != enable) {
            redoEnabled = enable;
            if (listener != null) {
                listener.onToolUndoRedoChanged(this);
            }
        }
    }

    @Override
    public void addImage(String imagePath) {
        if (listener != null) {
            listener.onTooImageAdded(imagePath);
        }
    }

    @Override
    public void saveSignature() {
        if (listener != null) {
            listener.onSaveSignature();
        }
    }

    @Override
    public void saveAudioBubble(BubbleTagData bubbleTagData) {
        if (listener != null) {
            listener.onSaveAudioBubble(bubbleTagData);
        }
    }

    @Override
    public void getLocationOnScreen(int[] location) {
        if (listener != null) {
            listener.getLocationOnScreen(location);
        }
    }

    @Override
    public void bringSelectedElementToFront() {
        if (listener != null) {
            listener.onBringSelectedElementToFront();
        }
    }

    @Override
    public void editSelectedElement() {
        if (listener != null) {
            listener.onEditSelectedElement();
        }
    }

    @Override
    public void deleteSelectedElement() {
        if (listener != null) {
            listener.onDeleteSelectedElement();
        }
    }

    @Override
    public void doneSelectedElement() {
        if (listener != null) {
            listener.onDoneSelectedElement();
        }
    }
}
