// Stand-in for the screen-recorder library's recorder. The encoder pipeline is the device's and is
// not rebuilt: start() creates the output file and reports onStart(); quit() ends the recording and
// onStop is reported once, posted after quit() has returned, as the recorder's worker would.
package net.yrom.screenrecorder;

import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;

public class ScreenRecorder {
    public interface Callback {
        void onStop(Throwable error);

        void onStart();

        void onRecording(long presentationTimeUs);
    }

    private final String dstPath;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Callback callback;
    private boolean quit = false;

    /**
     * Ignores the encoder settings, dpi and projection. Only dstPath is kept.
     */
    public ScreenRecorder(VideoEncodeConfig video, AudioEncodeConfig audio, int dpi, MediaProjection projection, String dstPath) {
        this.dstPath = dstPath;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void start() {
        try {
            // The file stays empty, whereas the library writes the recorded video to dstPath.
            // onRecording is never called here.
            new File(dstPath).createNewFile();
            callback.onStart();
        } catch (IOException e) {
            stop(e);
        }
    }

    public void quit() {
        stop(null);
    }

    private void stop(final Throwable error) {
        if (quit) {
            return;
        }
        quit = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onStop(error);
            }
        });
    }

    public String getSavedPath() {
        return dstPath;
    }
}
