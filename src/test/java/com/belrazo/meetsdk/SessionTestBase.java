package com.belrazo.meetsdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.belrazo.isdk.BinderSdkConfig;
import com.belrazo.isdk.impl.MxBinderSdkImpl;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Shared setup of the session tests: an initialized SDK, a session joined the way an app joins it, a
 * recorder of the session's events and callbacks, and other participants as further clients of the
 * core stand-in's store.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SessionTestBase {

    protected final Events events = new Events();
    protected MxSession session;

    @Before
    public void initializeSdk() throws Exception {
        MxSession.initialize(RuntimeEnvironment.getApplication());
    }

    @After
    public void leaveSession() {
        if (session != null) {
            session.quitSession(new Result<Void>());
            idle();
        }
    }

    /** Hosts a new session as "alice", with a unique id; the session is in {@link #session}. */
    protected MxSession hostSession() throws Exception {
        Result<MxSession> joined = new Result<>();
        MxSession.joinSessionWithUniqueId("", "client", "secret", "org", "alice", "localhost", events, joined);
        idle();
        session = joined.get();
        return session;
    }

    /** Hosts a new session in a meet the core stand-in starts without the given media conferences. */
    protected MxSession hostSessionWithout(String conferences) throws Exception {
        System.setProperty("isdk.conf.off", conferences);
        try {
            return hostSession();
        } finally {
            System.clearProperty("isdk.conf.off");
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Records each callback's result or error. */
    public static class Result<T> implements ApiCallback<T> {
        public boolean done;
        public T result;
        public SessionError error;

        @Override
        public void onCompleted(T result) {
            this.done = true;
            this.result = result;
        }

        @Override
        public void onFailed(SessionError error) {
            this.done = true;
            this.error = error;
        }

        /** The result, failing when the call failed or did not answer. */
        public T get() {
            if (!done) throw new AssertionError("no answer");
            if (error != null) throw new AssertionError("failed: " + error.getErrorCode() + " " + error.getErrorMessage());
            return result;
        }

        public int errorCode() {
            if (error == null) throw new AssertionError("no error, done=" + done);
            return error.getErrorCode();
        }
    }

    /** Records the session's events as "name:detail" lines. */
    public static class Events implements MxSession.OnSessionEventListener {
        public final List<String> lines = new ArrayList<>();

        @Override public void onSessionStartReconnecting(MxSession s) { lines.add("reconnecting"); }
        @Override public void onSessionReconnected(MxSession s) { lines.add("reconnected"); }
        @Override public void onSessionReconnectTimeout(MxSession s) { lines.add("timeout"); }
        @Override public void onRecordingStatusChanged(MxSession s, MxSession.RecordingStatus st) { lines.add("recording:" + st); }
        /** Also records when the session does not yet report the component as started. */
        @Override public void onComponentStarted(MxSession s, MxSession.ComponentType t) {
            lines.add("started:" + t + (s.isComponentStarted(t) ? "" : " before isComponentStarted"));
        }
        @Override public void onParticipantJoined(MxSession s, Participant p) { lines.add("joined:" + p.getParticipantId()); }
        @Override public void onParticipantUpdated(MxSession s, Participant p) { lines.add("updated:" + p.getParticipantId()); }
        @Override public void onParticipantLeft(MxSession s, Participant p) { lines.add("left:" + p.getParticipantId()); }
        @Override public void onSessionEnded(MxSession s) { lines.add("ended"); }
    }

    /** Another participant: a further client of the core stand-in's store. */
    public static class Peer {
        public final MxBinderSdkImpl sdk = new MxBinderSdkImpl();
        public final String sessionId;
        public String boardId;
        public JsonResponse last;

        /** Logs in as uniqueId and joins the meet with the given session id. */
        public Peer(String uniqueId, String sessionId) {
            this.sessionId = sessionId;
            sdk.init(new BinderSdkConfig());
            send(request("LOGIN", null, "type", "client", "client_id", "client", "secret", "secret", "unique_id", uniqueId));
            send(request("JOIN_MEET", null, "meet_key", sessionId));
            boardId = last.getDatas().stringValueWithKey("board_id");
        }

        public JsonRequest request(String type, String objectId, Object... keyValues) {
            JsonRequest req = new JsonRequest(type);
            req.setObjectId(objectId);
            for (int i = 0; i < keyValues.length; i += 2) {
                req.addDataItem((String) keyValues[i], keyValues[i + 1]);
            }
            return req;
        }

        /** Sends a request on the board and keeps its answer, failing when it does not succeed. */
        public JsonResponse board(String type, Object... keyValues) {
            return send(request(type, boardId, keyValues));
        }

        public JsonResponse send(JsonRequest req) {
            last = null;
            sdk.sendRequest(req, (response, id) -> last = response);
            if (last == null || !last.isRequestSuccess()) throw new AssertionError(req.getType() + ": " + last);
            return last;
        }

        public void leave() {
            send(request("LEAVE_MEET", null, "meet_key", sessionId));
            sdk.cleanup();
        }
    }
}
