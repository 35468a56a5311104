/*
 * Models one meeting participant, addressed by the meeting id as object id and the roster id as
 * item id, and implements Participant by mapping each query onto roster properties read through
 * EntityBase. Audio and video states come from combining channel membership with the mute or
 * broadcast flags. The local participant's own VoIP state is held in a field and set via
 * setSelfVoipStatus. The update_types bitmask is reduced to a single UpdatedType by checking bits
 * in a fixed priority order, and getName and getTeam assemble values from several properties with
 * fallbacks.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.binder.model.util.CoreStringUtil;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.util.TextUtils;
import com.belrazo.meetsdk.Participant;

import org.apache.commons.lang3.StringUtils;

public class SessionRoster extends EntityBase implements Participant {

    public enum UpdatedType {
        None, Voip, Telephony, Video, Tag
    }

    public enum InviteState {
        WAIT_FOR_RESPONSE(0), NO_RESPONSE(1), JOINED(2);

        int state;

        InviteState(int s) {
            this.state = s;
        }

        public int getState() {
            return state;
        }

        /**
         * Maps a stored invite_response code to its constant; any code not in the enum, such as 5
         * or -1, falls back to WAIT_FOR_RESPONSE rather than failing.
         */
        public static InviteState valueOf(int value) {
            for (InviteState s : InviteState.values()) {
                if (s.getState() == value) {
                    return s;
                }
            }
            return WAIT_FOR_RESPONSE;
        }
    }

    /**
     * Bit masks tested against the update_types property by getUpdatedType; noneFlag is compared
     * with the whole value, the others bit by bit.
     */
    private final int noneFlag = 0x000;

    private final int voipFlag = 0x001;

    private final int telephonyFlag = 0x002;

    private final int videoFlag = 0x004;

    private final int tagFlag = 0x008;

    /**
     * Reused by getTeam while the team id stays the same.
     */
    private UserTeam team; // cached team

    /**
     * Returned by getVoipStatus for the local participant instead of server properties; it stays
     * None until setSelfVoipStatus is called.
     */
    private Participant.VoipStatus selfVoipStatus = VoipStatus.None;

    private Participant.CallInStatus callInStatus = CallInStatus.None;

    public SessionRoster(MxBinderSdk sdk, String meetId,
            String rosterId) {
        super(sdk, meetId, rosterId);
    }

    /**
     * <p>
     * convert a item roster id to roster id
     * </p>
     * 
     * @param binderSdk
     * @param meetId
     * @param rosterItemId
     * @return if failed, return null.
     */
    public static String itemId2ParticipantId(MxBinderSdk binderSdk,
            String meetId, String rosterItemId) {
        // Any null argument gives null. Otherwise the roster item's id property is read straight
        // from the SDK, without building a roster.
        if (binderSdk == null || meetId == null || rosterItemId == null) {
            return null;
        }
        return binderSdk.getPropertyStringValue(meetId, rosterItemId, "id");
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.belrazo.meetsdk.Participant#getParticipantId()
     */
    @Override
    public String getParticipantId() {
        return this.getProperty("id");
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.belrazo.meetsdk.Participant#isMyself()
     */
    @Override
    public boolean isMyself() {
        return this.getPropertyBoolValue("is_myself");
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.belrazo.meetsdk.Participant#getOrgId()
     */
    @Override
    public String getOrgId() {
        return this.getProperty("org_id");
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.belrazo.meetsdk.Participant#getTag()
     */
    @Override
    public int getTag() {
        // Integer.valueOf throws NumberFormatException for null as well as for non-numeric text,
        // so a missing or malformed roster_tag gives 0, while "3" gives 3.
        String tag = this.getProperty("roster_tag");
        try {
            return Integer.valueOf(tag);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.belrazo.meetsdk.Participant#isPureCallinUser()
     */
    @Override
    public boolean isPureCallinUser() {
        return this.getPropertyBoolValue("is_pure_telephony_roster");
    }

    /**
     * get voip status of this roster
     * 
     * @return
     */
    @Override
    public Participant.VoipStatus getVoipStatus() {
        // Checked first, so the local participant never reports the server-side channel or mute
        // properties.
        if (this.isMyself()) { // own status is kept locally
            return selfVoipStatus;
        }
        // Being outside the channel takes precedence over the mute flag, so a muted member outside
        // VoIP reports None.
        if (!this.isInVoipChannel()) {
            return Participant.VoipStatus.None;
        }
        if (this.isVoipMuted()) {
            return Participant.VoipStatus.Mute;
        }
        return Participant.VoipStatus.Unmute;
    }

    @Override
    public Participant.CallInStatus getCallInStatus() {
        // Same precedence as for VoIP: outside the telephony channel the result is None whatever
        // the mute flag says.
        if (!this.isInTelephonyChannel()) {
            return CallInStatus.None;
        }
        if (this.isTelephonyMuted()) {
            return CallInStatus.Mute;
        }
        return CallInStatus.Unmute;
    }

    // Set self voipStatus status
    public void setSelfVoipStatus(Participant.VoipStatus voipStatus) {
        selfVoipStatus = voipStatus;
    }

    /**
     * True only when getUpdatedType resolves to Voip or Telephony. Because the VoIP bit is checked
     * first, a mask of 0x005 (VoIP and video bits) still counts as an audio change.
     */
    public boolean isAudioStateChanged() {
        UpdatedType type = getUpdatedType();
        return type == UpdatedType.Voip || type == UpdatedType.Telephony;
    }

    /**
     * get video status of this roster
     * 
     * @return
     */
    @Override
    public VideoStatus getVideoStatus() {
        // Broadcasting is consulted only inside the video channel; outside it the status is NotIn.
        if (this.isInVideoChannel()) {
            if (this.isVideoBroadcasting()) {
                return VideoStatus.InCameraOn;
            }
            return VideoStatus.InCameraOff;
        }
        return VideoStatus.NotIn;
    }

    public UpdatedType getUpdatedType() {
        // Bits are checked in the order VoIP, telephony, video, tag, and the first set bit wins.
        // So 0x006 yields Telephony and 0x00C yields Video, while a value with only other bits
        // set, such as 0x010, yields None.
        int val = this.getPropertyIntValue("update_types");
        if (val == noneFlag)
            return UpdatedType.None;

        if ((val & voipFlag) == voipFlag) {
            return UpdatedType.Voip;
        }

        if ((val & telephonyFlag) == telephonyFlag) {
            return UpdatedType.Telephony;
        }

        if ((val & videoFlag) == videoFlag) {
            return UpdatedType.Video;
        }

        if ((val & tagFlag) == tagFlag) {
            return UpdatedType.Tag;
        }
        return UpdatedType.None;
    }


    @Override
    public String toString() {
        return "[RosterId=" + getParticipantId() + " identityId=" + getIdentifyId() + " email="
                + getEmail() + " isPresenter=" + isPresenter() + " isHost=" + isHost() + " orgId="
                + getOrgId() + " ssrc=" + getSsrc() + "]";
    }

    public String getIdentifyId() {
        return this.getProperty("unique_id");
    }

    /**
     * true if member is in voip channel
     * 
     * @return
     */
    public boolean isInVoipChannel() {
        return this.getPropertyBoolValue("is_in_voip_session");
    }


    public String getTimeZone() {
        return this.getProperty("time_zone");
    }

    public boolean isInTelephonyChannel() {
        return this.getPropertyBoolValue("is_in_telephony_Session");
    }

    /**
     * true if member is muted in telephony channel
     * 
     * @return
     */
    public boolean isTelephonyMuted() {
        return this.getPropertyBoolValue("is_telephone_muted");
    }

    /**
     * true if member is muted in voipChannel.
     * 
     * @return
     */
    public boolean isVoipMuted() {
        return this.getPropertyBoolValue("is_voip_muted");
    }

    /**
     * true if member is in video channel
     * 
     * @return
     */
    public boolean isInVideoChannel() {
        return this.getPropertyBoolValue("is_in_video_session");
    }

    /**
     * true if member is broadcasting video
     * 
     * @return
     */
    public boolean isVideoBroadcasting() {
        return this.getPropertyBoolValue("is_broadcast");
    }

    /**
     * true if member is online.
     * 
     * @return
     */
    public boolean isOnline() {
        return this.getPropertyBoolValue("isonline");
    }

    /**
     * true if this roster(member) is presenter
     * 
     * @return
     */
    public boolean isPresenter() {
        return this.getPropertyBoolValue("is_presenter");
    }

    /**
     * true if the roster is host
     * 
     * @return
     */
    public boolean isHost() {
        return this.getPropertyBoolValue("is_host");
    }

    /**
     * true if this roster online
     * 
     * @return
     */
    public boolean isRosterOnline() {
        return this.getPropertyBoolValue("isonline");
    }

    /**
     * true if roster is deleted
     * 
     * @return
     */
    public boolean isRosterDeleted() {
        return this.getPropertyBoolValue("is_deleted");
    }

    /**
     * true if is team roster
     * 
     * @return
     */
    public boolean isTeamRoster() {
        return this.getPropertyBoolValue("is_team");
    }

    /**
     * If is team roster ,get team this participant belong to
     * 
     * @return
     */
    public UserTeam getTeam() {
        // A null or empty team id clears the cached team. A changed id replaces it with a new
        // UserTeam whose object id is the SDK's user id, and an unchanged id returns the same
        // instance.
        String id = super.getProperty("team");
        if (TextUtils.isEmpty(id)) {
            this.team = null;
        } else if (team == null || !id.equals(this.team.getId())) {
            this.team = new UserTeam();
            this.team.setId(id);
            this.team.setObjectId(mBinderSdk.getUserId());
        }
        return this.team;
    }

    public String getFirstName() {
        return this.getProperty("first_name");
    }

    public String getLastName() {
        return this.getProperty("last_name");
    }

    public String getName() {
        String fName = this.getFirstName();
        String lName = this.getLastName();
        boolean isChinese = false;
        // A last name whose first character CoreStringUtil reports as Chinese switches to
        // last-then-first order with no space.
        if (!StringUtils.isEmpty(lName)) {
            isChinese = CoreStringUtil.isChinese(lName.charAt(0));
        }

        if (fName == null) {
            fName = "";
        }
        if (lName == null) {
            lName = "";
        }
        String name = null;
        // Either part alone is enough: first name "Ann" with an empty last name gives "Ann ",
        // trimmed to "Ann" on return. With both empty the name property is used, and if that is
        // empty too the email is returned.
        if (StringUtils.isNotEmpty(fName) || StringUtils.isNotEmpty(lName)) {
            if (isChinese) {
                name = String.format("%s%s", lName, fName);
            } else {
                name = String.format("%s %s", fName, lName);
            }
        } else {
            name = getProperty("name");
        }
        if (StringUtils.isEmpty(name)) {
            return this.getEmail();
        }
        return name.trim();
    }

    public String getEmail() {
        return this.getProperty("email");
    }

    public String getAvatar4x() {
        return this.getProperty("picture4x");
    }

    public String getAvatar2x() {
        return this.getProperty("picture2x");
    }

    public String getAvatar() {
        return this.getProperty("picture");
    }

    /**
     * 
     * @return Whether the roster invite is refused or no response
     */
    public InviteState getInvitedState() {
        int val = this.getPropertyIntValue("invite_response");
        return InviteState.valueOf(val);
    }

    public long getParticipantNum() {
        return super.getPropertyLongValue("participant_number");
    }

    /**
     * get the SSRC of the roster, which may be used to UI.
     * 
     * @return
     */
    public long getSsrc() {
        return getPropertyLongValue("ssrc");
    }

}
