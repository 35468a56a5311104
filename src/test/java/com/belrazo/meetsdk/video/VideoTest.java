package com.belrazo.meetsdk.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.belrazo.meetsdk.CameraCapture;
import com.belrazo.meetsdk.MxSession;
import com.belrazo.meetsdk.RenderViewGroup;
import com.belrazo.meetsdk.SessionTestBase;
import com.belrazo.meetsdk.VideoProvider;
import com.belrazo.meetsdk.VideoTrack;
import com.belrazo.mxvideo.IMXAVConfig;
import com.belrazo.mxvideo.MXAVProvider;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Video through MxSession, MxVideoProviderImp, CameraCaptureImp, VideoTrackImp, the video
 * engine stand-in and the core stand-in.
 */
public class VideoTest extends SessionTestBase {

    /** Records the provider's events as "name:participant id" lines. */
    static class VideoEvents implements VideoProvider.OnVideoEventListener {
        final List<String> lines = new ArrayList<>();

        private static String who(VideoTrack track) {
            return (track == null) ? "none" : track.getSender().getParticipantId();
        }

        @Override public void onVideoTrackAdded(VideoProvider p, VideoTrack t) { lines.add("added:" + who(t) + ":" + t.getType()); }
        @Override public void onVideoTrackRemoved(VideoProvider p, VideoTrack t) { lines.add("removed:" + who(t)); }
        @Override public void onVideoTrackStuckStatusChanged(VideoProvider p, VideoTrack t, boolean stuck) { lines.add("stuck:" + who(t) + ":" + stuck); }
        @Override public void onVideoTrackDimensionChanged(VideoProvider p, VideoTrack t, VideoTrack.VideoDimension d) { lines.add("size:" + who(t)); }
        @Override public void onSpotlightVideoTrackChanged(VideoProvider p, VideoTrack t) { lines.add("spotlight:" + who(t)); }
        @Override public void onActiveSpeakerVideoTrackChanged(VideoProvider p, VideoTrack t) { lines.add("speaker:" + who(t)); }
    }

    /** A peer's own video engine, joined to the meet's video conference as the peer. */
    static MXAVProvider peerEngine(Peer peer) {
        IMXAVConfig.MXAVVideoConfConfig cfg = new IMXAVConfig.MXAVVideoConfConfig();
        cfg.meetId = peer.sdk.getPropertyStringValue(peer.boardId, "", "video_conf_id");
        cfg.rosterId = peer.sdk.getPropertyStringValue(peer.boardId, "", "myself_roster");
        MXAVProvider engine = new MXAVProvider(RuntimeEnvironment.getApplication(), null);
        engine.joinVideo(cfg, null);
        return engine;
    }

