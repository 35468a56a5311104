/*
 * An EditText that edits an SVG textarea element in place. It takes its color, pixel size,
 * typeface and text from the element, writes typed text and measured size back on each change, and
 * asks the draw layer to repaint. Drawing paints an optional outline pass before the fill.
 */
package com.belrazo.binder.ui.annotation.pageview.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import com.am.svg.SVGTextareaElement;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.DrawCallback;

public class MovableEditText extends EditText {

    private SVGTextareaElement textElement;
    private DrawCallback drawCallback;

    public MovableEditText(Context context, SVGTextareaElement textElement,
            DrawCallback drawCallback) {
        super(context);
        this.textElement = textElement;
        this.drawCallback = drawCallback;
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        setPadding(0, 0, 0, 0);
    }

    /**
     * Copies the element's styling and contents into the view, using the weight as a text size in
     * pixels. The caret is moved to the end in a posted runnable, after setText has been applied.
     */
    public void refresh() {
        setTextColor(textElement.getFillColor());
        setTextSize(TypedValue.COMPLEX_UNIT_PX, textElement.getWeight());
        setTypeface(textElement.getTypeface());
        setText(textElement.getContents());
        post(new Runnable() {
            @Override
            public void run() {
                setSelection(getText().length());
            }
        });
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // The null check covers calls made before the constructor has assigned textElement.
        if (textElement != null) {
            if (!TextUtils.isEmpty(getText())) {
                // Measuring with 0 specs (UNSPECIFIED) gives the text's natural size; the element
                // gets that width plus 50 px, so 120 px of text gives 170.
                measure(0, 0);
                int width = getMeasuredWidth();
                textElement.setWidth(width + 50);
                textElement.setHeight(getMeasuredHeight());
            }
            // svg element contents
            String contents = "";
            if (getText() != null) {
                contents = getText().toString();
            }
            textElement.setContents(contents);
            drawCallback.invalidateDrawLayer();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Paint textPaint = getPaint();
        textPaint.setTextSize(textElement.getWeight());
        // First draw the stroke if it exist
        if (textElement.getStrokeColor() != null
                && textElement.getStrokeColor().intValue() != Integer.MIN_VALUE
                && textElement.getStrokeWidth() > 0) {
            setTextColor(textElement.getStrokeColor());
            textPaint.setStyle(Paint.Style.STROKE);
            textPaint.setStrokeWidth(textElement.getStrokeWidth());
            super.onDraw(canvas);
        }
        // Finally draw the fill paint
        setTextColor(textElement.getFillColor());
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setStrokeWidth(0);
        super.onDraw(canvas);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        outAttrs.imeOptions = EditorInfo.IME_ACTION_DONE;
        return super.onCreateInputConnection(outAttrs);
    }
}
