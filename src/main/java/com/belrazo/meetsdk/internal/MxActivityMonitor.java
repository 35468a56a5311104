/*
 * Tracks the application's most recently resumed activity and whether the app is in the
 * background, by registering for the Application's activity lifecycle callbacks. One lazily
 * created instance is shared through getInstance. initialize must run with a non-null Application
 * before any events arrive, and cleanup unregisters. Resume and stop events recheck the foreground
 * state through ActivityManager and report a change to the single listener, while resume and
 * destroy report the current top activity.
 */
package com.belrazo.meetsdk.internal;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.List;

public class MxActivityMonitor implements Application.ActivityLifecycleCallbacks {
    private static MxActivityMonitor instance;

    private static String TAG = MxActivityMonitor.class.getSimpleName();

    protected Activity mTopActivity;
    protected Application mApp;

    protected MxActivityMonitor.OnActivityChangeListener mListener;

    protected boolean mIsAppBackground;

    public static MxActivityMonitor getInstance() {
        MxLogger.w(TAG, "getInstance");
        if (instance == null) {
            instance = new MxActivityMonitor();
        }
        return instance;
    }

    /**
     * Only detaches the listener and drops the shared reference; unregistering from the
     * Application is done by cleanup.
     */
    public static void releaseInstance() {
        MxLogger.w(TAG, "releaseInstance");
        if (instance != null) {
            instance.setOnActivityChangeListener(null);
        }
        instance = null;
    }

    private MxActivityMonitor() {
    }

    public void initialize(Application app) throws Exception {
        mApp = app;
        // The field is assigned before this check, so after a failed call mApp stays null and
        // isAppForeground reports false.
        if (mApp == null) {
            throw new Exception("Invalid Application Context!");
        }

        mApp.registerActivityLifecycleCallbacks(this);
    }

    public void cleanup() {
        MxLogger.w(TAG, "cleanup");
        if (mApp != null) {
            mApp.unregisterActivityLifecycleCallbacks(this);
            mApp = null;
        }
    }

    public void setOnActivityChangeListener(MxActivityMonitor.OnActivityChangeListener listener) {
        mListener = listener;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        MxLogger.w(TAG, "onActivityCreated activity=" + activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        MxLogger.w(TAG, "onActivityStarted activity=" + activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        MxLogger.w(TAG, "onActivityResumed activity=" + activity);
        mTopActivity = activity;
        if (mListener != null) {
            // onActivityChanged receives the background flag as it stood before this resume is
            // evaluated; the state recheck follows.
            mListener.onActivityChanged(mIsAppBackground, mTopActivity);
        }
        boolean isForeground = isAppForeground();
        // The flag flips only when it disagrees with the live check. A stored true with foreground
        // now true becomes false and sends one onAppStateChanged call; matching values send
        // nothing.
        if (mIsAppBackground == isForeground) {
            mIsAppBackground = !isForeground;
            if (mListener != null) {
                mListener.onAppStateChanged(mIsAppBackground, mTopActivity);
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        MxLogger.w(TAG, "onActivityPaused activity=" + activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        MxLogger.w(TAG, "onActivityStopped activity=" + activity);
        // When the user leaves the app, the process is no longer foreground, so a stored false
        // flips to true and the listener gets the last resumed activity, which is still held.
        boolean isForeground = isAppForeground();
        if (mIsAppBackground == isForeground) {
            mIsAppBackground = !isForeground;
            if (mListener != null) {
                mListener.onAppStateChanged(mIsAppBackground, mTopActivity);
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        MxLogger.w(TAG, "onActivitySaveInstanceState activity=" + activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        MxLogger.w(TAG, "onActivityDestroyed activity=" + activity);
        // Only the destruction of the last resumed activity clears the top; destroying any other
        // activity changes nothing and sends no event.
        if (mTopActivity == activity) {
            mTopActivity = null;
            if (mListener != null) {
                mListener.onActivityChanged(mIsAppBackground, null);
            }
        }
    }

    /**
     * Foreground means a running process whose name equals the package name exactly and whose
     * importance is IMPORTANCE_FOREGROUND; a missing Application or a null process list counts as
     * background.
     */
    private boolean isAppForeground() {
        if (mApp == null) {
            return false;
        }

        ActivityManager activityManager = (ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {

            if (appProcess.processName.equals(mApp.getPackageName()) &&
                    appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null before the first resume and after the top activity is destroyed.
     */
    public Activity getTopActivity() {
        MxLogger.w(TAG, "getTopActivity mTopActivity=" + mTopActivity);
        return mTopActivity;
    }

    public boolean isAppBackground() {
        return mIsAppBackground;
    }

    public interface OnActivityChangeListener {
        void onActivityChanged(boolean bAppBackground, Activity topActivity);

        void onAppStateChanged(boolean bAppBackground, Activity topActivity);
    }
}
