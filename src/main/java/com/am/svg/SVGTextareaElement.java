package com.am.svg;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.binder.ui.annotation.model.TextTagData;

import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Text box element: a rectangle at x, y of size width by height whose contents are wrapped to
 * width and drawn with fill, and optionally stroke, styling. It is written out as a textArea tag.
 */
public class SVGTextareaElement extends SvgElement {

	float x;
	float y;
	float width;
	float height;
	String fontName = null;
	String align = null;
	String fontWeight = null;
	String fontStyle = null;
	float weight;// font size
	String contents = null;
	private Paint selectionPaint;
    private TextPaint textPaint;
	private Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;
	private boolean hasStroke;
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	@Override
	public void copyWithElement(SvgElement another) {
		super.copyWithElement(another);
		SVGTextareaElement tmp = (SVGTextareaElement) another;
		x = tmp.x;
		y = tmp.y;
		width = tmp.width;
		height = tmp.height;
		fontName = tmp.fontName;
		align = tmp.align;
		alignment = tmp.alignment;
		fontWeight = tmp.fontWeight;
		fontStyle = tmp.fontStyle;
		weight = tmp.weight;
		contents = tmp.contents;
	}

	@Override
	public Type getType() {
		return Type.svgText;
	}

	public float getX() {
		return x;
	}

	public void setX(float x) {
		this.x = x;
	}

	public float getY() {
		return y;
	}

	public void setY(float y) {
		this.y = y;
	}

	public float getHeight() {
		return height;
	}

	public void setHeight(float height) {
		this.height = height;
	}

	public float getWidth() {
		return width;
	}

	public void setWidth(float width) {
		this.width = width;
	}

	public String getFontname() {
		return fontName;
	}

	public void setFontname(String fontName) {
		this.fontName = fontName;
	}

	public String getAlign() {
		return align;
	}

	/**
	 * A null value is stored as "start". "right" and case-insensitive "end" both map to
	 * ALIGN_OPPOSITE. Any other value keeps the previous alignment while align still holds the new
	 * string.
	 */
	public void setAlign(String align) {
		this.align = align;
		if (this.align == null)
			this.align = "start";

		if (this.align == null) {
			alignment = Layout.Alignment.ALIGN_NORMAL;
		} else if (this.align.equals("start")) {
			alignment = Layout.Alignment.ALIGN_NORMAL;
		} else if (this.align.equals("center")) {
			alignment = Layout.Alignment.ALIGN_CENTER;
		} else if (this.align.equals("right")) {
			alignment = Layout.Alignment.ALIGN_OPPOSITE;
		} else if (this.align.equalsIgnoreCase("end")) {
			alignment = Layout.Alignment.ALIGN_OPPOSITE;
		}
	}

	public void setFontStyle(String fontStyle) {
		this.fontStyle = fontStyle;
	}

	public String getFontStyle() {
		return this.fontStyle;
	}

	public void setFontWeight(String fontWeight) {
		this.fontWeight = fontWeight;
	}

	public String getFontWeight() {
		return this.fontWeight;
	}

	/**
	 * A zero or negative size reads as 13, and that 13 is what drawing, export and TextTagData
	 * see.
	 */
	public float getWeight() {
		if (weight <= 0)
			return 13.0f;
		return weight;
	}

	/**
	 * A zero or negative size is stored as 20. Only a direct field write or scale() can leave
	 * weight at zero or below.
	 */
	public void setWeight(float weight) {
		this.weight = weight;
		if (this.weight <= 0)
			this.weight = 20;
	}

	public String getContents() {
		return contents;
	}

	public void setContents(String contents) {
		this.contents = contents;
	}

	@Override
	public String svgAttributes() {
		StringBuffer buffer = new StringBuffer();
		String stroke = "none";
        // Stroke is written only when there is a width, a color, and the color is not
        // Integer.MIN_VALUE.
        if (getStrokeWidth() > 0f && getStrokeColor() != null && getStrokeColor().intValue() != Integer.MIN_VALUE) {
            stroke = StyleSheet.color2SVGColor(getStrokeColor());
        }
		
		// Locale.US keeps '.' as the decimal mark. Alpha 128 gives stroke-opacity 0.501961. The
		// font size is truncated, so 13.7 is written as 13.
		buffer.append(String
				.format(Locale.US,
						"style=\"fill:%s;stroke:%s;stroke-opacity:%f;font-family:%s;font-weight:%s;font-style:%s;font-size:%d;text-align:%s\"",
				       StyleSheet.color2SVGColor(getFillColor()), 
				       stroke,
						getStrokeAlpha() / 255f,
						getFontname(), getFontWeight(), getFontStyle(), (int) getWeight(), getAlign()));
		return buffer.toString();
	}

