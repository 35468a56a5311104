package com.belrazo.meetsdk;

import java.util.List;

/**
 * Represents video provider.
 */
public interface VideoProvider {
    /**
     * Every callback carries the provider so one listener can serve several video providers.
     */
    interface OnVideoEventListener {
        /**
         * Called when VideoTrack is added. Example: a participant has joined the video conference with a video frame.
         *
         * @param videoTrack : {VideoTrackType.Local/VideoTrackType.Remote}
         */
        void onVideoTrackAdded(VideoProvider provider, VideoTrack videoTrack);


        /**
         * Called when VideoTrack is removed. Example: a participant has removed the video frame, or left the video conference.
         *
         * @param videoTrack : {VideoTrackType.Local/VideoTrackType.Remote}
         */
        void onVideoTrackRemoved(VideoProvider provider, VideoTrack videoTrack);

        /**
         * Called when VideoTrack's stuck status changed. Example: a VideoTrack has slow connection.
         *
         * @param videoTrack : {VideoTrackType.Local/VideoTrackType.Remote}
         */
        void onVideoTrackStuckStatusChanged(VideoProvider provider, VideoTrack videoTrack, boolean isStuck);

        /**
         * Called when VideoTrack's dimension changed. Example: a VideoTrack's dimension changed during communication.
         *
         * @param videoTrack : {VideoTrackType.Local/VideoTrackType.Remote}
         */
        void onVideoTrackDimensionChanged(VideoProvider provider, VideoTrack videoTrack, VideoTrack.VideoDimension dimension);

        /**
         * Called when SpotlightVideoTrack changed.
         *
         * @param videoTrack video track to be spotlight, it can be null
         */
        void onSpotlightVideoTrackChanged(VideoProvider provider, VideoTrack videoTrack);

        /**
         * Called when ActiveSpeakerVideoTrack changed.
         *
         * @param videoTrack video track to be active speaker, it can be null
         */
        void onActiveSpeakerVideoTrackChanged(VideoProvider provider, VideoTrack videoTrack);
    }

    /**
     * Returns CameraCapture. It can be nil when camera capture can't be initialized or supported.
     */
    CameraCapture getCameraCapture();

    /**
     * Returns currently SpotlightVideoTrack. It can be nil when spotlight video track is not set.
     */
    VideoTrack getSpotlightVideoTrack();

    /**
     * Returns all VideoTracks in this conference.
     */
    java.util.List<VideoTrack> getVideoTracks();

    /**
     * @see MxSession#quitSession(ApiCallback)
     *
     * Quit this video panel and leave it sharing on another device.
     */
    void quitVideo(ApiCallback<Void> callback);

    /**
     * Set a VideoTrack as the spotlight video track.
     *
     * @param videoTrack video track to set, can be null
     */
    void setSpotlightVideoTrack(VideoTrack videoTrack, ApiCallback<Void> callback);
}
