package com.belrazo.binder.ui.annotation.model;

import java.util.UUID;

/**
 * Settings of an audio bubble, audio tag or text tag: the kind, the background drawable and its
 * index, the flip, the text with its style and the recorded voice file.
 */
public class BubbleTagData extends TextTagData {

    /** Id prefix of a speech bubble. */
    public static final String PREFIX_BUBBLE = "audioBubble";
    /** Id prefix of a voice tag. */
    public static final String PREFIX_VOICE = "audioTag";
    /** Id prefix of a text tag. */
    public static final String PREFIX_TEXT = "textTag";

    public String mId;
    public int mResId;
    public int mResIndex;
    public boolean mIsFlip;
    public boolean mIsBubble;
    public boolean mIsVoice;
    public String mVoicePath;
    public String mText;

    public BubbleTagData(boolean isBubble) {
        mIsBubble = isBubble;
    }

    /**
     * Gives the data a new id of the form {@code <kind>_<resIndex>_<flip 0|1>_<uuid>}.
     */
    public void genNewID() {
        String prefix = mIsBubble ? PREFIX_BUBBLE : (mIsVoice ? PREFIX_VOICE : PREFIX_TEXT);
        mId = prefix + "_" + mResIndex + "_" + (mIsFlip ? 1 : 0) + "_" + UUID.randomUUID().toString();
    }

    @Override
    public String toString() {
        return "BubbleTagData{id=" + mId + ", resIndex=" + mResIndex + ", flip=" + mIsFlip + ", bubble=" + mIsBubble
                + ", voice=" + mIsVoice + ", voicePath=" + mVoicePath + ", text=" + mText + "}";
    }
}
