package com.belrazo.meetsdk.example;

import android.app.Activity;
import android.os.Bundle;

import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.ChatMessage;
import com.belrazo.meetsdk.ChatProvider;
import com.belrazo.meetsdk.MxSession;
import com.belrazo.meetsdk.Participant;
import com.belrazo.meetsdk.SessionError;
import com.belrazo.meetsdk.internal.MxLogger;

/**
 * The example app's one screen: joins a session with a unique id, joins its chat and says hello,
 * prints what each step gets back, and quits the session when it closes. Settings are system
 * properties: example.domain, example.sessionId (empty: host a new session), example.orgId,
 * example.uniqueId, example.clientId and example.clientSecret.
 */
public class ExampleActivity extends Activity implements MxSession.OnSessionEventListener {

    private MxSession session;
    private ChatProvider chat;
    private int logLines;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MxSession.setLoggerListener((level, tag, msg) -> {
            logLines++;
            if (level == MxLogger.LogLevel.ERROR) {
                print("log " + level + " " + tag + ": " + msg);
            }
        });
        try {
            MxSession.initialize(getApplication());
            print("initialize: ok");
            MxSession.joinSessionWithUniqueId(setting("sessionId", ""), setting("clientId", "client"),
                    setting("clientSecret", "secret"), setting("orgId", "org"), setting("uniqueId", "alice"),
                    setting("domain", "localhost"), this, new ApiCallback<MxSession>() {
                        @Override
                        public void onCompleted(MxSession result) {
                            session = result;
                            print("join: ok, session " + session.getSessionId() + ", SDK " + session.getVersion());
                            printParticipants();
                            joinChat();
                        }

                        @Override
                        public void onFailed(SessionError error) {
                            print("join: failed, " + error.getErrorCode() + " " + error.getErrorMessage());
                        }
                    });
        } catch (Exception e) {
            print("error: " + e.getMessage());
        }
    }

    private void joinChat() {
        try {
            session.joinChat((provider, messages) -> {
                for (ChatMessage message : messages) {
                    print("message received: " + message.getText());
                }
            }, new ApiCallback<ChatProvider>() {
                @Override
                public void onCompleted(ChatProvider result) {
                    chat = result;
                    print("joinChat: ok");
                    chat.sendMessage("Hello from " + setting("uniqueId", "alice"), printer("sendMessage"));
                }

                @Override
                public void onFailed(SessionError error) {
                    print("joinChat: failed, " + error.getErrorCode() + " " + error.getErrorMessage());
                }
            });
        } catch (Exception e) {
            print("error: " + e.getMessage());
        }
    }

    @Override
    protected void onDestroy() {
        if (chat != null) {
            print("chat messages: " + chat.getMessages().size());
            chat.quitChat(printer("quitChat"));
        }
        if (session != null) {
            session.quitSession(printer("quitSession"));
        }
        MxSession.setLoggerListener(null);
        print("SDK log lines received: " + logLines);
        super.onDestroy();
    }

    /** The joined session, or null. */
    public MxSession getSession() {
        return session;
    }

    private void printParticipants() {
        StringBuilder line = new StringBuilder("participants:");
        for (Participant p : session.getParticipants()) {
            line.append(' ').append(p.getParticipantId()).append(p.isMyself() ? " (me)" : "");
        }
        print(line.toString());
    }

    private static ApiCallback<Void> printer(final String step) {
        return new ApiCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                print(step + ": ok");
            }

            @Override
            public void onFailed(SessionError error) {
                print(step + ": failed, " + error.getErrorCode() + " " + error.getErrorMessage());
            }
        };
    }

    private static String setting(String name, String fallback) {
        return System.getProperty("example." + name, fallback);
    }

    private static void print(String line) {
        System.out.println("[example] " + line);
    }

    @Override
    public void onSessionStartReconnecting(MxSession s) {
        print("reconnecting");
    }

    @Override
    public void onSessionReconnected(MxSession s) {
        print("reconnected");
    }

    @Override
    public void onSessionReconnectTimeout(MxSession s) {
        print("reconnect timed out");
    }

    @Override
    public void onRecordingStatusChanged(MxSession s, MxSession.RecordingStatus status) {
        print("recording: " + status);
    }

    @Override
    public void onComponentStarted(MxSession s, MxSession.ComponentType type) {
        print("component started: " + type);
    }

    @Override
    public void onParticipantJoined(MxSession s, Participant participant) {
        print("participant joined: " + participant.getParticipantId());
        printParticipants();
    }

    @Override
    public void onParticipantUpdated(MxSession s, Participant participant) {
        print("participant updated: " + participant.getParticipantId());
    }

    @Override
    public void onParticipantLeft(MxSession s, Participant participant) {
        print("participant left: " + participant.getParticipantId());
        printParticipants();
    }

    @Override
    public void onSessionEnded(MxSession s) {
        print("session ended");
    }
}
