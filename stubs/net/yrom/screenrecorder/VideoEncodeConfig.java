// Stand-in for the screen-recorder library, which no registry here serves: the video encoder's settings.
package net.yrom.screenrecorder;

import android.media.MediaCodecInfo;

/**
 * Keeps video encoder settings in final fields, set once by the constructor; toString prints all
 * but codecProfileLevel.
 */
public class VideoEncodeConfig {
    public final int width;
    public final int height;
    public final int bitrate;
    public final int framerate;
    public final int iframeInterval;
    public final String codecName;
    public final String mimeType;
    public final MediaCodecInfo.CodecProfileLevel codecProfileLevel;

    public VideoEncodeConfig(int width, int height, int bitrate, int framerate, int iframeInterval,
                             String codecName, String mimeType, MediaCodecInfo.CodecProfileLevel codecProfileLevel) {
        this.width = width;
        this.height = height;
        this.bitrate = bitrate;
        this.framerate = framerate;
        this.iframeInterval = iframeInterval;
        this.codecName = codecName;
        this.mimeType = mimeType;
        this.codecProfileLevel = codecProfileLevel;
    }

    @Override
    public String toString() {
        return "VideoEncodeConfig{" + width + "x" + height + ", bitrate=" + bitrate + ", framerate=" + framerate
                + ", iframeInterval=" + iframeInterval + ", codec=" + codecName + ", mimeType=" + mimeType + "}";
    }
}
