/*
 * Tracks the local camera state for a video session and turns camera on and off requests into
 * asynchronous results. switchOnCamera and switchOffCamera each store one pending callback, then
 * ask the provider's AV provider to start or stop local video. The provider later reports the
 * outcome by calling setLocalVideoTrack with a track or with null, which completes the matching
 * callback, or by calling onCameraError, which fails a pending switch-on. Every public read and
 * request first checks the provider's isComponentValid, so nothing works until the provider has
 * joined.
 */
package com.belrazo.meetsdk.video;

import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.CameraCapture;
import com.belrazo.meetsdk.VideoTrack;
import com.belrazo.meetsdk.SessionError;
import com.belrazo.meetsdk.error.SessionErrorImp;
import com.belrazo.meetsdk.internal.MxLogger;

public class CameraCaptureImp implements CameraCapture
{
    private MxVideoProviderImp          videoProvider;
    /**
     * Defaults to Front; each accepted switchOnCamera call replaces it, and getCaptureSource reads
     * it back.
     */
    private CameraCapture.VideoCaptureSource captureSource = CameraCapture.VideoCaptureSource.Front;
    private VideoTrack                  localVideoTrack;
    /**
     * At most one pending callback per direction; each is cleared after it fires, so it fires only
     * once.
     */
    private ApiCallback<Void>           cameraOnCallback;
    private ApiCallback<Void>           cameraOffCallback;

    private static final String             TAG = CameraCaptureImp.class.getSimpleName();


    public CameraCaptureImp(MxVideoProviderImp videoComponent)
    {
        videoProvider = videoComponent;
    }


    @Override
    public CameraCapture.VideoCaptureSource getCaptureSource()
    {
        if (!videoProvider.isComponentValid()) {
            return null;
        }

        return captureSource;
    }

    @Override
    public VideoTrack getLocalVideoTrack()
    {
        if (!videoProvider.isComponentValid()) {
            return null;
        }

        return localVideoTrack;
    }

    /**
     * The provider calls this when the local track appears or disappears: a non-null track
     * completes a pending switch-on, and null completes a pending switch-off. Unlike the public
     * methods, it does not check isComponentValid.
     */
    public void setLocalVideoTrack(VideoTrack localVideoTrack)
    {
        this.localVideoTrack = localVideoTrack;

        if (null != localVideoTrack && null != cameraOnCallback) {
            cameraOnCallback.onCompleted(null);
            cameraOnCallback = null;
        }

        if (null == localVideoTrack && null != cameraOffCallback) {
            cameraOffCallback.onCompleted(null);
            cameraOffCallback = null;
        }

        return;
    }

    @Override
    public void switchOnCamera(CameraCapture.VideoCaptureSource captureSource, ApiCallback<Void> callback)
    {
        if (!videoProvider.isComponentValid()) {
            if (null != callback) {
                callback.onFailed(SessionErrorImp.getError(SessionError.ERR_SESSION_COMPONENT_INVALID));
            }
            MxLogger.e(TAG, "Video component not valid");
            return;
        }

        this.captureSource = captureSource;
        cameraOnCallback = callback;
        // The AV provider receives the source's getValue() code, and success comes back later
        // through setLocalVideoTrack, not through a return value here.
        videoProvider.getAvProvider().startMyVideo(this.captureSource.getValue());
        return;
    }

    @Override
    public void switchOffCamera(ApiCallback<Void> callback)
    {
        if (!videoProvider.isComponentValid()) {
            if (null != callback) {
                callback.onFailed(SessionErrorImp.getError(SessionError.ERR_SESSION_COMPONENT_INVALID));
            }
            MxLogger.e(TAG, "Video component not valid");
            return;
        }

        // A null local track means the camera is not on, so the request fails at once with
        // ERR_VIDEO_CAMERA_NOT_ON instead of storing a callback.
        if (null == localVideoTrack) {
            if (null != callback) {
                callback.onFailed(SessionErrorImp.getError(SessionError.ERR_VIDEO_CAMERA_NOT_ON));
            }
            MxLogger.e(TAG, "Video camera has not been turned on");
            return;
        }

        cameraOffCallback = callback;
        videoProvider.getAvProvider().stopMyVideo();
        return;
    }

    /**
     * Both arguments are ignored: any report fails only a pending switch-on, with
     * ERR_VIDEO_CAPTURE_DEVICE_NOT_FOUND, and leaves a pending switch-off untouched.
     */
    public void onCameraError(int error, int errorType)
    {
        if (null != cameraOnCallback) {
            cameraOnCallback.onFailed(SessionErrorImp.getError(SessionError.ERR_VIDEO_CAPTURE_DEVICE_NOT_FOUND));
            cameraOnCallback = null;
        }

        return;
    }
}
