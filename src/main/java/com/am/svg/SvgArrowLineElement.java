package com.am.svg;

import android.graphics.Color;
import android.graphics.PointF;

import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.binder.ui.annotation.util.GraphicsUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Filled arrow shape built from mFirstPoint (tail) to mLastPoint (tip). Its outline is stored as
 * path segments.
 */
public class SvgArrowLineElement extends SvgPathElement{
    
    public PointF mFirstPoint;
    public PointF mLastPoint;

    
    /**
     * Compute the offset points of P, The start point is P1, end point is CP, Width is swide.
     * 
     * @param P1
     *            The start point.
     * @param CP
     *            The end point.
     * @param swide
     *            The interval between P and output point
     * @param outpu
     *            First point where shift from P
     * @param outpd
     *            Second point where shift from P
     * @return True if the line can be generated normally, else False. Such as the arrow line start point and
     *         end point is same
     */
    private boolean computeOffsetPoints(PointF P1, PointF CP, float swide, PointF outpu, PointF outpd) {
        // Each output point lies half of swide from P1, perpendicular to P1->CP. P1(0,0), CP(10,0)
        // and swide 4 give outpu (0,2) and outpd (0,-2).
        swide = (float) (swide / 2.0);
        PointF V1, V2, V3;
        V1 = new PointF();
        V2 = new PointF();
        V3 = new PointF();
        V1.x = CP.x - P1.x;
        V1.y = CP.y - P1.y;
        
        // V2 and V3 are the two perpendiculars of V1, each as long as V1. Dividing by mod below
        // brings them to unit length.
        V2.x = -V1.y;
        V2.y = V1.x;
        
        V3.x = V1.y;
        V3.y = -V1.x;

        float mod = GraphicsUtil.distanceBetweenPoints(P1,CP);
        // When the points coincide there is no direction, so both outputs collapse onto P1.
        if (mod <= 0.0001) {
            outpu.x = P1.x;
            outpu.y = P1.y;
            outpd.x = P1.x;
            outpd.y = P1.y;
            return false;
        }

        outpu.x = P1.x  + (swide / mod) * V2.x;
        outpu.y = P1.y + (swide / mod) * V2.y;
        outpd.x = P1.x + (swide / mod) * V3.x;
        outpd.y = P1.y + (swide / mod) * V3.y;
        
        return true;
    }
    
    /**
     * Compute the 1st control point of CubeToCurve 
     * Get the relative position of locationPoint relative to p1 and p2, get the relative position of controlLine 
     * relative to p1 and p2, compute the real point in canvas coordinate 
     * 
     * @return Return the Point1 in CubeToCurve Point set
     */
    private PointF computeControlPoint(PointF p1, PointF p2, PointF centerPoint, PointF locationPoint) {
        PointF ret = new PointF();
        // The x offset comes from half the y span and the y offset from half the x span, giving a
        // point off to the side of centerPoint.
        float fabs_x = Math.abs((p2.y - p1.y) / 2f);
        float fabs_y = Math.abs((p2.x - p1.x) / 2f);
        if (centerPoint.x - locationPoint.x > 0) {
            ret.x = centerPoint.x + fabs_x;
        } else {
            ret.x = centerPoint.x - fabs_x;
        }

        if (centerPoint.y - locationPoint.y > 0) {
            ret.y = centerPoint.y + fabs_y;
        } else {
            ret.y = centerPoint.y - fabs_y;
        }

        return ret;
    }
    
    private PointF interpolatePoint(PointF p1, PointF p2, float t) {
        PointF ret = new PointF();
        // A t outside 0..1 falls back to the midpoint instead of extrapolating.
        if (t >= 0 && t <= 1.0) {
            ret.x = (1 - t) * p1.x + t * p2.x;
            ret.y = (1 - t) * p1.y + t * p2.y;
        } else {
            ret = GraphicsUtil.midPoint(p1, p2);
        }
        return ret;
    }
    
