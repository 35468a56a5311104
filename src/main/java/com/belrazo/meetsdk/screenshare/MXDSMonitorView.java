/*
 * Draws one shared monitor as a background layer. initView stores the monitor and the caller's
 * pixel array, then asks the current session's screen-share provider for a bitmap. If a usable
 * bitmap comes back, it wraps it in a Canvas, copies the pixels in and hands the bitmap to the
 * base layer. Each updateView redraws the monitor's full rect from the same array and invalidates.
 * If setup failed earlier, updateView retries it instead. onDraw draws nothing while there is no
 * usable bitmap.
 */
package com.belrazo.meetsdk.screenshare;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;

import com.belrazo.binder.ui.annotation.pageview.layer.BackgroundLayer;
import com.belrazo.meetsdk.internal.MxLogger;
import com.belrazo.meetsdk.internal.MxSessionManager;
import com.belrazo.meetsdk.share.Size;

/**
 * screen share monitor view
 */
public class MXDSMonitorView extends BackgroundLayer {
    private static final String logTag = MXDSMonitorView.class.getSimpleName();
    private MxScreenShareProvider.Monitor monitor;
    private Size monitorSize = new Size(0L, 0L);
    /**
     * The caller's ARGB pixel array, stored by reference; each row is as long as the monitor's
     * width.
     */
    private int[] screenBuffer;
    private Bitmap bitmap;
    private Canvas canvas;
    private int[] halfBuffer;
    /**
     * Picks drawHalfFrame over drawFullFrame in drawMonitor.
     */
    private boolean halfScale;

    public int getMonitorId() {
        // Returns -1 before a monitor is set and after release, so no real monitor id matches it.
        if (monitor != null) { return monitor.id; }

        return -1;
    }

    /**
     * Returns the monitor's own Rect object, not a copy. MXDSAttendeeView wraps it in a new Rect
     * before calling union on it.
     */
    public Rect getMonitorRect() {
        if (monitor != null) {
            return monitor.rcMonitor;
        } else {
            return new Rect(0, 0, 0, 0);
        }
    }

    @SuppressLint("NewApi")
    public Matrix getImageMatrix() {
        return getMatrix();
    }

    public MXDSMonitorView(MxScreenShareProvider.Monitor mon, Context context) {
        super(context);
        monitor = mon;
    }

    public MXDSMonitorView(Context context) {
        super(context);
    }

    /**
     * Clears every reference and resets monitorSize to 0x0, so initBitmap does nothing until
     * initView is called again.
     */
    public void release() {
        MxLogger.d(logTag, "release");
        screenBuffer = null;
        releaseBitmap();
        bitmap = null;
        monitor = null;
        monitorSize = new Size(0L, 0L);
        canvas = null;  //for gc
        halfBuffer = null;  //for gc
    }

    private void releaseBitmap() {
        MxLogger.d(logTag, "releaseBitmap");
    }

    public void initView(MxScreenShareProvider.Monitor mon, int[] pScrnBuf) {
        MxLogger.d(logTag, "initView");

        monitor = mon;
        // A zero-width or zero-height monitor leaves initBitmap with nothing to do.
        monitorSize = new Size((long) mon.rcMonitor.width(), (long) mon.rcMonitor.height());
        screenBuffer = pScrnBuf;
        initBitmap();
    }

    /**
     * Takes its bitmap from the screen-share provider of the current session provider. If the
     * bitmap is missing or recycled, canvas stays unset, so the next updateView calls back in
     * here.
     */
    private void initBitmap() {
        if ((monitorSize.width > 0) && (monitorSize.height > 0)) {
            if (MxSessionManager.getInstance().getSessionProvider() != null) {
                MxScreenShareProvider ssProvider = MxSessionManager.getInstance().getSessionProvider().getScreenShareProvider();
                if(null != ssProvider) {
                    bitmap = ssProvider.getMonitorBitmap();
                }
            }

            if (bitmap == null || bitmap.isRecycled()) {
                MxLogger.d(logTag, "initBitmap ScreenShare Monitor Bitmap is NULL");
                bitmap = null;
                return;
            }

            if (canvas != null) {
                canvas = null;
                System.gc();
            }

            // Canvas requires a mutable bitmap, so the provider must return one.
            canvas = new Canvas(bitmap);
            // Passing the full monitor rect copies every pixel of the buffer into the bitmap.
            drawMonitor(canvas, monitor.rcMonitor);

            setImageBitmapResetBase(bitmap, true, 0);

            setBackgroundColor(0xFF333333);          //default dark grey color
        }
    }

