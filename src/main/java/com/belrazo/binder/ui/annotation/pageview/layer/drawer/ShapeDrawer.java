package com.belrazo.binder.ui.annotation.pageview.layer.drawer;

import android.graphics.PointF;
import android.view.MotionEvent;

import com.am.svg.SvgArrowLineElement;
import com.am.svg.SvgElement;
import com.am.svg.SvgEllipseElement;
import com.am.svg.SvgLineElement;
import com.am.svg.SvgRectElement;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;

/**
 * Line, arrow, rectangle and ellipse tools: the shape spans from where the finger goes down to
 * where it is, and is committed when the finger lifts. An arrow is filled with its stroke colour.
 */
public class ShapeDrawer extends SimpleShapeDrawerBase<SvgElement> {

    private final ShapeDrawStyle mStyle;
    private final PointF mStart = new PointF();
    private final PointF mEnd = new PointF();

    public ShapeDrawer(ShapeDrawStyle style) {
        mStyle = style;
    }

    @Override
    public TouchResult onTouchEvent(MotionEvent event) {
        mTouchResult.mIsHandled = true;
        mTouchResult.mIsDrawRequired = false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!isPointValid(event)) {
                    mTouchResult.mIsHandled = false;
                    break;
                }
                mapPoint(mStart, event);
                mapPoint(mEnd, event);
                mSvgElement = newElement();
                initSvgElement(mSvgElement);
                if (mStyle == ShapeDrawStyle.ArrowLine) {
                    mSvgElement.setFillColor(mStrokeColor);
                }
                updateGeometry();
                drawRequired();
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                if (mSvgElement == null) {
                    break;
                }
                if (isPointValid(event)) {
                    mapPoint(mEnd, event);
                    updateGeometry();
                }
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    mDrawCallback.onDrawFinished();
                }
                drawRequired();
                break;
            default:
                break;
        }
        return mTouchResult;
    }

    private SvgElement newElement() {
        switch (mStyle) {
            case Line:
                return new SvgLineElement();
            case ArrowLine:
                return new SvgArrowLineElement();
            case Ellipse:
                return new SvgEllipseElement();
            default:
                return new SvgRectElement();
        }
    }

    private void updateGeometry() {
        float left = Math.min(mStart.x, mEnd.x);
        float top = Math.min(mStart.y, mEnd.y);
        float width = Math.abs(mEnd.x - mStart.x);
        float height = Math.abs(mEnd.y - mStart.y);
        if (mSvgElement instanceof SvgLineElement) {
            SvgLineElement line = (SvgLineElement) mSvgElement;
            line.setX1(mStart.x);
            line.setY1(mStart.y);
            line.setX2(mEnd.x);
            line.setY2(mEnd.y);
        } else if (mSvgElement instanceof SvgArrowLineElement) {
            SvgArrowLineElement arrow = (SvgArrowLineElement) mSvgElement;
            arrow.mFirstPoint = new PointF(mStart.x, mStart.y);
            arrow.mLastPoint = new PointF(mEnd.x, mEnd.y);
        } else if (mSvgElement instanceof SvgEllipseElement) {
            SvgEllipseElement ellipse = (SvgEllipseElement) mSvgElement;
            ellipse.setCx(left + width / 2);
            ellipse.setCy(top + height / 2);
            ellipse.setRx(width / 2);
            ellipse.setRy(height / 2);
        } else {
            SvgRectElement rect = (SvgRectElement) mSvgElement;
            rect.setX(left);
            rect.setY(top);
            rect.setWidth(width);
            rect.setHeight(height);
        }
        mSvgElement.generatePath();
    }

    @Override
    public boolean isSupportStokeSetting() {
        return true;
    }
}