    @Override
    public void generatePath() {
        // No path is built until both endpoints exist.
        if (mFirstPoint == null || mLastPoint == null) {
            return;
        }

        segments.clear();
        float ration_h = 6.0f;
        float ration_v = 6.0f;
        float ration_a = 5.0f;

        PointF p1 = new PointF();/*Left*/
        PointF p2 = new PointF();/*Right*/
        PointF p3 = new PointF();
        PointF p4 = new PointF();
        PointF p5 = new PointF();
        PointF p6 = new PointF();
        PointF p7 = new PointF();
        PointF p8 = new PointF();
        PointF p9 = new PointF();
        PointF p10 = new PointF();
        PointF p11 = new PointF();
        float arrow_length = GraphicsUtil.distanceBetweenPoints(mFirstPoint, mLastPoint);
        
        // Widths scale with length and are clamped. A length of 150 gives a body width of 10, a
        // tail width of 5 and a head width of 18.75.
        float width = arrow_length / 15;
        if (width < 2) {
            width = 2;
        } else if (width > 10) {
            width = 10;
        }
        
        float startPointWidth =  arrow_length / 30;
        if (startPointWidth < 2) {
            startPointWidth = 2;
        } else if (startPointWidth > 6) {
            startPointWidth = 6;
        }
        
        float endPointWidth = arrow_length / 8;
        if (endPointWidth < 2) {
            endPointWidth = 2;
        } else if (endPointWidth > 25) {
            endPointWidth = 25;
        }

        // Short arrows shrink the head ratios so the head never exceeds the length. With length 10
        // and width 2, the rate is 10/2/6 = 0.833, so ration_h becomes 5 and the head spans
        // exactly 10.
        if (ration_h * width > arrow_length) {
            float shrink_rate = (arrow_length / width) / ration_h;
            ration_h *= shrink_rate;
            ration_v *= shrink_rate;
            ration_a *= shrink_rate;
        }
        
        /**
         * p3->p4->mLastPoint->p5->p6 is end point of line;
         */
        computeOffsetPoints(mFirstPoint, mLastPoint, startPointWidth, p1, p2);
        // p8 and p7 sit ration_a and ration_h body widths back from the tip along the line.
        float t = ration_a * width / arrow_length;
        p8 = interpolatePoint(mLastPoint, mFirstPoint, t);
        computeOffsetPoints(p8, mLastPoint, endPointWidth, p6, p3);
        t = ration_h * width / arrow_length;
        p7 = interpolatePoint(mLastPoint, mFirstPoint, t);
        computeOffsetPoints(p7, mLastPoint, width * ration_v, p5, p4);

        p9 = computeControlPoint(p1, p2, mFirstPoint, mLastPoint);
        
        p10.x = p9.x - mFirstPoint.x + p1.x;   
        p10.y = p9.y - mFirstPoint.y +p1.y;
        
        p11.x = p9.x - mFirstPoint.x + p2.x;   
        p11.y = p9.y - mFirstPoint.y +p2.y;

        // Segment order matters. copyWithElement reads the tail as the midpoint of the moveTo and
        // the last curve's end (p1 and p2), and the tip from the third lineTo.
        SvgPathSegMoveTo moveTo = new SvgPathSegMoveTo(p1.x, p1.y);
        segments.add(moveTo);
        segments.add(new SvgPathSegCurveToCubic(p9.x, p9.y,  p10.x, p10.y,  (p9.x + p10.x) / 2,  (p9.y + p10.y) / 2));
        segments.add(new SvgPathSegCurveToCubic(p2.x, p2.y, (p9.x + p11.x) / 2, (p9.y + p11.y) / 2, p11.x, p11.y));
        segments.add(new SvgPathSegLineTo(p3.x, p3.y));
        segments.add(new SvgPathSegLineTo(p4.x, p4.y));
        segments.add(new SvgPathSegLineTo( mLastPoint.x, mLastPoint.y));
        segments.add(new SvgPathSegLineTo(p5.x, p5.y));
        segments.add(new SvgPathSegLineTo(p6.x, p6.y));
        segments.add(new SvgPathSegClose());
        
        setSegments(segments);
        super.generatePath();
    }

