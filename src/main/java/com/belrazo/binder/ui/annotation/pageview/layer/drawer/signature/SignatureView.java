/*
 * A drawing view that records touch samples into strokes and paints each stroke as a chain of
 * cubic Bézier segments onto an offscreen bitmap, with line width tied to pen velocity. Touch
 * handlers feed addPoint, which queues samples in pendingPoints and calls drawPendingSegment to
 * draw each group of four. onTouchEnd pads the stroke so it ends on a segment boundary, marks its
 * last point as the end, and moves it into allPoints. allPoints is the source for redrawing after
 * colour or width changes, for the cropped signature bitmap, and for persistence through
 * SignatureModel, which init must create before save or getSignatureImageFile is called.
 */
package com.belrazo.binder.ui.annotation.pageview.layer.drawer.signature;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.belrazo.binder.ui.annotation.pageview.layer.drawer.signature.SignatureBezier.MXSignaturePoint;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class SignatureView extends View implements ISignatureView {

    private int paintColor = Color.BLUE;

    private Bitmap bitmap;

    private Canvas canvas;

    private Paint paint;

    /**
     * Index in pendingPoints of the next segment's start point; it advances by 3 because each
     * segment's end point is the next one's start.
     */
    private int bezierOffset = 0;

    //the points which records all input points
    private ArrayList<MXSignaturePoint> allPoints = new ArrayList<MXSignaturePoint>();

    //the points which not drawn up to now
    private ArrayList<MXSignaturePoint> pendingPoints = new ArrayList<MXSignaturePoint>();

    /**
     * Divided by the smoothed velocity to get each segment's width.
     */
    private float baseWidth = 15.0f;

    private float touchX, touchY;

    /**
     * Width at the end of the last segment, used as the start width of the next so width changes
     * smoothly; initialised when baseWidth is still 15, so it starts at 15.
     */
    private float lastWidth = clampWidth(baseWidth);

    /**
     * Blended half-and-half with each new segment's velocity to smooth width changes.
     */
    private float lastVelocity = 3f;

    private SignatureModel model;


    /**
     * Set true by clear and false once a full four-point segment is drawn.
     */
    boolean cleared;


    /**
     * Folder that receives the timestamped PNG written by save; the file name is appended
     * directly, so it needs a trailing separator.
     */
    private String folderPath;


   /* ******************* Constructor */

    public SignatureView(Context context) {
        this(context, null);
    }

    public SignatureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SignatureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setFocusable(true);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(paintColor);

        paint.setStrokeWidth(baseWidth); // default brush
        paint.setStrokeJoin(Paint.Join.ROUND);

        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStyle(Paint.Style.STROKE);

        touchY = Float.NaN;
        touchX = Float.NaN;


        // Only later width calculations use this value; the paint's stroke width and lastWidth
        // keep the earlier 15.
        baseWidth = 5.0f;
    }


    /**
     * get signature draw color
     */
    public int getStrokeColor() {
        return paintColor;
    }

    public void setStrokeColor(int color) {
        this.paintColor = color;
        // Redraws every recorded stroke so the new colour applies to the whole signature, not just
        // new strokes.
        rebuildFromPoints();
    }

    public void setStrokeWidth(float width) {
        this.baseWidth = width;
        rebuildFromPoints();
    }

    public float getStrokeWidth() {
        return this.baseWidth;
    }


    public ArrayList<MXSignaturePoint> getAllPoints() {
        return allPoints;
    }

    /**
     * Replays saved points through the normal drawing path; each end point moves its stroke into
     * allPoints and resets the segment index, as onTouchEnd does but without padding, since saved
     * strokes were already padded.
     */
    public void initWithPoints(ArrayList<MXSignaturePoint> points) {
        for (MXSignaturePoint p : points) {
            boolean isEndPoint = p.isEndPoint();
            addPoint(p);

            if (isEndPoint) {
                allPoints.addAll(pendingPoints);
                pendingPoints.clear();
                bezierOffset = 0;
            }

        }

    }


    public void clear() {
        // Without a bitmap there is nothing to erase, and the recorded points are kept as they
        // are.
        if (canvas == null) return;

        allPoints.clear();
        pendingPoints.clear();
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        cleared = true;
        invalidate();
    }


    @Override
    protected void onDetachedFromWindow() {
        if (bitmap != null) {
            // The bitmap is released on detach; onDraw rebuilds it from allPoints when the view
            // draws again.
            bitmap.recycle();
            bitmap = null;
            canvas = null;
        }

        super.onDetachedFromWindow();
    }

    /**
     * Get a valid bitmap which represents current signature drawing.
     */
    public Bitmap getSignatureBitmap() {
        if (bitmap != null) {
            RectF validRect = getValidRect();
            if (validRect == null || validRect.isEmpty()) {

                return null;
            }

            // Crops the full-view bitmap to the area around the strokes.
            return Bitmap.createBitmap(bitmap, (int) validRect.left, (int) validRect.top, (int) validRect.width(), (int) validRect.height());
        }
        return null;
    }

    /**
     * Get the valid visible rectangle for the current signature drawing.
     */
    private RectF getValidRect() {
        // Min bounds start at the view size and max at 0 so the first point sets them. A 10px
        // margin is then added and clamped to the view: points with x from 5 to 100 in a 200-wide
        // view give left 0 and right 110.
        if (allPoints.size() == 0) return null;
        float fMinX = getWidth();
        float fMaxX = 0;
        float fMinY = getHeight();
        float fMaxY = 0;

        for (MXSignaturePoint p : allPoints) {
            if (fMinX > p.x) fMinX = p.x;
            if (fMaxX < p.x) fMaxX = p.x;
            if (fMinY > p.y) fMinY = p.y;
            if (fMaxY < p.y) fMaxY = p.y;
        }

        fMinX = fMinX - 10;
        fMaxX = fMaxX + 10;
        fMinY = fMinY - 10;
        fMaxY = fMaxY + 10;

        if (fMinX < 0) fMinX = 0;
        if (fMaxX > getWidth()) fMaxX = getWidth();
        if (fMinY < 0) fMinY = 0;
        if (fMaxY > getHeight()) fMaxY = getHeight();

        return new RectF(fMinX, fMinY, fMaxX, fMaxY);
    }

    /**
     * rebuild from all points
     */
    private void rebuildFromPoints() {
        // The points are copied first because clear empties allPoints; replaying them then
        // rebuilds both the bitmap and allPoints stroke by stroke.
        ArrayList<MXSignaturePoint> points = new ArrayList<MXSignaturePoint>();
        points.addAll(allPoints);

        clear();

        allPoints.clear();
        for (MXSignaturePoint p : points) {
            boolean isEndPoint = p.isEndPoint();
            addPoint(p);

            if (isEndPoint) {
                allPoints.addAll(pendingPoints);
                pendingPoints.clear();
                bezierOffset = 0;
            }

        }
    }


    /**
     * draw pendingPoints,
     * note: 4 continues pendingPoints is required
     */
    private void drawPendingSegment() {
        // A segment needs four points starting at bezierOffset. With 7 pending points it draws
        // indices 0-3, then 3-6, and then waits, because the next segment would need index 9.
        if ((pendingPoints.size() >= 4) && (bezierOffset + 4 <= pendingPoints.size())) {
            MXSignaturePoint startPoint = pendingPoints.get(bezierOffset);
            MXSignaturePoint controlPoint1 = pendingPoints.get(bezierOffset + 1);
            MXSignaturePoint controlPoint2 = pendingPoints.get(bezierOffset + 2);
            MXSignaturePoint endPoint = pendingPoints.get(bezierOffset + 3);

            SignatureBezier bezier = new SignatureBezier(startPoint, controlPoint1, controlPoint2, endPoint);
            bezier.setColor(paintColor);

            float newVelocity = endPoint.velocityFrom(startPoint);
            // Averages with the previous velocity, and dividing baseWidth by the result means a
            // higher value draws a thinner line: with baseWidth 5, a velocity of 0.5 gives 10, and
            // 0.1 gives 50, which is clamped to 20.
            newVelocity = 0.5f * newVelocity + 0.5f * lastVelocity;

            float newWidth = baseWidth / newVelocity;
            newWidth = clampWidth(newWidth);

            //draw bezier with startPoint to endPoint
            drawCurve(bezier, lastWidth, newWidth);
            invalidate();

            lastWidth = newWidth;
            lastVelocity = newVelocity;

            bezierOffset = bezierOffset + 3;

            cleared = false;
        } else if (pendingPoints.size() > 0) {
            MXSignaturePoint startPoint = pendingPoints.get(0);
            MXSignaturePoint endPoint = pendingPoints.get(0);
            MXSignaturePoint controlPoint1 = startPoint;
            MXSignaturePoint controlPoint2 = endPoint;

            SignatureBezier bezier = new SignatureBezier(startPoint, controlPoint1, controlPoint2, endPoint);

            float newVelocity = endPoint.velocityFrom(startPoint);
            float newWidth = baseWidth / newVelocity;
            newWidth = clampWidth(newWidth);
            //draw bezier with startPoint to endPoint
            drawCurve(bezier, lastWidth, newWidth);
            invalidate();
        }
    }

    private void drawCurve(SignatureBezier curve, float lastWidth, float newWidth) {
        // Drawing is skipped before layout; the bitmap is created lazily at the current view size
        // on the first real draw.
        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
        }
        curve.draw(canvas, paint, lastWidth, newWidth);
    }

    private void addPoint(MXSignaturePoint newPoint) {

        MXSignaturePoint endPoint = null;

        // The first point of a stroke is always kept; later ones only if both their position and
        // their timestamp differ from the previous pending point.
        if (pendingPoints.size() > 0) {
            endPoint = pendingPoints.get(pendingPoints.size() - 1);
            if ((endPoint.x != newPoint.x
                    || endPoint.y != newPoint.y)
                    && endPoint.time != newPoint.time) {
                pendingPoints.add(newPoint);
            }

        } else {
            pendingPoints.add(newPoint);
        }

        drawPendingSegment();
    }


    @Override
    protected void onDraw(Canvas canvas) {

        // With no bitmap (not drawn yet, or released on detach) but recorded strokes, the view
        // redraws into a new bitmap and invalidates, so the next pass paints it.
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, 0, 0, null);
        } else {
            if (allPoints.size() > 0) {
                rebuildFromPoints();
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Uses whatever size the parent offers, whatever the measure mode.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    public boolean onTouchBegin(MotionEvent event) {
        Log.d("MXSignatureView", "onTouchBegin totalPoints=" + pendingPoints.size());
        touchX = event.getX();
        touchY = event.getY();

        // Marks the start of a stroke; duplicate filtering does not apply because pendingPoints is
        // empty after the previous onTouchEnd.
        addPoint(new MXSignaturePoint(touchX, touchY, event.getEventTime(), true, false));

        // Stops the parent from intercepting the drag, such as for scrolling, while a stroke is in
        // progress.
        getParent().requestDisallowInterceptTouchEvent(true);

        return true;
    }

    public boolean onTouchMove(MotionEvent event) {

        // Flushes any segment that is already complete before new samples arrive.
        drawPendingSegment();

        // Adds the samples batched in this event first and in time order, so fast strokes keep
        // their intermediate points.
        for (int j = 0; j < event.getHistorySize(); j++) {
            addPoint(new MXSignaturePoint(event.getHistoricalX(j), event.getHistoricalY(j), event.getHistoricalEventTime(j), false, false));
        }


        addPoint(new MXSignaturePoint(event.getX(), event.getY(), event.getEventTime(), false, false));

        return true;
    }

    public boolean onTouchEnd(MotionEvent event) {
        int totalPoints = pendingPoints.size();
        // Pads the stroke to 3n+1 points so it ends exactly on a segment boundary. With 6 points:
        // (6-1)/3 = 1 group, 6 > 4 adds a group, 7 expected, 1 missing. With 4: 1 group, none
        // missing. With 2: 0 groups, 2 > 1 gives 1 group, 4 expected.
        int pointGroups = (totalPoints - 1) / 3;

        // 3 points can only be one group, if over one point,add 1 more group,
        if (totalPoints > (pointGroups * 3 + 1)) {
            pointGroups = pointGroups + 1;
        }

        // bezier need 4 continues pointsCnt, 3 points can be one group, so * 3 to find expected end point
        int expectedPoints = pointGroups * 3 + 1;

        //if only one point,need add at least 4 points;
        if (totalPoints == 1) {
            // A single point gives 0 groups and would expect 1, so this forces a full segment of
            // 4, which means 3 padded points.
            expectedPoints = 4;
        }

        int missPoints = expectedPoints - pendingPoints.size();
        Log.d("MXSignatureView", "onTouchEnd totalPoints=" + totalPoints + " missPoints=" + missPoints + " expectedPoints=" + expectedPoints);
        if (missPoints == 0) {
            // No padding is needed, so the last real point becomes the end point.
            pendingPoints.get(totalPoints - 1).setEndPoint();
        } else {
            for (int i = 0; i < missPoints; i++) {
                boolean isEnd = false;
                if (i == missPoints - 1) isEnd = true;
                // Padded points step 1px diagonally and 1ms apart from the lift position so
                // addPoint's duplicate filter keeps them; the last one carries the end flag.
                addPoint(new MXSignaturePoint(event.getX() + i + 1, event.getY() + i + 1, event.getEventTime() + i + 1, false, isEnd));
            }
        }


        touchX = 0;
        touchY = 0;

        // Commits the stroke; resetting bezierOffset lets the next stroke start its segments at
        // index 0.
        allPoints.addAll(pendingPoints);
        pendingPoints.clear();

        bezierOffset = 0;

        // Hands touch interception back to the parent now that the stroke is finished.
        getParent().requestDisallowInterceptTouchEvent(false);

        return true;
    }

    /**
     * Keeps segment widths between 1 and 20 pixels.
     */
    private float clampWidth(float w) {
        if (w > 20) w = 20;
        if (w < 1) w = 1;
        return w;
    }

    /* ********************* implements ISignatureView  */


    @Override
    public void save() {
        // Stores points, colour and width (truncated to int) through the model, then writes the
        // cropped bitmap as a PNG. Requires init to have set the model first.
        model.savePoints(this.getAllPoints(), this.getStrokeColor(), (int) this.getStrokeWidth());
        Bitmap bmpRet = getSignatureBitmap();
        if (bmpRet != null) {

            // Timestamped name inside folderPath; the model then copies it onto its per-user image
            // path.
            String fileName = folderPath + String.valueOf(System.currentTimeMillis()) + ".png";
            File fSignature = new File(fileName);
            try {
                if (!fSignature.exists()) {
                    fSignature.createNewFile();
                }
            } catch (IOException e) {
                e.printStackTrace();

            }

            try {
                bmpRet.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(fSignature));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            // The cropped bitmap is only needed for writing the file, so it is released here.
            if (!bmpRet.isRecycled()) {
                bmpRet.recycle();
            }
            model.saveSignatureImage(fileName);
        }
    }


    @Override
    public void init(String folder, String userId) {
        folderPath = folder;
        model = new SignatureModel(folder, userId);

        if (model.getStrokeWidth() != 0) {
            setStrokeWidth(model.getStrokeWidth());
            setStrokeColor(model.getStrokeColor());
        }

        initWithPoints(model.getPoints());
    }


    public String getSignatureImageFile() {
        // Depends on init having created the model.
        return model.getSignatureImageFile();
    }

}
