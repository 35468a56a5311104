package com.am.svg;

import android.graphics.PointF;
import android.graphics.RectF;
import android.text.Layout;
import android.text.TextPaint;

import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.binder.ui.annotation.model.TextTagData;

import org.apache.commons.io.FilenameUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Audio bubble, audio tag or text tag: a group of a background image, an optional text and an
 * optional voice clip. The group id made by {@link BubbleTagData#genNewID()} records the kind,
 * the background index and the flip, so {@link #getBubbleTagData()} can rebuild the settings from
 * a parsed group.
 */
public class SvgAudioBubbleElement extends SvgGroupElement {

    /** Total scale of the previous {@link #setScale} call; 0 before the first one. */
    private float lastTotalScale = 0;

    public SvgAudioBubbleElement() {
        setChildens(new ArrayList<SvgElement>());
    }

    @Override
    public void copyWithElement(SvgElement another) {
        super.copyWithElement(another);
        if (getChildrens() == null) {
            setChildens(new ArrayList<SvgElement>());
        }
        if (another instanceof SvgAudioBubbleElement) {
            lastTotalScale = ((SvgAudioBubbleElement) another).lastTotalScale;
        }
    }

    @Override
    public ShapeDrawStyle getShapeDrawStyle() {
        return ShapeDrawStyle.AudioBubble;
    }

    public BubbleTagData getBubbleTagData() {
        String id = getId() == null ? "" : getId();
        BubbleTagData data = new BubbleTagData(id.startsWith(BubbleTagData.PREFIX_BUBBLE));
        data.mIsVoice = id.startsWith(BubbleTagData.PREFIX_VOICE);
        data.mId = getId();
        String[] parts = id.split("_");
        if (parts.length >= 4) {
            try {
                data.mResIndex = Integer.parseInt(parts[1]);
            } catch (NumberFormatException e) {
                data.mResIndex = 0;
            }
            data.mIsFlip = "1".equals(parts[2]);
        }
        SVGTextareaElement text = (SVGTextareaElement) findElementByClass(SVGTextareaElement.class);
        if (text != null) {
            TextTagData textData = text.getTextTagData();
            data.mFontColor = textData.mFontColor;
            data.mOutlineColor = textData.mOutlineColor;
            data.mIsFontBold = textData.mIsFontBold;
            data.mIsFontItalic = textData.mIsFontItalic;
            data.mFontName = textData.mFontName;
            data.mFontSize = textData.mFontSize;
            data.mAlign = textData.mAlign;
            data.mStrokeWidth = textData.mStrokeWidth;
            data.mText = text.getContents();
        }
        SvgAudioElement audio = (SvgAudioElement) findElementByClass(SvgAudioElement.class);
        if (audio != null) {
            data.mVoicePath = audio.getLocalLink();
        }
        return data;
    }

    /**
     * Moves the bubble so that the centre of its bounds is at the point.
     */
    public void setCenterPt(PointF center) {
        if (getChildrens().isEmpty()) {
            return;
        }
        RectF bounds = getBounds();
        translate(center.x - bounds.centerX(), center.y - bounds.centerY());
    }

    /**
     * Scales the bubble about its centre by the change of the total scale since the last call.
     */
    public void setScale(float totalScale) {
        if (lastTotalScale > 0 && totalScale > 0 && !getChildrens().isEmpty()) {
            float factor = totalScale / lastTotalScale;
            RectF bounds = getBounds();
            float cx = bounds.centerX();
            float cy = bounds.centerY();
            translate(-cx, -cy);
            for (SvgElement child : getChildrens()) {
                child.scale(factor);
            }
            translate(cx, cy);
        }
        lastTotalScale = totalScale;
    }

    public int getRotation() {
        SvgImageElement image = getImage();
        return image == null ? 0 : image.getRotation();
    }

    /**
     * Rotates the background image about its centre.
     */
    public void setRotation(int degrees) {
        SvgImageElement image = getImage();
        if (image != null) {
            image.setRotation(degrees);
            image.setCenterPt(new PointF(image.getX() + image.getWidth() / 2, image.getY() + image.getHeight() / 2));
            image.generatePath();
        }
    }

    /**
     * Sets the background picture; a new background is placed with its top left at the point, an
     * existing one keeps its place and takes the new size.
     */
    public void updateImagePath(String pngFile, PointF topLeft, int width, int height) {
        SvgImageElement image = getImage();
        if (image == null) {
            image = new SvgImageElement();
            image.setParent(this);
            image.setX(topLeft.x);
            image.setY(topLeft.y);
            getChildrens().add(0, image);
        }
        image.setWidth(width);
        image.setHeight(height);
        image.setCenterPt(new PointF(image.getX() + width / 2f, image.getY() + height / 2f));
        image.setLocalLink(pngFile);
        image.setHref(FilenameUtils.getName(pngFile));
        image.generatePath();
    }

    /**
     * Sets the text, styled by the bubble data and centred on the point. A positive maxWidth wraps
     * the text to that width and a positive maxHeight limits its height; 0 leaves them unbounded.
     */
    public void updateTextString(BubbleTagData data, PointF center, int maxWidth, int maxHeight) {
        SVGTextareaElement text = (SVGTextareaElement) findElementByClass(SVGTextareaElement.class);
        if (text == null) {
            text = new SVGTextareaElement();
            text.setParent(this);
            SvgAudioElement audio = (SvgAudioElement) findElementByClass(SvgAudioElement.class);
            int pos = audio == null ? getChildrens().size() : getChildrens().indexOf(audio);
            getChildrens().add(pos, text);
        }
        text.applyTextTagData(data);
        text.setContents(data.mText);
        float width = maxWidth;
        if (maxWidth <= 0) {
            TextPaint paint = new TextPaint();
            paint.setTextSize(text.getWeight());
            paint.setTypeface(data.getTypeface());
            width = (float) Math.ceil(Layout.getDesiredWidth(data.mText == null ? "" : data.mText, paint)) + 1;
        }
        text.setWidth(width);
        float height = text.calculateTextHeight();
        if (maxHeight > 0 && height > maxHeight) {
            height = maxHeight;
        }
        text.setHeight(height);
        text.setX(center.x - width / 2);
        text.setY(center.y - height / 2);
        text.generatePath();
    }

    /**
     * Sets the voice clip; null removes it.
     */
    public void updateAudioPath(String voicePath) {
        SvgAudioElement audio = (SvgAudioElement) findElementByClass(SvgAudioElement.class);
        if (voicePath == null) {
            if (audio != null) {
                getChildrens().remove(audio);
            }
            return;
        }
        if (audio == null) {
            audio = new SvgAudioElement();
            audio.setParent(this);
            getChildrens().add(audio);
        }
        audio.setLocalLink(voicePath);
        audio.setHref(FilenameUtils.getName(voicePath));
    }

    private SvgImageElement getImage() {
        List<SvgElement> children = getChildrens();
        for (SvgElement child : children) {
            if (child instanceof SvgImageElement) {
                return (SvgImageElement) child;
            }
        }
        return null;
    }
}
