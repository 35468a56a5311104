package com.belrazo.meetsdk;

/**
 * Represents the local camera of a video conference. Get it from
 * {@link VideoProvider#getCameraCapture()}.
 */
public interface CameraCapture {

    /**
     * Which camera captures the local video; each constant carries the camera facing code that is
     * handed to the video engine (the values of android.hardware.Camera.CameraInfo).
     */
    enum VideoCaptureSource {
        Back(0),
        Front(1);

        private final int value;

        VideoCaptureSource(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Returns the camera in use, Front unless another was switched on. It is null when the video
     * component is not valid.
     */
    VideoCaptureSource getCaptureSource();

    /**
     * Returns the local video track while the camera is on, otherwise null.
     */
    VideoTrack getLocalVideoTrack();

    /**
     * Switch on a camera and start sending its video to the conference. The callback completes
     * when the local video track has been added.
     *
     * @param source   the camera to use
     * @param callback describes the result when the asynchronous operation completed.
     */
    void switchOnCamera(VideoCaptureSource source, ApiCallback<Void> callback);

    /**
     * Switch off the camera. The callback completes when the local video track has been removed.
     *
     * @param callback describes the result when the asynchronous operation completed.
     */
    void switchOffCamera(ApiCallback<Void> callback);
}
