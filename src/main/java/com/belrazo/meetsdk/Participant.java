package com.belrazo.meetsdk;

/**
 * Represents a session participant.
 */
public interface Participant {
    /**
     * Per-participant audio state; None means the participant is not in VoIP at all, distinct from
     * Mute.
     */
    public static enum VoipStatus {
        None,
        Mute,
        Unmute
    }

    /**
     * Kept separate from VoipStatus because a participant's phone call-in and VoIP audio are
     * reported independently.
     */
    public static enum CallInStatus {
        None,
        Mute,
        Unmute
    }

    /**
     * NotIn means not in the video conference; the other two values both mean joined, with the
     * camera on or off.
     */
    public static enum VideoStatus {
        NotIn,
        InCameraOn,
        InCameraOff
    }

    /**
     * Returns old version participant id which will be BinderID. It may be nil for some anonymous participants.
     */
    public String getParticipantId();

    /**
     * Returns a boolean value indicating whether the Participant object is the current user.
     */
    public boolean isMyself();

    /**
     * Returns organization uniqueId of this participant. It may be nil for anonymous users.
     */
    public String getOrgId();

    /**
     * Returns tag of this participant
     */
    public int getTag();

    /**
     * Returns a boolean value indicating whether the Participant is a pure callin user.
     */
    public boolean isPureCallinUser();

    /**
     * Changes here arrive through onParticipantUpdated, per its mute example.
     */
    public VoipStatus getVoipStatus();

    public CallInStatus getCallInStatus();

    public VideoStatus getVideoStatus();
}
