/*
 * Handles touches that select, drag, scale and rotate one audio bubble element, and builds or
 * refreshes that element from bubble tag data. A down inside the element's bounds selects it and
 * records an anchor point, so move events translate it by the pointer delta. An up outside it
 * finishes the drawing session and, when nothing is selected, asks the select callback for an
 * element under the point and asks the page control to create a styled bubble. updateBubble then
 * creates or reuses the element and lays out its image, text and audio. The isSelected flag is
 * shared by the touch handler and the selection hook.
 */
package com.belrazo.binder.ui.annotation.pageview.layer.drawer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.util.Log;
import android.view.MotionEvent;

import com.am.svg.SvgAudioBubbleElement;
import com.am.svg.SvgElement;
import com.am.svg.SvgImageElement;
import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.binder.ui.annotation.model.TextTagData;

public class AudioBubbleDrawer extends DrawerBase<SvgAudioBubbleElement> {
    // move
    private PointF startPoint = new PointF(); // 画面の初期の位置
    /**
     * Starts at x -1, which ACTION_MOVE treats as "no anchor yet", so moves are ignored until a
     * down has hit the element.
     */
    private PointF lastPoint = new PointF(-1, -1); // スクロールした最後の位置
    private PointF upPoint = new PointF();
    /**
     * Gates dragging, and while true it stops an up from selecting by point or creating a new
     * bubble.
     */
    private boolean isSelected = false;

    @Override
    public void drawSelectedSvgElement(SvgElement svgElement) {
        super.drawSelectedSvgElement(svgElement);
        // A selection pushed in from outside counts like a hit, so the next up neither selects by
        // point nor creates a bubble.
        isSelected = true;
    }

