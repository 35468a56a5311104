package com.belrazo.meetsdk;

import java.util.List;

/**
 * Represents voip provider.
 */
public interface VoipProvider {
    /**
     * Each constant carries a fixed int code, 0 for Good up to 3 for Bad, used by valueOf(int).
     */
    enum VoipQuality {
        Good(0),
        Medium(1),
        Weak(2),
        Bad(3);

        private int value;

        VoipQuality(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Overloads Enum.valueOf(String) for the numeric code; any unknown code, e.g. 7 or -1,
         * maps to Good instead of throwing.
         */
        public static VoipQuality valueOf(int value) {
            for (VoipQuality t : VoipQuality.values()) {
                if (t.getValue() == value)
                    return t;
            }

            // The fallback reports unknown input as best quality, so a bad code cannot be told
            // apart from a real Good.
            return Good;
        }
    }

    /**
     * One entry per participant in the list given to onVoipQualityUpdated; fields are public and
     * unchecked.
     */
    public class VoipQualityData {
        public Participant participant;
        public VoipQuality quality;
    }

    interface OnVoipEventListener {
        /**
         * Called when voip quality is changed
         *
         * @param data the latest voip quality data
         */
        public void onVoipQualityUpdated(VoipProvider voipProvider, java.util.List<VoipQualityData> data);

        /**
         * Called when active speakers is changed
         *
         * @param list active speakers list.
         */
        public void onActiveSpeakers(VoipProvider voipProvider, java.util.List<Participant> list);
    }

    /**
     * @see MxSession#quitSession(ApiCallback)
     *
     * Quit this session and leave it sharing on another device.
     */
    void quitVoip(ApiCallback<Void> callback);

    /**
     * Mute audio for me.
     */
    void muteSelf(ApiCallback<Void> callback);

    /**
     * Unmute audio for me.
     */
    void unmuteSelf(ApiCallback<Void> callback);

    /**
     * Returns whether audio is muted for current user
     */
    boolean isMuted();
}
