package com.belrazo.meetsdk;

import java.util.List;

/**
 * Represents the chat of a session. Get it from {@link MxSession#joinChat}.
 */
public interface ChatProvider {

    /**
     * Every callback carries the provider so one listener can serve several chat providers.
     */
    interface OnChatEventListener {
        /**
         * Called when messages are added to the chat, including the ones this user sent and, right
         * after joining, the messages already in the chat.
         *
         * @param messages the added messages, sorted by creation time, earliest first
         */
        void onReceiveMessages(ChatProvider chatProvider, List<ChatMessage> messages);
    }

    /**
     * Send a text message to everyone in the session.
     *
     * @param message  the text to send
     * @param callback describes the result when the asynchronous operation completed.
     */
    void sendMessage(String message, ApiCallback<Void> callback);

    /**
     * @see MxSession#quitSession(ApiCallback)
     *
     * Quit this chat; the chat goes on for the other participants.
     */
    void quitChat(ApiCallback<Void> callback);

    /**
     * Returns all messages of the chat, sorted by creation time, earliest first.
     */
    List<ChatMessage> getMessages();
}
