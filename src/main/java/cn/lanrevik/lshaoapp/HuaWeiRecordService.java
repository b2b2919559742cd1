/*
 * A bound service that records the screen and the microphone into an MP4 file. A client binds,
 * takes the service from RecordBinder, and sets a listener, an output file and optionally the
 * size. It then calls requestCreateScreenCaptureIntent and forwards the activity result to
 * onActivityResult, which keeps the MediaProjection and calls onPrepare or onPermissionsDenied.
 * startRecord feeds a VirtualDisplay of that projection into MediaRecorder's input surface.
 * stopRecord, or a stop of the projection, ends the recording, and release frees all three media
 * objects together.
 */
package cn.lanrevik.lshaoapp;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.IBinder;

/**
 * Records the screen on Huawei phones: a MediaRecorder fed by a VirtualDisplay of the
 * MediaProjection that the user grants.
 */
public class HuaWeiRecordService extends Service {
    /**
     * The caller's activity receives the capture-permission result under this code and must pass
     * that result on to onActivityResult.
     */
    static final int REQUEST_CODE = 1011;

    /**
     * The service calls these methods without a null check, so a listener must be set before
     * onActivityResult, startRecord or stopRecord runs.
     */
    public interface onStatusListener {
        void onError(Throwable error);

        void onStart(HuaWeiRecordService service);

        void onPrepare(HuaWeiRecordService service);

        void onStop(String path);

        void onPermissionsDenied(HuaWeiRecordService service);
    }

    public class RecordBinder extends Binder {
        public HuaWeiRecordService getRecordService() {
            return HuaWeiRecordService.this;
        }
    }

    private MediaProjection mediaProjection;
    private MediaRecorder mediaRecorder;
    private VirtualDisplay virtualDisplay;
    private onStatusListener statusListener;
    private boolean running = false;
    private int width = 720;
    private int height = 1080;
    /**
     * The density given to the VirtualDisplay; the 720x1080 size at 1 applies until setConfig is
     * called.
     */
    private int dpi = 1;
    private String outFile;

    @Override
    public IBinder onBind(Intent intent) {
        return new RecordBinder();
    }

    public void setConfig(int width, int height, int dpi) {
        this.width = width;
        this.height = height;
        this.dpi = dpi;
    }

    public void setStatusListener(onStatusListener statusListener) {
        this.statusListener = statusListener;
    }

    private MediaProjectionManager getProjectionManager() {
        return (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
    }

    public void requestCreateScreenCaptureIntent(Activity activity) {
        activity.startActivityForResult(getProjectionManager().createScreenCaptureIntent(), REQUEST_CODE);
    }

    /**
     * requestCode is not checked here. A null projection, as when resultCode is not RESULT_OK, is
     * reported as a denial.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mediaProjection = getProjectionManager().getMediaProjection(resultCode, data);
        if (mediaProjection == null) {
            statusListener.onPermissionsDenied(this);
        } else {
            statusListener.onPrepare(this);
        }
    }

    public void setOutFile(String outFile) {
        this.outFile = outFile;
    }

    public String getOutFile() {
        return outFile;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Needs a projection from onActivityResult and a file from setOutFile. The recorder's setters
     * keep the order MediaRecorder requires: sources, then format, then file and encoders, then
     * prepare. The input surface exists only after prepare, so the VirtualDisplay is created
     * afterwards.
     */
    public void startRecord() {
        try {
            mediaRecorder = new MediaRecorder();
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setOutputFile(outFile);
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setVideoSize(width, height);
            mediaRecorder.setVideoFrameRate(30);
            // 5 * 1024 * 1024 = 5,242,880 bits per second of video.
            mediaRecorder.setVideoEncodingBitRate(5 * 1024 * 1024);
            mediaRecorder.prepare();
            // a projection stopped by the system ends the recording
            mediaProjection.registerCallback(new MediaProjection.Callback() {
                @Override
                public void onStop() {
                    if (running) {
                        stopRecord();
                    }
                }
            }, null);
            // The display mirrors the screen at width x height into the recorder's surface, so
            // frames reach the encoder from here on.
            virtualDisplay = mediaProjection.createVirtualDisplay("HuaWeiRecord", width, height, dpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, mediaRecorder.getSurface(), null, null);
            mediaRecorder.start();
            // running is set only after start succeeds. A failed setup therefore leaves it false,
            // and the projection callback does not call stopRecord.
            running = true;
            statusListener.onStart(this);
        } catch (Exception e) {
            // Any failure during setup, including a missing projection, releases whatever was
            // created and is reported to the listener instead of being thrown.
            release();
            statusListener.onError(e);
        }
    }

    public void stopRecord() {
        // running is cleared first so that the onStop callback, fired by mediaProjection.stop()
        // inside release, does not call stopRecord a second time.
        running = false;
        mediaRecorder.stop();
        release();
        statusListener.onStop(outFile);
    }

    /**
     * Each object is set to null after release, so a second call, or a call after a partial setup,
     * skips what is already gone.
     */
    private void release() {
        if (mediaRecorder != null) {
            mediaRecorder.release();
            mediaRecorder = null;
        }
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (mediaProjection != null) {
            mediaProjection.stop();
            mediaProjection = null;
        }
    }
}