    @Override
    public TouchResult onTouchEvent(MotionEvent event) {
        // Reset on every event; nothing in this method sets it back to true.
        mTouchResult.mIsHandled = false;
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // Recorded on every down, hit or miss; updateBubble later passes it to
            // updateImagePath, so the bubble image is placed relative to the latest down.
            mapPoint(startPoint, event);
            if (mSvgElement != null && mSvgElement.getBounds().contains(event.getX(), event.getY())) {
                mSvgElement.setCacheLargeResourceForRedraw(true);
                isSelected = true;
                mTouchResult.mIsShowSelectContextMenu = true;
                drawRequired();
                // Anchor for move deltas, set only when the down hits the element.
                mapPoint(lastPoint, event);
            } else {
                isSelected = false;
                mTouchResult.mIsShowSelectContextMenu = false;
            }
            break;
        case MotionEvent.ACTION_UP:
            // An up outside the current element ends the drawing session through the draw
            // callback.
            if (mSvgElement != null && !mSvgElement.getBounds().contains(event.getX(), event.getY())) {
                mDrawCallback.onDrawFinished();
            }
            // Looks up an existing element under the point only when nothing is selected.
            if (isPointValid(event) && !isSelected) {
                upPoint.x = event.getX();
                upPoint.y = event.getY();

                mSelectCallback.selectElementByXY(event.getX(), event.getY());
            }

            // A new bubble is requested when there is no element yet, or when the up lands outside
            // an unselected element.
            if (mSvgElement == null || (!mSvgElement.getBounds().contains(event.getX(), event.getY()) && !isSelected)) {
                BubbleTagData bubbleTagData = new BubbleTagData(true);
                // With no text style set, a default is built: black text, no outline, size 50.
                if (mTextTagData == null) {
                    mTextTagData = new TextTagData();
                    mTextTagData.mFontColor = Color.BLACK;
                    mTextTagData.mOutlineColor = null;
                    mTextTagData.mFontSize = 50;
                }
                if (null != mTextTagData) {
                    bubbleTagData.mFontName = mTextTagData.mFontName;
                    // Alignment is always centred, whatever the text tag data holds.
                    bubbleTagData.mAlign = "center";
                    bubbleTagData.mIsFontBold = mTextTagData.mIsFontBold;
                    bubbleTagData.mIsFontItalic = mTextTagData.mIsFontItalic;
                    bubbleTagData.mOutlineColor = mTextTagData.mOutlineColor;
                    bubbleTagData.mStrokeWidth = mTextTagData.mStrokeWidth;
                    bubbleTagData.mFontColor = mTextTagData.mFontColor;
                    bubbleTagData.mFontSize = mTextTagData.mFontSize;
                }

                mPageControl.createAudioBubble(bubbleTagData);
            }

            if (mSvgElement != null) {
                mTouchResult.mIsShowSelectContextMenu = true;
            }
            break;
        case MotionEvent.ACTION_MOVE:
            // Drag needs a selection, exactly one pointer and an anchor; with the anchor at
            // (100,200) and the event at (110,195), the element moves by (10,-5) and the anchor
            // moves on to the new point.
            if (isSelected && event.getPointerCount() == 1 && lastPoint.x != -1) {
                float deltaX = event.getX() - lastPoint.x;
                float deltaY = event.getY() - lastPoint.y;
                mSvgElement.translate(deltaX, deltaY);

                mapPoint(lastPoint, event);
                mTouchResult.mIsShowSelectContextMenu = false;
                drawRequired();
            }
            break;
        }
        return mTouchResult;
    }

    @Override
    public void draw(Canvas canvas) {
        // Only the current element is painted, always in its selected style.
        if (mSvgElement != null) {
            mSvgElement.drawSelected(canvas);
        }
    }

    @Override
    public boolean isSelectable() {
        return true;
    }

    @Override
    public boolean isSupportGestureDetect() {
        // Gesture detection is offered only once an element exists; scaleTo and rotate below use
        // mSvgElement without a null check.
        if (mSvgElement != null) {
            return true;
        }
        return false;
    }

    @Override
    public boolean scaleTo(float totalScale, float scaleCenterX, float scaleCenterY, float factor) {
        // Absolute scale: totalScale replaces the current scale, and the centre and factor
        // arguments are ignored.
        mSvgElement.setScale(totalScale);
        return true;
    }

    @Override
    public boolean rotate(int angle) {
        // The angle is subtracted from the current rotation: at 30 with angle 10, the result is
        // 20.
        mSvgElement.setRotation(mSvgElement.getRotation() - angle);
        return true;
    }

    public void updateBubble(BubbleTagData bubbleTagData, String backgroundFileName, int width, int height) {
        Log.d("AudioBubbleDrawer", "updateBubble() called with: bubbleTagData = [" + bubbleTagData + "], backgroundFileName = [" + backgroundFileName + "], width = [" + width + "], height = [" + height + "]");
        // On the first call a fresh element gets a new id, is initialised and is centred at the
        // origin before layout.
        if (mSvgElement == null) {
            mSvgElement = new SvgAudioBubbleElement();
            bubbleTagData.genNewID();
            mSvgElement.setId(bubbleTagData.mId);

            initSvgElement(mSvgElement);
            mSvgElement.setCenterPt(new PointF(0, 0));
        } else {
            BubbleTagData temp = mSvgElement.getBubbleTagData();
            // Changing the resource index or the flip needs a new id; the old element is erased by
            // its unique id before the id is replaced.
            if (temp.mResIndex != bubbleTagData.mResIndex ||
                    temp.mIsFlip != bubbleTagData.mIsFlip) {
                bubbleTagData.genNewID();
                mSelectCallback.eraseElementById(mSvgElement.getUniqueId());
                mSvgElement.setId(bubbleTagData.mId);
            }
        }

        mSvgElement.updateImagePath(backgroundFileName, startPoint, width, height);

        SvgImageElement svgImageElement = (SvgImageElement) mSvgElement.findElementByClass(SvgImageElement.class);
        // Centre of the image element: x 10, y 20 and size 100x60 give (60,50), which anchors the
        // text.
        PointF point = new PointF(svgImageElement.getX() + svgImageElement.getWidth() / 2, svgImageElement.getY() + svgImageElement.getHeight() / 2);

        // Bubble text is laid out in the image width minus 40; voice-only data gets no text
        // update, and plain text gets a zero-size area.
        if (bubbleTagData.mIsBubble) {
            mSvgElement.updateTextString(bubbleTagData, point, width - 40, height);
        }
        if (!bubbleTagData.mIsBubble && !bubbleTagData.mIsVoice) {
            mSvgElement.updateTextString(bubbleTagData, point, 0, 0);
        }

        // The audio path is refreshed on every call, whatever the text branch.
        mSvgElement.updateAudioPath(bubbleTagData.mVoicePath);
    }

}
