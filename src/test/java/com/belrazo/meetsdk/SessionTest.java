package com.belrazo.meetsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.belrazo.isdk.BinderSdkConfig;
import com.belrazo.isdk.impl.MxBinderSdkImpl;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.meetsdk.internal.MxLogger;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The session through MxSession as an app calls it: initialize and logging, the three joins,
 * getters and participant events, participant control, recording, quit and force end; then the
 * join rules (refusals and the 30 s timeout).
 */
public class SessionTest extends SessionTestBase {

    /** A line the SDK's own code logs reaches the LoggerListener with level, tag and text. */
    @Test
    public void initializeLogsToTheLoggerListener() throws Exception {
        List<String> lines = new ArrayList<>();
        MxSession.setLoggerListener((level, tag, msg) -> lines.add(level + "/" + tag + "/" + msg));
        try {
            MxSession.initialize(RuntimeEnvironment.getApplication());
        } finally {
            MxSession.setLoggerListener(null);
        }
        assertTrue(lines.toString(), lines.contains(MxLogger.LogLevel.DEBUG + "/MxSessionManager/initialize appContext="
                + RuntimeEnvironment.getApplication()));
    }

    /** Hosting a new meet with a unique id gives a live session with oneself as the only participant. */
    @Test
    public void joinWithUniqueIdHostsANewSession() throws Exception {
        hostSession();
        assertFalse(session.getSessionId().isEmpty());
        Participant me = session.getMyself();
        assertTrue(me.isMyself());
        assertEquals("org", me.getOrgId());
        assertEquals(Collections.singletonList(me.getParticipantId()), ids(session.getParticipants()));
    }

    private MxBinderSdkImpl carol;

    @After
    public void carolLeaves() {
        if (carol != null) {
            carol.cleanup();
        }
    }

    /** Joining a meet another user hosts, with an access token. */
    @Test
    public void joinWithAccessTokenJoinsAnExistingSession() throws Exception {
        String key = carolHostsAMeet();
        Result<MxSession> joined = new Result<>();
        MxSession.joinSessionWithAccessToken(key, "token-1", "localhost", events, joined);
        idle();
        session = joined.get();
        assertEquals(key, session.getSessionId());
        assertEquals(2, session.getParticipants().size());
        assertTrue(session.getMyself().isMyself());
    }

    /**
     * Joining a meet another user hosts, as an anonymous user; a participant's force end is
     * refused, and when the host ends the meet, the app is told and the SDK is free for a new join.
     */
    @Test
    public void joinAsAnonymousUserAndTheHostEndsTheSession() throws Exception {
        String key = carolHostsAMeet();
        Result<MxSession> joined = new Result<>();
        MxSession.joinSessionAsAnonymousUser(key, "localhost", events, joined);
        idle();
        session = joined.get();
        assertEquals(key, session.getSessionId());
        assertEquals(2, session.getParticipants().size());
        assertTrue(session.getMyself().isMyself());
        // Ending the meet is the host's; the refusal does not hide the host's end that follows.
        Result<Void> notHost = new Result<>();
        session.forceEndSession(notHost);
        idle();
        assertEquals(403, notHost.errorCode());

        answer(carol, request("END_MEET", "meet_key", key));
        idle();
        assertEquals(Collections.singletonList("ended"), events.lines);
        hostSession();
    }

    private String carolHostsAMeet() {
        carol = new MxBinderSdkImpl();
        carol.init(new BinderSdkConfig());
        answer(carol, request("LOGIN", "type", "client", "client_id", "c", "secret", "s", "unique_id", "carol"));
        return answer(carol, request("START_MEET")).getDatas().stringValueWithKey("meet_key");
    }

    /** Getters of a joined session, and the events of a participant who joins and leaves. */
    @Test
    public void gettersAndParticipantJoinAndLeaveEvents() throws Exception {
        hostSession();
        assertEquals("3.0.3", session.getVersion());
        assertEquals(MxSession.RecordingStatus.None, session.getRecordingStatus());
        assertFalse(session.isComponentStarted(MxSession.ComponentType.Chat));
        assertTrue(session.getTelephonyCallinNumbers().isEmpty());
        System.setProperty("isdk.telephone.numbers", "[[\"+1 555 0100\"],[\"US\"]]");
        try {
            MxSession.PhoneNumberInfo number = session.getTelephonyCallinNumbers().get(0);
            assertEquals("+1 555 0100 US", number.number + " " + number.location);
        } finally {
            System.clearProperty("isdk.telephone.numbers");
        }
        String me = session.getMyself().getParticipantId();

        Peer bob = new Peer("bob", session.getSessionId());
        idle();
        String bobId = other().getParticipantId();
        assertEquals(Arrays.asList(me, bobId), ids(session.getParticipants()));

        bob.leave();
        idle();
        assertEquals(Arrays.asList("joined:" + bobId, "left:" + bobId), events.lines);
        assertEquals(Collections.singletonList(me), ids(session.getParticipants()));
    }

    /** Mute and unmute a peer in voip, mute all, and tag a participant; an empty list is refused. */
    @Test
    public void mutePeersAndSetParticipantTag() throws Exception {
        hostSession();
        Peer bob = new Peer("bob", session.getSessionId());
        bob.board("JOIN_AUDIO");
        idle();
        Participant other = other();

        Result<Void> muted = new Result<>();
        session.mutePeers(Collections.singletonList(other), muted);
        idle();
        muted.get();
        assertEquals(Participant.VoipStatus.Mute, other.getVoipStatus());

        Result<Void> unmuted = new Result<>();
        session.unmutePeers(Collections.singletonList(other), unmuted);
        idle();
        unmuted.get();
        assertEquals(Participant.VoipStatus.Unmute, other.getVoipStatus());

        Result<Void> all = new Result<>();
        session.muteAllPeers(all);
        idle();
        all.get();
        assertEquals(Participant.VoipStatus.Mute, other.getVoipStatus());

        events.lines.clear();
        Result<Void> tagged = new Result<>();
        session.setParticipantTag(other, 2, tagged);
        idle();
        tagged.get();
        assertEquals(2, other.getTag());
        assertEquals(Collections.singletonList("updated:" + other.getParticipantId()), events.lines);

        Result<Void> none = new Result<>();
        session.mutePeers(new ArrayList<>(), none);
        assertEquals(2, none.errorCode());
        bob.leave();
    }