    /** Join, a peer's track, camera on and off, attach, spotlight, peer leaves, quit. */
    @Test
    public void joinCameraTracksSpotlightAndQuitVideo() throws Exception {
        hostSession();
        Peer bob = new Peer("bob", session.getSessionId());
        String bobId = bob.sdk.getPropertyStringValue(bob.boardId, "", "myself_roster");
        String alice = session.getMyself().getParticipantId();

        // Bob is in video with his camera on before alice joins: the session is told.
        MXAVProvider bobEngine = peerEngine(bob);
        bobEngine.startMyVideo(CameraCapture.VideoCaptureSource.Front.getValue());
        bob.board("JOIN_VIDEO", "broadcast", true);
        idle();
        assertTrue(events.lines.toString(), events.lines.contains("started:Video"));

        VideoEvents video = new VideoEvents();
        Result<VideoProvider> joined = new Result<>();
        session.joinVideo(video, joined);
        assertFalse(joined.done);
        idle();
        VideoProvider provider = joined.get();
        assertTrue(bob.sdk.getPropertyBoolValue(bob.boardId, alice, "is_in_video_session"));
        assertEquals(List.of("added:" + bobId + ":Remote"), video.lines);
        VideoTrack bobTrack = provider.getVideoTracks().get(0);

        // The peer's track renders into a view until detached.
        RenderViewGroup view = new RenderViewGroup(RuntimeEnvironment.getApplication());
        bobTrack.attach(view, VideoTrack.VideoQuality.High);
        assertEquals(1, view.getChildCount());
        bobTrack.detach(view);
        assertEquals(0, view.getChildCount());

        // Camera on: a local track, stuck until the engine confirms the broadcast.
        CameraCapture camera = provider.getCameraCapture();
        Result<Void> on = new Result<>();
        camera.switchOnCamera(CameraCapture.VideoCaptureSource.Back, on);
        idle();
        on.get();
        VideoTrack local = camera.getLocalVideoTrack();
        assertEquals(VideoTrack.VideoTrackType.Local, local.getType());
        assertEquals(alice, local.getSender().getParticipantId());
        assertFalse(local.isVideoStuck());
        assertEquals(2, provider.getVideoTracks().size());
        assertTrue(bob.sdk.getPropertyBoolValue(bob.boardId, alice, "is_broadcast"));

        // Spotlight on the peer, then cancelled.
        Result<Void> spot = new Result<>();
        provider.setSpotlightVideoTrack(bobTrack, spot);
        idle();
        spot.get();
        assertSame(bobTrack, provider.getSpotlightVideoTrack());
        provider.setSpotlightVideoTrack(null, null);
        idle();
        assertNull(provider.getSpotlightVideoTrack());

        // Camera off, then the peer's camera off.
        Result<Void> off = new Result<>();
        camera.switchOffCamera(off);
        idle();
        off.get();
        assertNull(camera.getLocalVideoTrack());
        assertFalse(bob.sdk.getPropertyBoolValue(bob.boardId, alice, "is_broadcast"));
        bobEngine.stopMyVideo();
        idle();
        assertEquals(List.of("added:" + bobId + ":Remote",
                "added:" + alice + ":Local", "stuck:" + alice + ":true", "stuck:" + alice + ":false",
                "spotlight:" + bobId, "spotlight:none",
                "removed:" + alice, "removed:" + bobId), video.lines);
        assertTrue(provider.getVideoTracks().isEmpty());

        Result<Void> quit = new Result<>();
        provider.quitVideo(quit);
        idle();
        quit.get();
        assertFalse(bob.sdk.getPropertyBoolValue(bob.boardId, alice, "is_in_video_session"));
        bobEngine.leaveVideo();
        bob.leave();
    }

    /**
     * One video at a time, refused even while the first join is pending; the camera cannot be
     * switched off when not on; quitting with the camera on removes the tracks; a quit provider
     * refuses its calls; and the slot is free again for a new join.
     */
    @Test
    public void videoRefusesSecondJoinAndCallsAfterQuit() throws Exception {
        hostSession();
        String alice = session.getMyself().getParticipantId();
        VideoEvents video = new VideoEvents();
        Result<VideoProvider> joined = new Result<>();
        session.joinVideo(video, joined);
        Result<VideoProvider> second = new Result<>();
        session.joinVideo(video, second);
        assertEquals(1282, second.errorCode());
        assertFalse(joined.done);
        idle();
        VideoProvider provider = joined.get();

        CameraCapture camera = provider.getCameraCapture();
        Result<Void> off = new Result<>();
        camera.switchOffCamera(off);
        assertEquals(1284, off.errorCode());
        camera.switchOnCamera(CameraCapture.VideoCaptureSource.Front, null);
        idle();
        provider.quitVideo(null);
        idle();
        assertTrue(video.lines.toString(), video.lines.contains("removed:" + alice));

        Result<Void> quit = new Result<>();
        provider.quitVideo(quit);
        assertEquals(260, quit.errorCode());
        Result<Void> spot = new Result<>();
        provider.setSpotlightVideoTrack(null, spot);
        assertEquals(260, spot.errorCode());
        Result<Void> on = new Result<>();
        camera.switchOnCamera(CameraCapture.VideoCaptureSource.Front, on);
        assertEquals(260, on.errorCode());
        assertNull(provider.getCameraCapture());

        Result<VideoProvider> again = new Result<>();
        session.joinVideo(video, again);
        idle();
        again.get().quitVideo(null);
        idle();
    }

    /**
     * A meet without a video conference: the join fails with 1281, and no provider is left
     * behind, so the next join is tried again rather than refused as a second one.
     */
    @Test
    public void videoJoinRefusedWithoutConference() throws Exception {
        hostSessionWithout("video");
        for (int i = 0; i < 2; i++) {
            Result<VideoProvider> joined = new Result<>();
            session.joinVideo(new VideoEvents(), joined);
            idle();
            assertEquals(1281, joined.errorCode());
        }
    }
}
