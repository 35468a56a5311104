package com.belrazo.binder.ui.clip;

import android.graphics.Bitmap;
import android.view.View;

/**
 * Records a View, with microphone audio, into a video clip.
 */
public interface BelrazoClipClient {

    /**
     * Events of a recording.
     */
    interface OnRecordListener {
        void onRecordStarted();

        void onRecordStopped(String videoPath, long startTime);

        void onRecordPaused();

        void onRecordResumed();

        void onRecordError();

        /**
         * @return the watermark to draw on the captured frame, or null for none
         */
        Bitmap onCreateVideoWatermark(Bitmap frame);
    }

    void setOnRecordListener(OnRecordListener listener);

    void setRecordedView(View view);

    void startRecording(String videoPath);

    void stopRecording();

    void pauseRecording();

    void resumeRecording();

    boolean isRecordingStarted();
}
