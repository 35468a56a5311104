/*
 * Keeps a live session's chat in step with the server and lets the app send, delete and list
 * messages. joinChat marks the component valid, registers a subscribe listener keyed by a
 * per-instance UUID and sends a long RETRIEVE_LIST request for the binder's comments. Each pushed
 * or direct response goes to handleChatsOperated, which updates an id map and a time-sorted list
 * and hands new messages to the chat event listener. sendMessage and deleteChat send one-shot
 * requests and report through ApiCallback. The valid flag is the shared gate: before joinChat and
 * after cleanup, public calls fail with the component-invalid error or return an empty list.
 */
package com.belrazo.meetsdk.chat;

import com.belrazo.binder.model.entity.MxChatMessage;
import com.belrazo.binder.model.interactor.LiveSessionInteractor;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.ChatMessage;
import com.belrazo.meetsdk.ChatProvider;
import com.belrazo.meetsdk.SessionError;
import com.belrazo.meetsdk.error.SessionErrorImp;
import com.belrazo.meetsdk.internal.MxComponent;
import com.belrazo.meetsdk.internal.MxLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ChatProviderImpl implements ChatProvider, MxComponent {

    private static final String TAG = ChatProviderImpl.class.getSimpleName();
    private LiveSessionInteractor liveSessionInteractor;
    private MxBinderSdk binderSdk;
    /**
     * Holds the same message objects as messages; every add and delete in handleChatsOperated
     * changes both, so an id lookup and the ordered list stay in step.
     */
    private Map<String,ChatMessage> messagesById = new HashMap<>();
    /**
     * Re-sorted by creation time after any batch that adds a message, so it stays in ascending
     * time order.
     */
    private List<ChatMessage> messages = new ArrayList<>();
    private OnChatEventListener chatEventListener;
    private OnChatLeftListener chatLeftListener;
    /**
     * One UUID per instance serves as the long request's id and as the subscribe listener's key,
     * which lets cleanup unregister with the same value.
     */
    private String subscribeId;
    private boolean valid = false;

    @Override
    public boolean isComponentValid() {
        return valid;
    }

    @Override
    public void onSessionReconnecting() {
    }

    @Override
    public void onSessionReconnected() {
    }

    @Override
    public void onSessionReconnectingTimeout() {
    }

    public interface OnChatLeftListener{
        void onChatLeft();
    }

    public void setChatLeftListener(OnChatLeftListener chatLeftListener) {
        this.chatLeftListener = chatLeftListener;
    }

    public ChatProviderImpl(MxBinderSdk binderSdk, LiveSessionInteractor liveSessionInteractor) {
        MxLogger.w(TAG, "ChatProviderImpl ");
        this.binderSdk = binderSdk;
        this.liveSessionInteractor = liveSessionInteractor;
        this.subscribeId = UUID.randomUUID().toString();
    }

    public void joinChat(OnChatEventListener listener, ApiCallback<Void> callback){
        MxLogger.w(TAG, "setOnChatEventListener listener=" + listener);
        this.chatEventListener = listener;
        // Set before subscribing because handleChatsOperated drops every response while valid is
        // false.
        valid = true;
        subscribeToComments();

        // Completes at once, without waiting for the comment list to arrive from the server.
        if (null != callback) {
            callback.onCompleted(null);
        }
    }

    @Override
    public void cleanup() {
        MxLogger.w(TAG, "cleanup, mEventLisener=" + chatEventListener
                + " mLiveSessionInteractor=" + liveSessionInteractor + " mBinderSdk=" + binderSdk);
        // After this, binderSdk and liveSessionInteractor are null; the valid checks in the public
        // methods keep them from being used.
        valid = false;
        this.chatEventListener = null;
        this.messagesById.clear();
        this.messages.clear();

        if (binderSdk != null) {
            binderSdk.unregisterSubscribeListener(subscribeId);
            binderSdk = null;
        }
        liveSessionInteractor = null;
    }

    @Override
    public void sendMessage(String message, final ApiCallback<Void> callback) {
        // Precondition for sending: joinChat has run and cleanup has not; otherwise the callback
        // gets the component-invalid error and no request is sent.
        if(false == valid){
            if(null != callback){
                // 260: component invalid
                callback.onFailed(SessionErrorImp.getError(SessionError.ERR_SESSION_COMPONENT_INVALID));
            }
            MxLogger.e(TAG, "sendMessage failed because of invalid component");
            return ;
        }
        JsonRequest request = new JsonRequest("CREATE_COMMENT");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(liveSessionInteractor.getBinderId());
        request.addDataItem("text", message);

        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestID) {
                if (response.isRequestSuccess()) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        // The server's own code and description are passed on; with no callback
                        // the failure is only logged.
                        callback.onFailed(SessionErrorImp.getError(response.getErrorCode(), response.getErrorDescription()));
                    } else {
                        MxLogger.e(TAG, "sendChat failed to send response=" + response);
                    }
                }
            }
        });
    }

    public void deleteChat(ChatMessage message, final ApiCallback<Boolean> callback) {
        if(false == valid){
            if(null != callback){
                // 260: component invalid
                callback.onFailed(SessionErrorImp.getError(SessionError.ERR_SESSION_COMPONENT_INVALID));
            }
            MxLogger.e(TAG, "sendMessage failed because of invalid component");
            return ;
        }
        JsonRequest request = new JsonRequest("DELETE_COMMENT");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(liveSessionInteractor.getBinderId());

        // The message must be an MxChatMessage, such as one from getMessages; any other
        // ChatMessage type throws ClassCastException here.
        request.addDataItem("comment_id", ((MxChatMessage) message).getId());

        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestID) {
                // With no callback the result is ignored, whether the delete succeeded or failed.
                if (callback == null) {
                    return;
                }
                if (response.isRequestSuccess()) {
                    callback.onCompleted(true);
                } else {
                    callback.onFailed(SessionErrorImp.getError(response.getErrorCode(), response.getErrorDescription()));
                }
            }
        });
    }

    @Override
    public void quitChat(ApiCallback<Void> callback) {
        if(false == valid){
            if(null != callback){
                // 260: component invalid
                callback.onFailed(SessionErrorImp.getError(SessionError.ERR_SESSION_COMPONENT_INVALID));
            }
            MxLogger.e(TAG, "quitChat failed because of invalid component");
            return ;
        }
        // The left listener is cleared after firing, so it fires at most once; a later quitChat
        // still completes its callback.
        if(null != chatLeftListener){
            chatLeftListener.onChatLeft();
            chatLeftListener = null;
        }
        if(null != callback) {
            callback.onCompleted(null);
        }
    }

    @Override
    public List<ChatMessage> getMessages() {
        if(false == valid){
            MxLogger.e(TAG, "Component invalid and return empty message list!");
            return new ArrayList<>();
        }
        // Sorts a copy, so callers can change the returned list without touching the internal one.
        List<ChatMessage> messages = new ArrayList<>(this.messages);
        Collections.sort(messages, messageTimeComparator);
        return messages;
    }

    private void subscribeToComments() {
        final JsonRequest longRequest = new JsonRequest("RETRIEVE_LIST");
        longRequest.setRequestId(subscribeId);
        longRequest.setObjectId(liveSessionInteractor.getBinderId());
        longRequest.setSubscribe(true);
        longRequest.addDataItem("property", "comments");
        // onExecute and onResponse both feed successful responses into the same handler, so the
        // initial list and later pushed changes are merged the same way.
        binderSdk.registerSubscribeListener(subscribeId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onExecute(JsonResponse response, String requestId) {
                if(response.isRequestSuccess()) {
                    handleChatsOperated(response.getDatas());
                }else{
                    MxLogger.w(TAG, "onExecute error!");
                }
            }

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if(response.isRequestSuccess()) {
                    handleChatsOperated(response.getDatas());
                }else{
                    MxLogger.w(TAG, "onResponse invalid response!");
                }
            }
        });
        binderSdk.sendLongRequest(longRequest);
    }

    private final Comparator<ChatMessage> messageTimeComparator = new Comparator<ChatMessage>() {
        @Override
        public int compare(ChatMessage lhs, ChatMessage rhs) {
            long lhsTs = lhs.getCreatedTime();
            long rhsTs =  rhs.getCreatedTime();
            // Compares rather than subtracts, so large timestamps cannot overflow; equal times
            // give 0, and because Collections.sort is stable those messages keep their insertion
            // order.
            return lhsTs<rhsTs?-1:(lhsTs==rhsTs)?0:1;
        }
    };

    private void handleChatsOperated(JsonResponseData respData){
        if(false == valid){
            MxLogger.e(TAG, "do not handle onChatsOperated because of invalid component");
            return ;
        }
        List<JsonResponseData> lstJsonChats = respData.datasWithKey("comments");
        List<ChatMessage> addedMessages = new ArrayList<>();
        List<ChatMessage> updatedMessages = new ArrayList<>();
        List<ChatMessage> deletedMessages = new ArrayList<>();
        final String binderObjectId = liveSessionInteractor.getBinderId();
        boolean needResort = false;
        for (JsonResponseData data : lstJsonChats) {
            final String chatItemId = data.stringValueWithKey("id");
            String operation = data.stringValueWithKey("operation");
            ChatMessage chat = messagesById.get(chatItemId);

            // An id not yet in the map is treated as new whatever its operation. Example: a batch
            // of {id a, ADD} and {id b, DELETE} with b known creates a in both collections and
            // sets needResort, then removes b from both and records it as deleted.
            if (chat == null || "ADD".equals(operation)) {
                //new incoming chat
                chat = new MxChatMessage(binderSdk, binderObjectId, chatItemId);
                addedMessages.add(chat);
                messagesById.put(chatItemId, chat);
                messages.add(chat);
                needResort = true;
            } else if ("DELETE".equals(operation)) {
                ChatMessage msg = messagesById.remove(chatItemId);
                if(null!=msg) {
                    messages.remove(msg);
                    deletedMessages.add(msg);
                }
            } else if ("UPDATE".equals(operation)) {
                // The message stays the same object; only its membership in updatedMessages marks
                // the change.
                ChatMessage msg = messagesById.get(chatItemId);
                if(null!=msg) {
                    updatedMessages.add(chat);
                }
            } else {
                MxLogger.e(TAG, "onChatsOperated Invalid Chat!!!");
            }
        }
        if(needResort){
            Collections.sort(messages,messageTimeComparator);
        }
        // The map and list are already updated at this point, so messages are kept even when no
        // listener is set.
        if(chatEventListener == null){
            MxLogger.e(TAG, "onChatsOperated NO Event Listener!");
            return;
        }
        if (addedMessages.size() > 0) {
            // Only added messages reach the listener, ordered oldest first.
            Collections.sort(addedMessages,messageTimeComparator);
            chatEventListener.onReceiveMessages(this, addedMessages);
        }
    }
}
