package com.belrazo.meetsdk.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belrazo.meetsdk.Participant;
import com.belrazo.meetsdk.SessionTestBase;
import com.belrazo.meetsdk.VoipProvider;

import org.junit.Test;

import java.util.List;

/**
 * VoIP audio through MxSession, AudioProviderImpl, the audio engine stand-in and the core
 * stand-in.
 */
public class VoipTest extends SessionTestBase {

    private final VoipProvider.OnVoipEventListener listener = new VoipProvider.OnVoipEventListener() {
        @Override
        public void onVoipQualityUpdated(VoipProvider provider, List<VoipProvider.VoipQualityData> data) {
        }

        @Override
        public void onActiveSpeakers(VoipProvider provider, List<Participant> list) {
        }
    };

    /** Join muted, unmute, mute, quit; a peer joining audio is told to the session; join unmuted. */
    @Test
    public void joinMuteUnmuteAndQuitVoip() throws Exception {
        hostSession();
        Peer bob = new Peer("bob", session.getSessionId());
        idle();
        String alice = session.getMyself().getParticipantId();

        Result<VoipProvider> joined = new Result<>();
        session.joinAudioWithVoip(true, listener, joined);
        idle();
        VoipProvider voip = joined.get();
        assertTrue(voip.isMuted());
        assertEquals(Participant.VoipStatus.Mute, session.getMyself().getVoipStatus());
        assertTrue(bob.sdk.getPropertyBoolValue(bob.boardId, alice, "is_in_voip_session"));
        assertTrue(bob.sdk.getPropertyBoolValue(bob.boardId, alice, "is_voip_muted"));

        Result<Void> unmuted = new Result<>();
        voip.unmuteSelf(unmuted);
        idle();
        unmuted.get();
        assertFalse(voip.isMuted());
        assertEquals(Participant.VoipStatus.Unmute, session.getMyself().getVoipStatus());
        assertFalse(bob.sdk.getPropertyBoolValue(bob.boardId, alice, "is_voip_muted"));

        Result<Void> muted = new Result<>();
        voip.muteSelf(muted);
        idle();
        muted.get();
        assertTrue(voip.isMuted());
        assertTrue(bob.sdk.getPropertyBoolValue(bob.boardId, alice, "is_voip_muted"));

        Result<Void> quit = new Result<>();
        voip.quitVoip(quit);
        idle();
        quit.get();
        assertEquals(Participant.VoipStatus.None, session.getMyself().getVoipStatus());
        assertFalse(bob.sdk.getPropertyBoolValue(bob.boardId, alice, "is_in_voip_session"));
        assertFalse(events.lines.contains("started:Audio"));

        // Another participant joining audio is reported to the session.
        bob.board("JOIN_AUDIO", "mute", false, "ssrc", 7L);
        idle();
        assertTrue(events.lines.toString(), events.lines.contains("started:Audio"));
        assertTrue(session.isComponentStarted(com.belrazo.meetsdk.MxSession.ComponentType.Audio));

        Result<VoipProvider> again = new Result<>();
        session.joinAudioWithVoip(false, listener, again);
        idle();
        assertFalse(again.get().isMuted());
        assertEquals(Participant.VoipStatus.Unmute, session.getMyself().getVoipStatus());
        assertFalse(bob.sdk.getPropertyBoolValue(bob.boardId, alice, "is_voip_muted"));
        again.get().quitVoip(null);
        idle();
        bob.leave();
    }

    /**
     * One voip at a time, refused even while the first join is pending; a quit provider refuses
     * mute, unmute and quit; and the slot is free again for a new join.
     */
    @Test
    public void voipRefusesSecondJoinAndCallsAfterQuit() throws Exception {
        hostSession();
        Result<VoipProvider> joined = new Result<>();
        session.joinAudioWithVoip(false, listener, joined);
        Result<VoipProvider> second = new Result<>();
        session.joinAudioWithVoip(true, listener, second);
        assertEquals(1026, second.errorCode());
        assertFalse(joined.done);
        idle();
        VoipProvider voip = joined.get();
        voip.quitVoip(null);
        idle();

        Result<Void> mute = new Result<>();
        voip.muteSelf(mute);
        assertEquals(260, mute.errorCode());
        Result<Void> unmute = new Result<>();
        voip.unmuteSelf(unmute);
        assertEquals(260, unmute.errorCode());
        Result<Void> quit = new Result<>();
        voip.quitVoip(quit);
        assertEquals(260, quit.errorCode());

        Result<VoipProvider> again = new Result<>();
        session.joinAudioWithVoip(true, listener, again);
        idle();
        assertTrue(again.get().isMuted());
        again.get().quitVoip(null);
        idle();
    }

    /**
     * A meet without an audio conference: the engine refuses the join, the app gets 1029, and no
     * provider is left behind, so the next join is tried again rather than refused as a second one.
     */
    @Test
    public void voipJoinRefusedByEngine() throws Exception {
        hostSessionWithout("audio");
        for (int i = 0; i < 2; i++) {
            Result<VoipProvider> joined = new Result<>();
            session.joinAudioWithVoip(false, listener, joined);
            idle();
            assertEquals(1029, joined.errorCode());
        }
        assertEquals(Participant.VoipStatus.None, session.getMyself().getVoipStatus());
    }
}
