package com.belrazo.meetsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Chat through MxSession.joinChat, ChatProviderImpl and the core stand-in, with another
 * participant writing too.
 */
public class SessionChatTest extends SessionTestBase {

    /**
     * A peer's message starts the chat component; joining hands over the earlier messages, then each
     * new one (own and the peer's) in time order; after quitChat the provider is empty and refuses
     * to send (260).
     */
    @Test
    public void joinChatSendReceiveAndQuit() throws Exception {
        hostSession();
        Peer bob = new Peer("bob", session.getSessionId());
        bob.board("CREATE_COMMENT", "text", "first");
        bob.board("CREATE_COMMENT", "text", "second");
        idle();
        assertEquals("started:Chat", events.lines.get(events.lines.size() - 1));
        assertTrue(session.isComponentStarted(MxSession.ComponentType.Chat));

        List<List<String>> received = new ArrayList<>();
        Result<ChatProvider> joined = new Result<>();
        session.joinChat((provider, messages) -> received.add(texts(messages)), joined);
        idle();
        ChatProvider chat = joined.get();

        Result<Void> sent = new Result<>();
        chat.sendMessage("mine", sent);
        idle();
        sent.get();
        bob.board("CREATE_COMMENT", "text", "third");
        idle();
        assertEquals(Arrays.asList(Arrays.asList("first", "second"), Collections.singletonList("mine"),
                Collections.singletonList("third")), received);
        List<ChatMessage> all = chat.getMessages();
        assertEquals(Arrays.asList("first", "second", "mine", "third"), texts(all));
        assertTrue(all.get(2).getCreatedTime() > all.get(1).getCreatedTime());

        Result<Void> quit = new Result<>();
        chat.quitChat(quit);
        quit.get();
        assertTrue(chat.getMessages().isEmpty());
        Result<Void> late = new Result<>();
        chat.sendMessage("late", late);
        assertEquals(260, late.errorCode());
        bob.leave();
    }

    private static List<String> texts(List<ChatMessage> messages) {
        List<String> texts = new ArrayList<>();
        for (ChatMessage m : messages) {
            texts.add(m.getText());
        }
        return texts;
    }
}
