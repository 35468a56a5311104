package com.belrazo.meetsdk;

/**
 * Represents video track.
 */
public interface VideoTrack {

    /**
     * Local is the current user's own camera feed; Remote comes from another participant, see
     * getSender().
     */
    public enum VideoTrackType {
        Local,
        Remote
    }

    /**
     * Plain mutable holder with no validation; also passed to onVideoTrackDimensionChanged.
     */
    public class VideoDimension {
        public int width;
        public int height;
    }

    /**
     * Passed to attach(); it selects which decoded quality of frames is rendered.
     */
    public enum VideoQuality {
        Low,
        Standard,
        High
    }

    /**
     * Returns VideoTrack type {VideoTrackType.Local/VideoTrackType.Remote}
     */
    VideoTrackType getType();

    /**
     * Returns VideoTrack dimension.
     */
    VideoDimension getVideoDimension();

    /**
     * Returns whether VideoTrack is stuck. Example: the connection is slow.
     */
    boolean isVideoStuck();

    /**
     * Returns the sender of VideoTrack. Example: Who shares the video to current conference.
     */
    Participant getSender();

    /**
     * Attach this VideoTrack to a RenderViewGroup with a VideoQuality
     *
     * @param view    : The RenderViewGroup instance to be attached.
     * @param quality : The VideoQuality to be set. It can be High/Standard/Low.
     *
     * @discussion: The video thumbnails with RenderViewGroup's dimension will be decoded as different quality VideoFrame.
     */
    void attach(RenderViewGroup view, VideoQuality quality);

    /**
     * Detach this VideoTrack from a RenderViewGroup
     *
     * @param view : The RenderViewGroup instance.
     */
    void detach(RenderViewGroup view);
}
