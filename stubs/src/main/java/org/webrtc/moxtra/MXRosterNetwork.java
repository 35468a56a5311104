/*
 * Stand-in for the per-roster network report of the maker's native audio engine (org.webrtc.moxtra,
 * a WebRTC build that cannot be had). Plain holder.
 */
package org.webrtc.moxtra;

/**
 * The network quality of one participant's audio stream, named by its SSRC.
 */
public class MXRosterNetwork {

    /**
     * Quality levels with the codes 0 (good) to 3 (bad).
     */
    public enum NetworkQuality {
        Good(0),
        Medium(1),
        Weak(2),
        Bad(3);

        private final int value;

        NetworkQuality(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public long ssrc;
    public NetworkQuality quality;
}
