// Stand-in for the screen-recorder library: the audio encoder's settings.
package net.yrom.screenrecorder;

/**
 * Keeps audio encoder settings in final fields, set once by the constructor and printed by
 * toString.
 */
public class AudioEncodeConfig {
    public final String codecName;
    public final String mimeType;
    public final int bitRate;
    public final int sampleRate;
    public final int channelCount;
    public final int profile;

    public AudioEncodeConfig(String codecName, String mimeType, int bitRate, int sampleRate, int channelCount, int profile) {
        this.codecName = codecName;
        this.mimeType = mimeType;
        this.bitRate = bitRate;
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
        this.profile = profile;
    }

    @Override
    public String toString() {
        return "AudioEncodeConfig{codec=" + codecName + ", mimeType=" + mimeType + ", bitRate=" + bitRate
                + ", sampleRate=" + sampleRate + ", channelCount=" + channelCount + ", profile=" + profile + "}";
    }
}
