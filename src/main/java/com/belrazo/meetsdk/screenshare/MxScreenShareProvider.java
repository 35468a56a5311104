/*
 * Declares the contract for the screen-share backend, on top of the public ScreenShareProvider. It
 * adds a status enum, plain data classes for monitor geometry, cursor image and mouse position,
 * and listener interfaces for pixel data, lifecycle and pause and resume. Implementations also
 * supply the bitmap that MXDSMonitorView draws into, create the share view and take a list of
 * views to ignore.
 */
package com.belrazo.meetsdk.screenshare;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.ViewGroup;

import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.ScreenShareProvider;

import java.util.List;

public interface MxScreenShareProvider extends ScreenShareProvider {
    enum ScreenShareStatus {
        Stopped(0),
        Started(10),
        Paused(20),
        /**
         * Resumed uses 25 here, while MxRecordingStatus uses 30 for its resumed state.
         */
        Resumed(25);

        private long value;
        ScreenShareStatus(int value) {
            this.value = value;
        }
        public long getValue() {
            return this.value;
        }
        /**
         * Linear search over the codes; any unmatched status, such as 30, falls back to Stopped.
         */
        public static ScreenShareStatus valueOf(long status) {
            for (ScreenShareStatus s: ScreenShareStatus.values()) {
                if(s.getValue() == status) {
                    return s;
                }
            }
            return ScreenShareStatus.Stopped;
        }
    }

    class Monitor {
        public Rect rcMonitor;        /*as to global desktop view, this rc is absolutely position.*/
        public int id;
        public String name;
        public String deviceName;
        public int bitPixel;
        public int deviceId;
    };

    class CursorInfo {
        public long cx;
        public long cy;
        /**
         * Created empty with each CursorInfo, so it is never null.
         */
        public Point ptHotspot = new Point();
        public int nDataType;
        public int nDataSize;      /*array data size*/
        /**
         * Encoded image bytes that MXDSAttendeeView decodes with BitmapFactory over the first
         * nDataSize bytes.
         */
        public byte[] arrDataBits;      /*array data*/
    };

    class MouseInfo {
        /**
         * Position relative to the monitor named by monitorId; MXDSAttendeeView shifts it into
         * union coordinates.
         */
        public Point mousePos;
        public int monitorId;
        /**
         * Created with each MouseInfo, so callers can fill fields without a null check.
         */
        public CursorInfo cursor = new CursorInfo();
    }

    class MonitorBitmapData {
        /**
         * Pairs a monitor with a bitmap holding its pixels.
         */
        public Monitor mon;
        public Bitmap  bmp;
    }

    interface OnDataEventListener {
        /**
         * The pixel array delivered here is what MXDSAttendeeView.shareMointor passes on to
         * MXDSMonitorView, which keeps it by reference.
         */
        void onMonitorShared(Monitor monitor, int[] monitorBuf);
        void onMonitorUpdated(Monitor monitor, Rect rcUpdated, int[] monitorBuf);
        void onMonitorUnShared(Monitor monitor);
        void onMouseUpdate(MouseInfo mouseInfo);
    }

    interface OnLifeCycleEventListener {
        void onScreenShareStopped();
    }

    interface MxOnScreenShareEventListener {
        void onScreenSharePaused(ScreenShareProvider screenShareProvider);
        void onScreenShareResumed(ScreenShareProvider screenShareProvider);
    }
    void init();
    void cleanup();

    void refreshSharingInfo();
    /**
     * MXDSMonitorView wraps the returned bitmap in a Canvas, so it must be mutable and not
     * recycled.
     */
    Bitmap getMonitorBitmap();

    void pauseShare(ApiCallback<Void> callback);
    void resumeShare(ApiCallback<Void> callback);

    ViewGroup createScreenShareView(Context context);
    void setIgnoreViews(List<String> ignoreList);

    void setScreenShareEventListener(MxOnScreenShareEventListener listener);
    void setOnLifeCycleEventListener(OnLifeCycleEventListener listener);
    void setDataEventListener(OnDataEventListener listener);
}