    public void updateView(Rect rcUpdated, int[] pScrnBuf) {
        MxLogger.d(logTag, "updateView rcUpdated=" + rcUpdated.toString());

        // Redraws the whole monitor rect rather than rcUpdated, which is only logged.
        if (canvas != null) {
            drawMonitor(canvas, monitor.rcMonitor);
            this.invalidate();
        } else {
            initBitmap();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap != null && !bitmap.isRecycled()) {
            super.onDraw(canvas);
        }
    }

    private void drawMonitor(Canvas canvas, Rect rcUpdated) {
        if (halfScale) {
             drawHalfFrame(canvas, rcUpdated);
            return;
        }

        drawFullFrame(canvas, rcUpdated);
    }

    /**
     * With the full monitor rect, the local rect is (0, 0, width, height), so offset is 0 and
     * stride equals the row length. Example: monitor (1920, 0, 3840, 1080) gives local (0, 0,
     * 1920, 1080), offset 0 and stride 1920.
     */
    private void drawFullFrame(Canvas canvas, Rect rcUpdated) {
        if (bitmap.isRecycled()) { return; }

        canvas.save();

        int stride = monitor.rcMonitor.width();
        Rect rcCentral = toMonitorLocalRect(rcUpdated);
        int width = rcCentral.width();
        int height = rcCentral.height();
        int left = rcCentral.left;
        int top = rcCentral.top;

        int offset = top * width + left;

        canvas.drawBitmap(screenBuffer, offset, stride, left, top, width, height, false, null);
        canvas.restore();
    }

    /**
     * Same copy as drawFullFrame but from halfBuffer, with stride, width and height halved.
     * Nothing is drawn unless halfBuffer has been allocated.
     */
    private void drawHalfFrame(Canvas canvas, Rect rcUpdated) {
        if (halfBuffer == null) { return; }

        canvas.save();

        fillHalfBuffer(rcUpdated);

        int stride = monitor.rcMonitor.width() / 2;
        Rect rcCentral = toMonitorLocalRect(rcUpdated);
        int width = rcCentral.width() / 2;
        int height = rcCentral.height() / 2;
        int left = rcCentral.left;
        int top = rcCentral.top;
        int offset = top * width / 2 + left;

        canvas.drawBitmap(halfBuffer, offset, stride, left, top, width, height, false, null);

        canvas.restore();
    }

    /**
     * Samples every second row and column, keeping the right-hand pixel of each horizontal pair.
     * For width 4, row 0 reads indices 1 and 3. A row stops early once the write index reaches a
     * quarter of screenBuffer's length.
     */
    private void fillHalfBuffer(Rect rcUpdated) {
        Rect rcCentral = toMonitorLocalRect(rcUpdated);
        int width = rcCentral.width();
        int height = rcCentral.height();
        int indexOfHalf = 0;
        int[] val = new int[1];

        for (int i = 0; i < height; i = i + 2) {
            for (int j = 0; j < width; j = j + 2) {
                long val1 = screenBuffer[i * width + j];
                long val2 = screenBuffer[i * width + j + 1];

                if(indexOfHalf >= screenBuffer.length / 4){
                    MxLogger.d(logTag, "i=" + i + "j=" + j + " indexOfHalf=" + indexOfHalf);
                    break;
                }

                halfBuffer[indexOfHalf++] = (int) val2;
            }
        }
    }

    /**
     * Moves the origin by the monitor's left and top, then forces the size to the monitor's size
     * whatever rcUpdated's size was. Example: rcUpdated (2000, 100, 2100, 200) on monitor (1920,
     * 0, 3840, 1080) gives (80, 100, 2000, 1180).
     */
    private Rect toMonitorLocalRect(Rect rcUpdated) {
        Rect rcMonitor = monitor.rcMonitor;
        Rect rcCentral = new Rect(rcUpdated);
        rcCentral.left = rcCentral.left - rcMonitor.left;
        rcCentral.top = rcCentral.top - rcMonitor.top;
        rcCentral.right = rcCentral.left + rcMonitor.width();
        rcCentral.bottom = rcCentral.top + rcMonitor.height();

        return rcCentral;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        MxLogger.e(logTag, "onSizeChanged w=" + w + " h=" + h + " oldW=" + oldw + " oldh=" + oldh);
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        MxLogger.e(logTag, "onLayout left=" + left + " right=" + right + " top=" + top + " bottom=" + bottom);
        super.onLayout(changed, left, top, right, bottom);
    }
}
