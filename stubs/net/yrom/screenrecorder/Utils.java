// Stand-in for the screen-recorder library: looks up the device's encoders in MediaCodecList.
package net.yrom.screenrecorder;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Utils {
    public interface Callback {
        void onResult(MediaCodecInfo[] infos);
    }

    /** Finds the encoders that support the type off the main thread and answers on the main thread. */
    public static void findEncodersByTypeAsync(final String mimeType, final Callback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<MediaCodecInfo> found = new ArrayList<>();
                for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
                    if (!info.isEncoder()) {
                        continue;
                    }
                    for (String type : info.getSupportedTypes()) {
                        if (type.equalsIgnoreCase(mimeType)) {
                            found.add(info);
                            break;
                        }
                    }
                }
                final MediaCodecInfo[] infos = found.toArray(new MediaCodecInfo[0]);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(infos);
                    }
                });
            }
        }).start();
    }

    /**
     * The profile and level that a name such as "AVCProfileHigh-AVCLevel31" gives; "Default" or any
     * other name leaves the choice to the encoder: null.
     */
    public static MediaCodecInfo.CodecProfileLevel toProfileLevel(String str) {
        String[] names = str.split("-");
        if (names.length != 2) {
            return null;
        }
        try {
            MediaCodecInfo.CodecProfileLevel profileLevel = new MediaCodecInfo.CodecProfileLevel();
            profileLevel.profile = MediaCodecInfo.CodecProfileLevel.class.getField(names[0]).getInt(null);
            profileLevel.level = MediaCodecInfo.CodecProfileLevel.class.getField(names[1]).getInt(null);
            return profileLevel;
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
