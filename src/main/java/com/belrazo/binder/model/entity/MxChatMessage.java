package com.belrazo.binder.model.entity;

import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.meetsdk.ChatMessage;

/**
 * A chat message of a meet: a comment of the meet's board, read through the given SDK.
 */
public class MxChatMessage extends BinderComment implements ChatMessage {

    public MxChatMessage(MxBinderSdk sdk, String objectId, String itemId) {
        super(false);
        mBinderSdk = sdk;
        mObjectId = objectId;
        mId = itemId;
    }
}