    /** Start, pause and resume, each told as an event; a start while recording is refused. */
    @Test
    public void startPauseAndResumeRecording() throws Exception {
        hostSession();
        Result<Void> notRecording = new Result<>();
        session.pauseRecording(notRecording);
        assertEquals(1795, notRecording.errorCode());

        Result<String> started = new Result<>();
        session.startRecording(started);
        idle();
        assertTrue(started.get(), started.get().contains(session.getSessionId()));
        assertEquals(MxSession.RecordingStatus.Started, session.getRecordingStatus());

        Result<String> again = new Result<>();
        session.startRecording(again);
        assertEquals(1793, again.errorCode());

        Result<Void> paused = new Result<>();
        session.pauseRecording(paused);
        idle();
        paused.get();
        assertEquals(MxSession.RecordingStatus.Paused, session.getRecordingStatus());

        Result<Void> resumed = new Result<>();
        session.resumeRecording(resumed);
        idle();
        resumed.get();
        assertEquals(MxSession.RecordingStatus.Started, session.getRecordingStatus());
        assertEquals(Arrays.asList("recording:Started", "recording:Paused", "recording:Started"), events.lines);
    }

    /**
     * Quitting leaves the meet for the others and frees the SDK for a new join; force end ends
     * the meet for everyone, so it cannot be joined again. Neither tells the app onSessionEnded.
     */
    @Test
    public void quitSessionAndForceEndSession() throws Exception {
        hostSession();
        Peer bob = new Peer("bob", session.getSessionId());
        Result<Void> quit = new Result<>();
        session.quitSession(quit);
        idle();
        quit.get();
        assertEquals(1, bob.board("RETRIEVE_LIST", "property", "rosters").getDatas().datasWithKey("rosters").size());
        Result<Void> afterQuit = new Result<>();
        session.muteAllPeers(afterQuit);
        assertEquals(259, afterQuit.errorCode());
        bob.leave();

        hostSession();
        String key = session.getSessionId();
        Result<Void> ended = new Result<>();
        session.forceEndSession(ended);
        idle();
        ended.get();
        session = null;
        assertFalse(events.lines.contains("ended"));

        Result<MxSession> rejoin = new Result<>();
        MxSession.joinSessionWithUniqueId(key, "client", "secret", "org", "alice", "localhost", events, rejoin);
        idle();
        assertTrue(rejoin.done);
        assertNotNull(rejoin.error);
    }

    /** A join with an empty credential is refused (2); so is a join while another is live (258). */
    @Test
    public void joinRefusedWithEmptyCredentialOrWhileASessionIsLive() throws Exception {
        Result<MxSession> noUser = new Result<>();
        MxSession.joinSessionWithUniqueId("", "client", "secret", "org", "", "localhost", events, noUser);
        assertEquals(2, noUser.errorCode());
        Result<MxSession> noToken = new Result<>();
        MxSession.joinSessionWithAccessToken("", "", "localhost", events, noToken);
        assertEquals(2, noToken.errorCode());
        Result<MxSession> noSession = new Result<>();
        MxSession.joinSessionAsAnonymousUser("", "localhost", events, noSession);
        assertEquals(2, noSession.errorCode());

        hostSession();
        Result<MxSession> second = new Result<>();
        MxSession.joinSessionWithAccessToken("", "token-1", "localhost", events, second);
        assertEquals(258, second.errorCode());
    }

    /**
     * A join whose connection never comes up (a domain that cannot resolve) gets no answer until
     * 30 s pass, then fails with 4; a second join while it is pending is refused (258); afterwards
     * the SDK joins again.
     */
    @Test
    public void joinWithoutConnectionTimesOutAfter30Seconds() throws Exception {
        Result<MxSession> pending = new Result<>();
        MxSession.joinSessionWithUniqueId("", "client", "secret", "org", "alice", "meet.invalid", events, pending);
        Result<MxSession> second = new Result<>();
        MxSession.joinSessionAsAnonymousUser("123", "localhost", events, second);
        assertEquals(258, second.errorCode());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertFalse(pending.done);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(4, pending.errorCode());

        hostSession();
    }

    private Participant other() {
        for (Participant p : session.getParticipants()) {
            if (!p.isMyself()) {
                return p;
            }
        }
        throw new AssertionError("no other participant");
    }

    private static List<String> ids(List<Participant> participants) {
        List<String> ids = new ArrayList<>();
        for (Participant p : participants) {
            ids.add(p.getParticipantId());
        }
        return ids;
    }

    private static JsonRequest request(String type, Object... keyValues) {
        JsonRequest req = new JsonRequest(type);
        for (int i = 0; i < keyValues.length; i += 2) {
            req.addDataItem((String) keyValues[i], keyValues[i + 1]);
        }
        return req;
    }

    private static JsonResponse answer(MxBinderSdkImpl client, JsonRequest req) {
        JsonResponse[] last = new JsonResponse[1];
        client.sendRequest(req, (response, id) -> last[0] = response);
        assertTrue(req.getType() + ": " + last[0], last[0] != null && last[0].isRequestSuccess());
        return last[0];
    }
}
