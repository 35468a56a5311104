package com.belrazo.meetsdk;

/**
 * A message of the session's chat, as handed out by {@link ChatProvider}.
 */
public interface ChatMessage {

    /**
     * @return the text of the message
     */
    String getText();

    /**
     * @return the time the message was created, in milliseconds
     */
    long getCreatedTime();
}
