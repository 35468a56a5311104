package com.belrazo.binder.dsjava;

import android.os.Handler;
import android.os.Looper;

/**
 * Calls its listener on the main thread every period until stopped. The first call comes one
 * period after the start.
 */
public class UITimer {

    /**
     * Called on the main thread at each tick.
     */
    public interface OnTimerListener {
        void onTimer();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile OnTimerListener listener;
    private int period;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            OnTimerListener l = listener;
            if (l == null) {
                return;
            }
            l.onTimer();
            if (listener != null) {
                handler.removeCallbacks(this);
                handler.postDelayed(this, period);
            }
        }
    };

    public UITimer() {
    }

    public void startTimer(OnTimerListener l, int periodMs) {
        handler.removeCallbacks(tick);
        period = periodMs;
        listener = l;
        handler.postDelayed(tick, periodMs);
    }

    public void stopTimer() {
        listener = null;
        handler.removeCallbacks(tick);
    }
}