	@Override
	public String otherSVGAttributeString() {
		// This removes entries from otherAttributes itself, not from a copy. tagGenerate writes x,
		// y, width and height on its own, so keeping them here would emit them twice.
		if (otherAttributes == null || otherAttributes.size() == 0)
			return "";

		// these attributes are included via the standard x,y,width,height
		// attributes
		otherAttributes.remove("x");
		otherAttributes.remove("y");
		otherAttributes.remove("width");
		otherAttributes.remove("height");

		if (otherAttributes.size() == 0)
			return "";

		Boolean bFirstOne = true;
		StringBuffer buffer = new StringBuffer();
		Iterator iter = otherAttributes.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			Object key = entry.getKey();
			Object val = entry.getValue();

			// Every value must be a String, or this cast throws ClassCastException.
			String value = (String) val;
			if (bFirstOne) {
				bFirstOne = false;
				buffer.append(String.format(Locale.US, " %s=\"%s\" ", key, value));
			} else {

				buffer.append(String.format(Locale.US, "%s=\"%s\" ", key, value));
			}
		}
		return buffer.toString();
	}

	@Override
	public String tagGenerate() {
		// Geometry is truncated to whole numbers, so 10.9 is written as 10.
		StringBuffer buffer = new StringBuffer();
		buffer.append(String
				.format(Locale.US,
						"<textArea x=\"%d\" y=\"%d\" width=\"%d\" height=\"%d\" ",
						(int) x, (int) y, (int) width, (int) height));

		buffer.append(svgAttributes());

		String otherAttirbutes = otherSVGAttributeString();
		if (otherAttirbutes.length() > 0) {

			buffer.append(" ");
			buffer.append(otherAttirbutes);
		}

		buffer.append(">");

		// contents
		String contents = getContents();
		// escapeXml keeps characters such as '<' and '&' in the text from breaking the markup.
		// Empty or null contents give an empty element.
		if (!TextUtils.isEmpty(contents)) {
			buffer.append(StringEscapeUtils.escapeXml(contents));
		}

		buffer.append("</textArea>");
		return buffer.toString();
	}


	@Override
	public void generatePath() {
		if (path == null)
			path = new Path();
		else
			path.rewind();

		// The path is only the bounding rectangle. It feeds the emptiness check in draw and the
		// selection bounds.
		path.addRect(x, y, x + width, y + height, Path.Direction.CCW);
		setPath(path);
	}

	public boolean isBold() {
		return "Bold".equalsIgnoreCase(fontWeight);
	}

	public boolean isItalic() {
		return "italic".equalsIgnoreCase(fontStyle);
	}
	
	@Override
	public void draw(Canvas canvas) {
        // This runs before the early returns so that hasStroke, typeface and size follow the
        // current style on every call.
        prepareTextPaint();
		if (!canDraw())
			return;

		if (width <= 0)
			return;

		if (TextUtils.isEmpty(contents))
			return;

		if (path == null)
			generatePath();

		// A zero-height box gives an empty path, so nothing is drawn even when contents and width
		// are set.
		if (path.isEmpty())
			return;
		
		// The stroke pass runs first and the fill pass paints over it. Only the outer half of the
		// outline stays visible.
		if (hasStroke) {
	        textPaint.setStyle(Paint.Style.STROKE);
	        textPaint.setStrokeWidth(getStrokeWidth());
	        textPaint.setColor(getStrokeColor());
	         
	        // Text wraps at the width truncated to int. The layout is rebuilt on every draw.
	        StaticLayout mTextLayout = new StaticLayout(contents, textPaint, (int) width, alignment, 1.0f, 0.0f, true);
	        canvas.save();
	        canvas.translate(x, y);
	        mTextLayout.draw(canvas);
	        canvas.restore();
		}
        
        canvas.save();
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(getFillColor());
        StaticLayout mTextLayout = new StaticLayout(contents, textPaint, (int) width, alignment, 1.0f, 0.0f, true);
        canvas.translate(x, y);
        mTextLayout.draw(canvas);
        canvas.restore();
	}

	private void prepareTextPaint() {
        if (textPaint == null) {
            textPaint = new TextPaint();
        }
        
        int type;
        if (isBold() && isItalic()) {
            type = Typeface.BOLD_ITALIC;
        } else if (isBold()) {
            type = Typeface.BOLD;
        } else if (isItalic()) {
            type = Typeface.ITALIC;
        } else {
        type = Typeface.NORMAL;
        }
            
        hasStroke = false;
        // getFillColor in this class never returns null, so the stroke-color fallback is not
        // reached through this path.
        Integer color = getFillColor();
        if (color == null) {
            color = getStrokeColor();
        }
        
        if (color != null) {
            textPaint.setColor(color);
        }
        
        if (getStrokeColor() != null && getStrokeWidth() > 0) {
            hasStroke = true;
        }
        
        // Named fonts also get fake bold and a -0.25 skew. The face returned for the name may not
        // carry the requested bold or italic style itself.
        if (fontName != null && !fontName.equals("")) {
            Typeface face = Typeface.create(fontName, type);
            textPaint.setTypeface(face);
            textPaint.setFakeBoldText(isBold());
            textPaint.setTextSkewX(isItalic() ? -0.25f : 0);

        } else {
            textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, type));
        }

        textPaint.setTextSize(getWeight());
        textPaint.setAntiAlias(true);
    }
	
	/**
	 * Returns the pixel height of the wrapped text at the current width and style, or 0 when
	 * contents are empty.
	 */
	public int calculateTextHeight() {
	    int height = 0;

	    if (!TextUtils.isEmpty(contents)) {
            prepareTextPaint();
            StaticLayout mTextLayout = new StaticLayout(contents, textPaint, (int) width, alignment, 1.0f, 0.0f, true);
            height = mTextLayout.getHeight();
	    }
	    
	    return height;
	}
	
	@Override
	public void translate(float dx, float dy) {
		x += dx;
		y += dy;
		generatePath();
	}

	@Override
	public void scale(float factor) {
		super.scale(factor);
		x *= factor;
		y *= factor;
		width *= factor;
		height *= factor;
		// The font size scales with the box so wrapping stays proportional. A factor of 2 turns
		// size 13 into 26 and width 100 into 200.
		weight *= factor;
		generatePath();
	}
	
	private Paint getSelectionPaint() {
	    if (selectionPaint == null) {
	        selectionPaint = new Paint();
	        selectionPaint.setAntiAlias(true);
	        selectionPaint.setStyle(Paint.Style.FILL_AND_STROKE);
	        // The stroke width is captured only when the paint is first created. Later width
	        // changes do not reach it.
	        selectionPaint.setStrokeWidth(getStrokeWidth());
	        selectionPaint.setColor(Color.GRAY);
	        selectionPaint.setAlpha(64);
	    }

	    return selectionPaint;
	}
	
	@Override
	public void drawSelected(Canvas canvas) {
        draw(canvas);
        canvas.drawRoundRect(getBounds(), 20, 20, getSelectionPaint());
	}

	public void drawBackgroundForSelect(Canvas canvas) {
        // The path is regenerated first so getBounds reflects the current x and y.
        generatePath();
        canvas.drawRoundRect(getBounds(), 20, 20, getSelectionPaint());
	}

	@Override
	public boolean isValid() {
		boolean isValid = true;
		if(TextUtils.isEmpty(contents)) {
			isValid=false;
		}
		return isValid;
	}

	@Override
	public ShapeDrawStyle getShapeDrawStyle() {
		return ShapeDrawStyle.Text;
	}

	@Override
	public Integer getFillColor() {
		// A missing fill color is reported as black, so this getter never returns null.
		return super.getFillColor() == null ? Color.BLACK : super.getFillColor();
	}

    public Typeface getTypeface() {
        return getTextTagData().getTypeface();
    }
    
    public TextTagData getTextTagData() {
        TextTagData textTagData = new TextTagData();
        textTagData.mFontColor = getFillColor();
        textTagData.mOutlineColor = getStrokeColor();
        textTagData.mIsFontBold = isBold();
        textTagData.mIsFontItalic = isItalic();
        textTagData.mFontName = fontName;
        textTagData.mFontSize = getWeight();
        // A null align is reported as "center" here, while setAlign turns null into "start".
        textTagData.mAlign = align == null ? "center" : align;
        textTagData.mStrokeWidth = getStrokeWidth();
        return textTagData;
    }
    
    public void applyTextTagData(TextTagData textTagData) {
        setFillColor(textTagData.mFontColor);
        // An Integer.MIN_VALUE outline color is treated the same as no outline color.
        if ((textTagData.mOutlineColor != null) && (textTagData.mOutlineColor.intValue() != Integer.MIN_VALUE)) {
            setStrokeColor(textTagData.mOutlineColor);
        } else {
            setStrokeColor(null);
        }
        setFontWeight(textTagData.mIsFontBold ? "bold" : "normal");
        setFontStyle(textTagData.mIsFontItalic ? "italic" : "normal");
        setWeight(textTagData.mFontSize);
        setFontname(textTagData.mFontName);
        // Setting align through setAlign also recomputes the layout alignment.
        setAlign(textTagData.mAlign);
        setStrokeWidth(textTagData.mStrokeWidth);
    }
    
}
