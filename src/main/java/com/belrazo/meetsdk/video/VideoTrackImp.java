/*
 * Holds one participant's video stream state and maps render views to stream requests on the
 * provider's AV provider. attach requests the sender's video into a view at a chosen quality and
 * records the view, detach withdraws one view, and cleanup withdraws all of them.
 * MxVideoProviderImp sets the type, sender, dimension and stuck flag from AV events. The sender
 * must be set before attach or detach, because both read its participant ID. After cleanup the
 * sender and provider are null.
 */
package com.belrazo.meetsdk.video;

import android.view.ViewGroup;

import com.belrazo.meetsdk.Participant;
import com.belrazo.meetsdk.RenderViewGroup;
import com.belrazo.meetsdk.VideoTrack;
import com.belrazo.meetsdk.internal.MxLogger;
import com.belrazo.mxvideo.IMXAVConfig;

import java.util.ArrayList;

public class VideoTrackImp implements VideoTrack
{
    private VideoTrackType                  trackType;
    private Participant                     sender;
    private VideoDimension                  dimension;
    private boolean                         videoBlocked = false;
    private MxVideoProviderImp              provider;
    /**
     * Each view appears at most once, because attach skips one already in the list.
     */
    private ArrayList<RenderViewGroup>      renderViews;

    private static final String             TAG = VideoTrackImp.class.getSimpleName();


    public VideoTrackImp(MxVideoProviderImp videoProvider)
    {
        provider = videoProvider;
        trackType = VideoTrackType.Local;
        dimension = new VideoDimension();
        renderViews = new ArrayList<>();
        dimension.width = 0;
        dimension.height = 0;
    }

    @Override
    public VideoTrackType getType()
    {
        return trackType;
    }

    public void setVideoTrackType(VideoTrackType trackType)
    {
        this.trackType = trackType;
    }

    @Override
    public VideoDimension getVideoDimension()
    {
        return dimension;
    }

    public void setVideoDimension(VideoDimension videoDimension)
    {
        dimension = videoDimension;
    }

    @Override
    public boolean isVideoStuck()
    {
        return videoBlocked;
    }

    @Override
    public void attach(RenderViewGroup view, VideoQuality videoQuality)
    {
        // A duplicate view is ignored. The view is recorded only once the AV provider exists, so
        // an attach that fails for lack of a session can be tried again.
        if (null == view) {
            MxLogger.e(TAG, "attach, view is null");
            return;
        }

        MxLogger.d(TAG, "attach, rosterID=" + sender.getParticipantId() + " view=" + view);

        if (renderViews.contains(view))
        {
            MxLogger.w(TAG, "attach, view already attached");
            return;
        }

        if (null == provider.getAvProvider()) {
            MxLogger.e(TAG, "attach, has not joined session");
            return;
        }

        renderViews.add(view);
        provider.getAvProvider().requestVideo(sender.getParticipantId(),
                                              toMeetVideoQuality(videoQuality),
                                              view);

        return;
    }

    @Override
    public void detach(RenderViewGroup view)
    {
        if (null == view) {
            MxLogger.e(TAG, "detach, view is null");
            return;
        }

        MxLogger.d(TAG, "detach, rosterID=" + sender.getParticipantId() + " view=" + view);

        // The video request is withdrawn first, and the view is dropped from the list only once
        // that call is made.
        if (renderViews.isEmpty() || !renderViews.contains(view)) {
            MxLogger.e(TAG, "detach, does not contain the view");
            return;
        }

        if (null == provider.getAvProvider()) {
            MxLogger.e(TAG, "detach, has not joined session");
            return;
        }

        provider.getAvProvider().unRequestVideo(sender.getParticipantId(), view);
        renderViews.remove(view);
        return;
    }

    public void cleanup()
    {
        // With no AV provider, this returns early and leaves the views, sender and provider in
        // place.
        if (null == provider.getAvProvider()) {
            MxLogger.e(TAG, "cleanup, has not joined session");
            return;
        }

        for (ViewGroup view: renderViews)
        {
            provider.getAvProvider().unRequestVideo(sender.getParticipantId(), view);
        }
        renderViews.clear();

        // After this the track has no sender or provider, so attach and detach no longer apply to
        // it.
        sender = null;
        videoBlocked = false;
        dimension = new VideoDimension();
        provider = null;
    }

    @Override
    public Participant getSender()
    {
        return sender;
    }

    public void setParticipant(Participant participant)
    {
        this.sender = participant;
    }

    public void setVideoBlocked(boolean blocked)
    {
        videoBlocked = blocked;
    }

    /**
     * Maps the public quality to the AV quality with the same name, falling back to Low for any
     * other value. A null quality makes the enum switch throw a NullPointerException.
     */
    private IMXAVConfig.MXAVMeetVideoQuality toMeetVideoQuality(VideoQuality videoQuality)
    {
        IMXAVConfig.MXAVMeetVideoQuality internalVideoQuality = IMXAVConfig.MXAVMeetVideoQuality.Low;
        switch (videoQuality) {
            case Low:
                internalVideoQuality = IMXAVConfig.MXAVMeetVideoQuality.Low;
                break;
            case Standard:
                internalVideoQuality = IMXAVConfig.MXAVMeetVideoQuality.Standard;
                break;
            case High:
                internalVideoQuality = IMXAVConfig.MXAVMeetVideoQuality.High;
                break;
            default:
                break;
        }

        return internalVideoQuality;
    }
}