    @Override
    public void copyWithElement(SvgElement another) {
        super.copyWithElement(another);
        if (another instanceof com.am.svg.SvgArrowLineElement) {
            // The source arrow's endpoints are copied into new points so later edits don't affect
            // the source.
            mFirstPoint = new PointF(((SvgArrowLineElement) another).mFirstPoint.x,
                    ((SvgArrowLineElement) another).mFirstPoint.y);
            mLastPoint = new PointF(((SvgArrowLineElement) another).mLastPoint.x,
                    ((SvgArrowLineElement) another).mLastPoint.y);
        } else if (another instanceof com.am.svg.SvgPathElement) {
            SvgPathElement pathElement = (SvgPathElement) another;
            int count = 0;
            // Endpoints are recovered from segments laid out as generatePath writes them. A curve
            // resets the lineTo count, so the third lineTo after the curves is the tip.
            for (int i = 0; i < pathElement.getSegments().size(); i++) {
                SvgPathSeg seg = pathElement.getSegments().get(i);
                SvgPathSeg.Type type = seg.getType();
                if (type == SvgPathSeg.Type.moveTo) {
                    SvgPathSegMoveTo move = (SvgPathSegMoveTo) seg;
                    mFirstPoint = new PointF(move.getX(), move.getY());
                } else if (type == SvgPathSeg.Type.lineTo) {
                    /*
                     * Lastpoint is (SvgPathSegLineTo)the 3rd lineto point
                     * in the segments
                     */
                    count++;
                    SvgPathSegLineTo line = (SvgPathSegLineTo) seg;
                    // Only the first match is kept. A tip already set is not overwritten.
                    if ((3 == count) && (mLastPoint == null)) {
                        mLastPoint = new PointF(line.getX(), line.getY());
                    }

                } else if (type == SvgPathSeg.Type.curveToCubic) {
                    SvgPathSegCurveToCubic cubicCurve = (SvgPathSegCurveToCubic) seg;
                    PointF secondPoint = new PointF(cubicCurve.getX(), cubicCurve.getY());
                    // The tail lies midway between the moveTo and the end of the last curve, the
                    // two corners of the tail's round cap.
                    SvgPathSeg start = pathElement.getSegments().get(0);
                    mFirstPoint.set((start.getX() + secondPoint.x) / 2,
                            ((start.getY() + secondPoint.y) / 2));
                    count = 0;
                } 
            }
        }
    }

    @Override
    public void translate(float dx, float dy) {   
        mFirstPoint.x += dx;
        mFirstPoint.y += dy;
        mLastPoint.x += dx;
        mLastPoint.y += dy;
        generatePath();   
    }

    @Override
    public void scale(float factor) {
        super.scale(factor);
        
        mFirstPoint.x *= factor;
        mFirstPoint.y *= factor;
        mLastPoint.x *= factor;
        mLastPoint.y *= factor;
        
        generatePath();   
    }

    @Override
    public List<PointF> getHandles() {
        List<PointF> handles = new ArrayList<PointF>(2);
        handles.add(mFirstPoint);
        handles.add(mLastPoint);
        return handles;
    }

    @Override
    public int getElementType() {
        return 10;
    }

    @Override
    public void moveHandle(float toX, float toY) {
        // equals compares coordinates, so when both endpoints coincide the tail is the one moved.
        if (mSelectedHandle.equals(mFirstPoint)) {
            mFirstPoint.x = toX;
            mFirstPoint.y = toY;
            generatePath();
        } else if (mSelectedHandle.equals(mLastPoint)) {
            mLastPoint.x = toX;
            mLastPoint.y = toY;
            generatePath();
        }
    }

    @Override
    public String svgAttributes() {
        StringBuffer buffer = new StringBuffer();
        String strokeColor = "none";
        Integer color = getStrokeColor();
        if (color != null) {
            int red = Color.red(color);
            int green = Color.green(color);
            int blue = Color.blue(color);
            strokeColor = String.format(Locale.US, "rgb(%d,%d,%d)", red, green, blue);
        }

        String fillColor = "none";
        if (getFillColor() != null) {
            int red = Color.red(getFillColor());
            int green = Color.green(getFillColor());
            int blue = Color.blue(getFillColor());
            fillColor = String.format(Locale.US, "rgb(%d,%d,%d)", red, green, blue);
        }

        // The miter limit reuses the truncated stroke width. An alpha of 255 gives an opacity of
        // 1.000000.
        buffer.append(String
                .format(Locale.US,
                        "style=\"fill:%s;stroke:%s;stroke-opacity:%f;stroke-width:%d;stroke-linecap:%s;stroke-linejoin:%s;stroke-miterlimit:%d;\"",
                        fillColor, strokeColor, getStrokeAlpha()*1.0/255, (int) getStrokeWidth(), "butt", "miter", (int) getStrokeWidth()));
        return buffer.toString();
    }

	@Override
	public ShapeDrawStyle getShapeDrawStyle() {
		return ShapeDrawStyle.ArrowLine;
	}
}
