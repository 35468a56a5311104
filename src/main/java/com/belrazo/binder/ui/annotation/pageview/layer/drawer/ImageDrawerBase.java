/*
 * Provides shared touch handling for drawers that place and manipulate a single image element;
 * subclasses supply the element type and the reaction to a request for a new image. A down inside
 * the element selects it and anchors dragging, and move events translate it by the pointer delta.
 * An up on an unselected spot records the position in upPoint, asks the select callback for an
 * element there, and may call addNewImage. addImage later reads upPoint to centre a new image,
 * sized to fit a quarter of the drawable area.
 */
package com.belrazo.binder.ui.annotation.pageview.layer.drawer;

import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.am.svg.SvgElement;
import com.am.svg.SvgImageElement;

import org.apache.commons.io.FilenameUtils;

public abstract class ImageDrawerBase<T extends SvgImageElement> extends DrawerBase<T> {

    /**
     * An x of -1 means no drag anchor; moves are ignored until a down hits the element.
     */
    private PointF lastPoint = new PointF(-1, -1); // スクロールした最後の位置
    /**
     * Last up position recorded while nothing was selected; (0,0) counts as unset, and addImage
     * then falls back to the drawable centre.
     */
    private PointF upPoint = new PointF();
    /**
     * Gates dragging, and while true it stops an up from selecting by point or adding an image.
     */
    private boolean isSelected = false;

    @Override
    public void drawSelectedSvgElement(SvgElement svgElement) {
        super.drawSelectedSvgElement(svgElement);
        isSelected = true;
    }

    @Override
    public TouchResult onTouchEvent(MotionEvent event) {
        mTouchResult.mIsHandled = false;
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // The hit test against the element's bounds decides whether this gesture drags the
            // element or may lead to a new image.
            if (mSvgElement != null && ((SvgImageElement) mSvgElement).getBounds()
                    .contains(event.getX(), event.getY())) {
                ((SvgImageElement) mSvgElement).setCacheLargeResourceForRedraw(true);
                isSelected = true;
                mTouchResult.mIsShowSelectContextMenu = true;
                drawRequired();
                mapPoint(lastPoint, event);
            } else {
                isSelected = false;
                mTouchResult.mIsShowSelectContextMenu = false;
            }
            break;
        case MotionEvent.ACTION_UP:
            if (mSvgElement != null && !((SvgImageElement) mSvgElement).getBounds()
                    .contains(event.getX(), event.getY())) {
                // An up outside the current element ends the drawing session.
                mDrawCallback.onDrawFinished();
            }
            // The point is stored only when nothing is selected, so addImage centres the next
            // image where the user last tapped empty space.
            if (isPointValid(event) && !isSelected) {
                upPoint.x = event.getX();
                upPoint.y = event.getY();

                mSelectCallback.selectElementByXY(event.getX(), event.getY());
            }

            if (mSvgElement == null || (!((SvgImageElement) mSvgElement).getBounds()
                    .contains(event.getX(), event.getY()) && !isSelected)) {
                // The subclass decides how a new image is obtained; addImage is the shared way to
                // place it.
                addNewImage();
            }

            if (mSvgElement != null) {
                mTouchResult.mIsShowSelectContextMenu = true;
            }
            break;
        case MotionEvent.ACTION_MOVE:
            // Drag needs a selection, exactly one pointer and an anchor; the element moves by the
            // event minus the anchor, then the anchor advances.
            if (isSelected && event.getPointerCount() == 1 && lastPoint.x != -1) {
                float deltaX = event.getX() - lastPoint.x;
                float deltaY = event.getY() - lastPoint.y;
                ((SvgImageElement) mSvgElement).translate(deltaX, deltaY);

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
        if (mSvgElement != null) {
            ((SvgImageElement) mSvgElement).drawSelected(canvas);
        }
    }

    @Override
    public boolean isSupportGestureDetect() {
        // Gestures are offered only when an element exists, because scaleTo and rotate use it
        // without a null check.
        if (mSvgElement != null) {
            return true;
        }
        return false;
    }

    protected abstract T newSvgElementInstance();

    protected abstract void addNewImage();

    /**
     * inJustDecodeBounds reads only the image dimensions, without loading pixels.
     */
    public void addImage(String imagePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);

        int bitmapHeight = options.outHeight;
        int bitmapWidth = options.outWidth;
        float canvasWidth = mDrawableRectF.width();
        float canvasHeight = mDrawableRectF.height();

        // The image is fitted into a quarter of the drawable width and height, keeping its aspect
        // ratio. On an 800x1200 area, a 400x300 bitmap gives scaleHeight 1.0 and scaleWidth 0.5,
        // so the image is placed at 200x150.
        float scaleHeight = (canvasHeight / 4) / bitmapHeight;
        float scaleWidth = (canvasWidth / 4) / bitmapWidth;
        float scale = Math.min(scaleHeight, scaleWidth);
        float newWidth = bitmapWidth * scale;
        float newHeight = bitmapHeight * scale;

        // Any current element is replaced by a fresh instance from the subclass.
        mSvgElement = newSvgElementInstance();
        initSvgElement(mSvgElement);

        // An up at exactly (0,0) also falls back to the centre of the drawable rectangle.
        if (upPoint.x == 0 && upPoint.y == 0) {
            upPoint.x = (mDrawableRectF.left + mDrawableRectF.right) / 2;
            upPoint.y = (mDrawableRectF.top + mDrawableRectF.bottom) / 2;
        }

        ((SvgImageElement) mSvgElement).setX(upPoint.x - newWidth / 2);
        ((SvgImageElement) mSvgElement).setY(upPoint.y - newHeight / 2);
        ((SvgImageElement) mSvgElement).setWidth(newWidth);
        ((SvgImageElement) mSvgElement).setHeight(newHeight);
        ((SvgImageElement) mSvgElement).setLocalLink(imagePath);
        ((SvgImageElement) mSvgElement).setHref(FilenameUtils.getName(imagePath));
        ((SvgImageElement) mSvgElement).setCacheLargeResourceForRedraw(true);
        // The new image starts selected, so the following up neither adds another image nor
        // selects by point.
        isSelected = true;
        mTouchResult.mIsShowSelectContextMenu = true;
    }

    @Override
    public boolean scaleTo(float totalScale, float scaleCenterX, float scaleCenterY, float factor) {
        ((SvgImageElement) mSvgElement).scaleWithFixedCenter(factor);
        // Scaling is relative: the per-gesture factor is applied about the element's own centre,
        // and totalScale and the given centre are ignored.
        return true;
    }

    @Override
    public boolean rotate(int angle) {
        ((SvgImageElement) mSvgElement).rotate(angle);
        return true;
    }

    @Override
    public boolean isSelectable() {
        return true;
    }
}
