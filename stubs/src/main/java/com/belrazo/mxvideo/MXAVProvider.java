/*
 * Stand-in for the maker's native video engine (com.belrazo.mxvideo.MXAVProvider, which cannot be
 * had). It captures, sends and decodes no video. It reports joined, left, self video, broadcast
 * (track) and spotlight events for the calls it gets, on the main thread, and renders a
 * participant's video as a plain empty View inside the requested view group.
 *
 * Engines in one process that joined the same conference id see each other: one engine's camera
 * switching on or off reaches every other engine of that conference as onAVVideoBroadcasted, and a
 * spotlight set by one reaches all. The app's engine is made by createInst; a test plays a second
 * participant with its own engine made by the public constructor, joined with the same conference id
 * (the board's video_conf_id) and that participant's roster id.
 */
package com.belrazo.mxvideo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.util.OnServerLogListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A video engine; the app's one is made by createInst and got by getInst.
 */
public class MXAVProvider implements IAVProvider {

    /** Log level of the lines given to the server log listener. */
    private static final int LOG_LEVEL_INFO = 1;

    private static MXAVProvider sInst;

    /**
     * The engines in each conference, by conference id, and its spotlight.
     */
    private static final Map<String, Conference> sConferences = new HashMap<>();

    private static class Conference {
        final List<MXAVProvider> members = new ArrayList<>();
        String spotlight;
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private IAVProviderSink mSink;
    private OnServerLogListener mLogListener;
    private String mMeetId;
    private String mRosterId;
    private boolean mJoined;
    private boolean mBroadcasting;

    /**
     * Makes an engine that reports to the given sink.
     */
    public MXAVProvider(Context context, IAVProviderSink sink) {
        mSink = sink;
    }

    /**
     * Makes the app's engine, reporting to the given sink.
     *
     * @return true when the engine is there
     */
    public static boolean createInst(Context context, IAVProviderSink sink) {
        sInst = new MXAVProvider(context, sink);
        return true;
    }

    public static IAVProvider getInst() {
        return sInst;
    }

    /**
     * Drops the app's engine; it leaves its conference and reports nothing more.
     */
    public static void releaseInst() {
        if (sInst != null) {
            sInst.leaveVideo();
            sInst.mSink = null;
            sInst = null;
        }
    }

    @Override
    public void setOnServerLogListener(OnServerLogListener listener) {
        mLogListener = listener;
    }

    /**
     * Joins the conference config.meetId as config.rosterId. Reports joined, then every other
     * participant already sending video, then the spotlight if one is set.
     */
    @Override
    public void joinVideo(IMXAVConfig.MXAVVideoConfConfig config, IMXAVConfig.MXNetworkProxy proxy) {
        if (mJoined) {
            return;
        }
        mMeetId = config.meetId;
        mRosterId = config.rosterId;
        mJoined = true;
        mBroadcasting = false;
        Conference conference = sConferences.get(mMeetId);
        if (conference == null) {
            conference = new Conference();
            sConferences.put(mMeetId, conference);
        }
        conference.members.add(this);
        serverLog("join video conference " + mMeetId + " as " + mRosterId);

        post(new Event() {
            public void fire(IAVProviderSink sink) {
                sink.onAVStatusNotification(IMXAVConfig.MXAVVideoStatus.kAVVideoStatusJoined, false);
            }
        });
        for (final MXAVProvider peer : conference.members) {
            if (peer != this && peer.mBroadcasting) {
                post(new Event() {
                    public void fire(IAVProviderSink sink) {
                        sink.onAVVideoBroadcasted(true, peer.mRosterId);
                    }
                });
            }
        }
        final String spotlight = conference.spotlight;
        if (spotlight != null) {
            post(new Event() {
                public void fire(IAVProviderSink sink) {
                    sink.onAVVideoSpotlightChanged(spotlight);
                }
            });
        }
    }

    /**
     * Leaves the conference: the others see this video stop and lose a spotlight on it.
     */
    @Override
    public void leaveVideo() {
        if (!mJoined) {
            return;
        }
        Conference conference = sConferences.get(mMeetId);
        conference.members.remove(this);
        if (mBroadcasting) {
            mBroadcasting = false;
            postToAll(conference, broadcastEvent(false, mRosterId));
        }
        if (mRosterId != null && mRosterId.equals(conference.spotlight)) {
            conference.spotlight = null;
            postToAll(conference, spotlightEvent(null));
        }
        if (conference.members.isEmpty()) {
            sConferences.remove(mMeetId);
        }
        mJoined = false;
        serverLog("leave video conference " + mMeetId);
        post(new Event() {
            public void fire(IAVProviderSink sink) {
                sink.onAVStatusNotification(IMXAVConfig.MXAVVideoStatus.kAVVideoStatusLeft, false);
            }
        });
    }

    @Override
    public void setSpotlight(String rosterId) {
        if (!mJoined) {
            return;
        }
        Conference conference = sConferences.get(mMeetId);
        conference.spotlight = rosterId;
        postToAll(conference, spotlightEvent(rosterId));
    }

    /**
     * Switches the camera on: reports self video enabled, then this video as broadcast to every
     * engine of the conference, this one included.
     */
    @Override
    public void startMyVideo(int captureSource) {
        if (!mJoined || mBroadcasting) {
            return;
        }
        mBroadcasting = true;
        post(new Event() {
            public void fire(IAVProviderSink sink) {
                sink.onAVVideoSelfVideoEnabled(true);
            }
        });
        postToAll(sConferences.get(mMeetId), broadcastEvent(true, mRosterId));
    }

    /**
     * Switches the camera off: reports self video disabled, then this video as no longer broadcast.
     */
    @Override
    public void stopMyVideo() {
        if (!mJoined || !mBroadcasting) {
            return;
        }
        mBroadcasting = false;
        post(new Event() {
            public void fire(IAVProviderSink sink) {
                sink.onAVVideoSelfVideoEnabled(false);
            }
        });
        postToAll(sConferences.get(mMeetId), broadcastEvent(false, mRosterId));
    }

    /**
     * Renders the participant's video into the view: a plain empty View, tagged with the roster id.
     */
    @Override
    public void requestVideo(String rosterId, IMXAVConfig.MXAVMeetVideoQuality quality, ViewGroup view) {
        if (view.findViewWithTag(rosterId) != null) {
            return;
        }
        View frame = new View(view.getContext());
        frame.setTag(rosterId);
        view.addView(frame, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void unRequestVideo(String rosterId, ViewGroup view) {
        View frame = view.findViewWithTag(rosterId);
        if (frame != null) {
            view.removeView(frame);
        }
    }

    private void serverLog(String line) {
        if (mLogListener != null) {
            mLogListener.onOutputServerLog(LOG_LEVEL_INFO, line);
        }
    }

    private static Event broadcastEvent(final boolean broadcasted, final String rosterId) {
        return new Event() {
            public void fire(IAVProviderSink sink) {
                sink.onAVVideoBroadcasted(broadcasted, rosterId);
            }
        };
    }

    private static Event spotlightEvent(final String rosterId) {
        return new Event() {
            public void fire(IAVProviderSink sink) {
                sink.onAVVideoSpotlightChanged(rosterId);
            }
        };
    }

    private static void postToAll(Conference conference, Event event) {
        for (MXAVProvider member : conference.members) {
            member.post(event);
        }
    }

    /**
     * Delivers an event on the main thread to the engine's sink, unless the engine has been
     * released by then.
     */
    private void post(final Event event) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mSink != null) {
                    event.fire(mSink);
                }
            }
        });
    }

    private interface Event {
        void fire(IAVProviderSink sink);
    }
}
