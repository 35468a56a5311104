package com.belrazo.binder.dsjava;

import android.os.Handler;
import android.os.Looper;

/**
 * Posts work to the main (UI) thread.
 */
public class HandlerOnUIThread {
    private static HandlerOnUIThread instance;

    private Handler handler;

    public static synchronized HandlerOnUIThread getInstance() {
        if (instance == null) {
            instance = new HandlerOnUIThread();
        }
        return instance;
    }

    private HandlerOnUIThread() {
    }

    public boolean post(Runnable r) {
        return getHandler().post(r);
    }

    private synchronized Handler getHandler() {
        Looper mainLooper = Looper.getMainLooper();
        // A host may replace the main looper (a new test); the handler follows it.
        if (handler == null || handler.getLooper() != mainLooper) {
            handler = new Handler(mainLooper);
        }
        return handler;
    }
}
