/*
 * Stand-in for the maker's native audio engine (org.webrtc.moxtra.MXRTCMediaModel, a WebRTC build
 * that cannot be had). It sends and plays no audio: it reports joining, joined, left and errors for
 * the calls it gets, on the main thread, and keeps the mute state.
 */
package org.webrtc.moxtra;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

/**
 * The process's audio engine: one instance, made by createInst and got by getInst.
 */
public class MXRTCMediaModel {

    /**
     * Thrown when the engine cannot be made.
     */
    public static class MXRTCExcpetion extends Exception {
        public MXRTCExcpetion(String message) {
            super(message);
        }
    }

    /** Error type of the engine's own errors. */
    private static final int ERROR_TYPE_APPLICATION = 10;
    /** The conference could not be joined: no conference, server or port to join. */
    private static final int ERROR_NOT_JOIN_CONFERENCE = 3;

    private static MXRTCMediaModel sInst;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private MXRTCMediaModelCallback mCallback;
    private boolean mJoined;
    private boolean mMuted;
    private long mSsrc;

    /**
     * Makes the engine once; later calls keep it.
     *
     * @return true when the engine is there
     */
    public static boolean createInst(Context context) throws MXRTCExcpetion {
        if (context == null) {
            throw new MXRTCExcpetion("A context is required to create the audio engine");
        }
        if (sInst == null) {
            sInst = new MXRTCMediaModel();
        }
        return true;
    }

    public static MXRTCMediaModel getInst() {
        return sInst;
    }

    /**
     * Sets where events go; null detaches, and events not yet delivered are then dropped.
     */
    public void setCallback(MXRTCMediaModelCallback callback) {
        mCallback = callback;
    }

    /**
     * Joins the conference as cfg.rosterId, unmuted. Reports joining, then joined, or an error
     * when the config names no conference, server or port.
     */
    public void joinAudioConference(MXAudioConfConfig cfg, MXNetworkProxyInfo proxy, String packageName) {
        post(new Event() {
            public void fire(MXRTCMediaModelCallback cb) {
                cb.onACStreamStatusJoining();
            }
        });
        if (isEmpty(cfg.meetId) || isEmpty(cfg.serverAddr) || (cfg.udpPort == 0 && cfg.tcpPort == 0)) {
            post(new Event() {
                public void fire(MXRTCMediaModelCallback cb) {
                    cb.onACStreamStatusError(ERROR_NOT_JOIN_CONFERENCE, ERROR_TYPE_APPLICATION);
                }
            });
            return;
        }
        mSsrc = ssrcOf(cfg.rosterId);
        mJoined = true;
        mMuted = false;
        post(new Event() {
            public void fire(MXRTCMediaModelCallback cb) {
                cb.onACStreamStatusJoined();
            }
        });
    }

    /**
     * Leaves the conference and reports left later, never from inside this call.
     */
    public void leaveAudioConference() {
        if (!mJoined) {
            return;
        }
        mJoined = false;
        mMuted = false;
        post(new Event() {
            public void fire(MXRTCMediaModelCallback cb) {
                cb.onACStreamStatusLeft();
            }
        });
    }

    /**
     * The SSRC of this client's audio stream; it stays the same for one roster id.
     */
    public long getSSRC() {
        return mSsrc;
    }

    public boolean isMuted() {
        return mMuted;
    }

    public void muteAudio() {
        mMuted = true;
    }

    public void unmuteAudio() {
        mMuted = false;
    }

    private static long ssrcOf(String rosterId) {
        CRC32 crc = new CRC32();
        crc.update(String.valueOf(rosterId).getBytes(StandardCharsets.UTF_8));
        return crc.getValue();
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /**
     * Delivers an event on the main thread to the callback set when it was posted, if that is
     * still the callback then.
     */
    private void post(final Event event) {
        final MXRTCMediaModelCallback target = mCallback;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (target != null && target == mCallback) {
                    event.fire(target);
                }
            }
        });
    }

    private interface Event {
        void fire(MXRTCMediaModelCallback cb);
    }
}
