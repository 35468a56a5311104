/*
 * Hosts one editable text box over a page for an SVG textarea element, placing it by the element's
 * x and y as layout margins. startEditText swaps in a new MovableEditText, makes the keyboard's
 * Done action report the finished drawing and hide the keyboard, then focuses the box, asks for
 * the keyboard and shows a text style selector through the page control. doneEdit reverses this:
 * it hides the keyboard, removes the box, hides the selector and hides the layer. Scale, scroll,
 * rotate, tap and undo or redo requests are refused or ignored. setDrawCallback and setPageControl
 * should run before startEditText, which uses both without null checks.
 */
package com.belrazo.binder.ui.annotation.pageview.layer;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Matrix;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.am.svg.SVGTextareaElement;
import com.am.svg.SvgElement;
import com.belrazo.binder.ui.annotation.pageview.control.IPageControl;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.DrawCallback;
import com.belrazo.binder.ui.annotation.pageview.undo.Undoable;
import com.belrazo.binder.ui.annotation.pageview.widget.MovableEditText;

import java.util.List;

public class MovableLayer extends FrameLayout implements ILayer, ILayer.MatrixListener, IMovableLayer, Undoable {

    /**
     * Handed to each new MovableEditText, and told when the Done action finishes the drawing.
     */
    private DrawCallback drawCallback;
    private IPageControl pageControl;

    private Matrix matrix;

    /**
     * Null until the first startEditText call, then replaced on each later call.
     */
    private MovableEditText editText;

    private SVGTextareaElement svgTextarea;

    public MovableLayer(Context context) {
        super(context);
    }

    public MovableLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MovableLayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public MovableLayer(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean scaleTo(float scale, float focusX, float focusY, float pivotFactor) {
        // Don't support scale
        return false;
    }

    @Override
    public void setDrawCallback(DrawCallback callback) {
        this.drawCallback = callback;
    }

    @Override
    public void setPageControl(IPageControl control) {
        this.pageControl = control;
    }

    @Override
    public boolean scrollBy(float dx, float dy) {
        // Don't support scroll
        return false;
    }

    @Override
    public void startEditText(SVGTextareaElement textElement) {
        // Removing the earlier box first leaves at most one editor in the layer.
        if (editText != null) {
            removeView(editText);
            editText = null;
        }

        svgTextarea = textElement;
        editText = new MovableEditText(getContext(), textElement, drawCallback);

        // The box sizes itself to its text. Its position comes only from the margins set in
        // refreshEditText.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any other action returns false, so the text view's own handling of it still
                // runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    drawCallback.onDrawFinished();
                    // On the done action, finish drawing and close the keyboard.
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });

        // The view must be added before refreshEditText, because addView gives it the layout
        // params that refreshEditText reads and changes.
        addView(editText, params);

        refreshEditText();

        // Focus comes before showSoftInput, because the keyboard is requested for the focused
        // view.
        editText.setFocusable(true);
        editText.requestFocus();
        invalidate();

        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        // The style selector is anchored at the element's x, with a y offset of 0.
        pageControl.showTextStyleSelectView(svgTextarea.getTextTagData(), svgTextarea.getX(), 0.0F);
    }

    @Override
    public void refreshEditText() {
        // Requires a prior startEditText call, since editText and svgTextarea are set only there.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) editText.getLayoutParams();
        // The int cast truncates toward zero, so an x of 12.9 gives a left margin of 12.
        params.leftMargin = (int) svgTextarea.getX();
        params.topMargin = (int) svgTextarea.getY();

        // Lets the edit box redraw itself to match the element's current state.
        editText.refresh();
    }

    @Override
    public void doneEdit() {
        // With no edit ever started, the call only hides the layer.
        if (editText != null) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            removeView(editText);
            pageControl.hideTextStyleSelectView();
        }
        // Runs on every call, so the layer is hidden even when there is no box.
        this.setVisibility(GONE);
    }

    @Override
    public boolean rotate(int degree) {
        // Don't support rotate
        return false;
    }

    @Override
    public boolean doubleTap(float x, float y) {
        // Don't support double tap
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(float x, float y) {
        // Don't support single tap confirmed
        return false;
    }

    @Override
    public void onScaleBegin() {
        // Don't support scale begin
    }

    @Override
    public void onScaleEnd() {
        // Don't support scale end
    }

    @Override
    public void setPageSize(float width, float height) {
        // Page size is not used by this layer
    }

    @Override
    public void onDisplayMatrixChanged(Matrix displayMatrix) {
        this.matrix = displayMatrix;
    }

    @Override
    public void undo(int type, SvgElement oldSvgElement) {
        // Undo is not handled by this layer
    }

    @Override
    public void undo(int type, List<SvgElement> oldSvgElementList) {
        // Undo is not handled by this layer
    }

    @Override
    public void redo(int type, SvgElement newSvgElement) {
        // Redo is not handled by this layer
    }

    @Override
    public void redo(int type, List<SvgElement> newSvgElementList) {
        // Redo is not handled by this layer
    }

}
