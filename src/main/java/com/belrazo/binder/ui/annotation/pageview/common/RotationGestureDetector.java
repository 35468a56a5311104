/*
 * Turns a two-finger touch stream into rotation steps. The first finger down and the second finger
 * down set the two tracked pointer ids. Each two-finger move compares the line between the fingers
 * with that line at the previous event, stores the signed difference in degrees in angle, and then
 * calls the listener, which reads it through getAngle. The angle is the change since the last
 * callback, not a total for the whole gesture. Lifting a finger clears the second slot, so moves
 * are ignored until a new second finger lands.
 */
package com.belrazo.binder.ui.annotation.pageview.common;

import android.view.MotionEvent;

public class RotationGestureDetector {
    /**
     * Returns the rotation step in degrees, between -180 and 180, from the most recent two-finger
     * move; it is 0 until the first one.
     */
    public float getAngle() {
        return angle;
    }

    private static final int INVALID_POINTER_ID = -1;
    /**
     * Pointer positions at the previous two-finger event, used as the baseline for the next angle
     * step.
     */
    private float lastFirstX, lastFirstY;
    private float lastSecondX, lastSecondY;
    /**
     * These hold pointer ids, not indexes, with -1 meaning not tracked; each use maps them through
     * findPointerIndex because indexes shift as fingers come and go.
     */
    private int firstPointerId;
    private int secondPointerId;
    private float angle;

    private OnRotationGestureListener listener;

    public interface OnRotationGestureListener {
        void OnRotation(RotationGestureDetector rotationDetector);
    }

    public RotationGestureDetector(OnRotationGestureListener listener) {
        this.listener = listener;
        firstPointerId = -1;
        secondPointerId = -1;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                firstPointerId = event.getPointerId(event.getActionIndex());
                break;
            // Whichever finger lifts, the second slot is cleared; if the first finger lifted, the
            // second takes its place, so the finger still down keeps a valid first id.
            case MotionEvent.ACTION_POINTER_UP:
                int index = event.getPointerId(event.getActionIndex());
                if (index == firstPointerId) {
                    firstPointerId = secondPointerId;
                }
                secondPointerId = -1;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Tracking starts only on the change to exactly two pointers; a third finger is
                // ignored.
                if (event.getPointerCount() == 2) {
                    secondPointerId = event.getPointerId(event.getActionIndex());
                    // The first pointer was not seen; assume it has id 0.
                    if (firstPointerId == -1 && event.getPointerCount() == 2 && secondPointerId == 1) {
                        firstPointerId = 0;
                    }

                    // Seeding the baseline here makes the first move measure from where the
                    // fingers were when the second one landed, not from stale positions.
                    if (firstPointerId != -1 && secondPointerId != -1) {
                        lastFirstX = event.getX((event.findPointerIndex(firstPointerId)));
                        lastFirstY = event.getY((event.findPointerIndex(firstPointerId)));
                        lastSecondX = event.getX((event.findPointerIndex(secondPointerId)));
                        lastSecondY = event.getY((event.findPointerIndex(secondPointerId)));
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() == 2 && firstPointerId != -1 && secondPointerId != -1) {
                    float nsX = event.getX((event.findPointerIndex(firstPointerId)));
                    float nsY = event.getY((event.findPointerIndex(firstPointerId)));
                    float nfX = event.getX((event.findPointerIndex(secondPointerId)));
                    float nfY = event.getY((event.findPointerIndex(secondPointerId)));

                    // Both vectors passed are second pointer minus first pointer, the previous one
                    // first and the current one second.
                    angle = calculateAngle(lastSecondX, lastSecondY, lastFirstX, lastFirstY, nfX, nfY, nsX, nsY);

                    lastSecondX = nfX;
                    lastSecondY = nfY;
                    lastFirstX = nsX;
                    lastFirstY = nsY;

                    // With no listener the angle is still updated and can be read later.
                    if (listener != null) {
                        listener.OnRotation(this);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // Only the first id is reset here; the second slot is cleared on
                // ACTION_POINTER_UP.
                firstPointerId = INVALID_POINTER_ID;
                break;
        }
        // Every event is reported as consumed.
        return true;
    }

    /**
     * The result is the previous vector's atan2 angle minus the current one's, so with screen y
     * pointing down a turn from (1,0) at 0° to (0,1) at 90° gives -90.
     */
    private float calculateAngle(final float fX, final float fY, final float sX, final float sY, final float nfX,
                                 final float nfY, final float nsX, final float nsY) {
        // Vector 1
        float ux = fX - sX;
        float uy = fY - sY;

        // Vector 2
        float vx = nfX - nsX;
        float vy = nfY - nsY;

        // angle in radians
        float radian = (float) Math.atan2(uy, ux) - (float) Math.atan2(vy, vx);

        // angle in degrees
        float angleDegrees = (float) (Math.toDegrees(radian)) % 360;

        // Java's % keeps the dividend's sign, so the value lies between -360 and 360; these two
        // steps fold it into -180 to 180, e.g. 350 becomes -10 and -270 becomes 90.
        if (angleDegrees < -180) {
            angleDegrees += 360;
        }

        if (angleDegrees > 180) {
            angleDegrees -= 360;
        }

        return angleDegrees;
    }
}
