/*
 * Covers the screen-recording bridge calls on both recording paths. On the ordinary path the test
 * registers an AVC encoder with surface input, and the capture request uses code 11. The
 * manufacturer selects the HuaWeiRecordService path, whose request uses code 1011. Each recording
 * test grants the microphone, starts recording from the bridge, answers the capture dialog with
 * grantedCapture, stops, and checks the toast that names the saved file.
 */
package cn.lanrevik.lshaoapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RecordTest extends AppTest {
    private void grantAudio() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    private ShadowActivity.IntentForResult startRecording() {
        bridge().startRecording();
        idle();
        // Returns the activity started for a result, or null when recording started nothing.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** What the system's screen-capture dialog returns when the user agrees. */
    private static Intent grantedCapture() {
        // The proxy answers every IMediaProjection call: asBinder gives the token, boolean methods
        // give true and all others give null.
        final Binder token = new Binder();
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (proxy, method, args) ->
                        method.getName().equals("asBinder") ? token : method.getReturnType() == boolean.class ? true : null);
        // attachInterface lets the token be turned back into the proxy within this process when
        // MediaProjectionManager reads it from the extra.
        token.attachInterface(projection, IMediaProjection.class.getName());
        Bundle extras = new Bundle();
        extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token);
        return new Intent().putExtras(extras);
    }

    private static MediaFormat format(String type) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, type);
        return format;
    }

    @Test
    public void withoutMicrophonePermissionNothingStarts() {
        start();
        assertNull(startRecording());
        assertEquals("没有录音权限，请检查App权限之后再使用此功能!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recordsThroughScreenRecorderAndSaysWhereOnStop() throws Exception {
        // An AVC encoder that accepts surface input, so that the ordinary path finds a codec.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                        .setMediaFormat(format(MediaFormat.MIMETYPE_VIDEO_AVC))
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface}).build()).build());
        grantAudio();
        start();
        // The codec is found after start without blocking it; waitFor lets that finish before
        // recording is requested.
        waitFor(() -> ReflectionHelpers.getField(activity, "videoCodec") != null);
        ShadowActivity.IntentForResult capture = startRecording();
        assertEquals(11, capture.requestCode);
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, grantedCapture());
        // Once the grant is handled, exactly one file must exist in the folder under SDPath, and
        // the final toast must name it.
        File[] files = new File(MainActivity.SDPath, "initech").listFiles();
        assertEquals(1, files.length);
        bridge().stopRecording();
        idle();
        assertEquals("录屏成功，视频文件已保存在：" + files[0].getAbsolutePath(), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void huaweiRecordsThroughItsServiceAndHearsARefusal() {
        // The manufacturer string selects the service path, as the 1011 request code below
        // confirms.
        ShadowBuild.setManufacturer("HUAWEI");
        HuaWeiRecordService service = Robolectric.setupService(HuaWeiRecordService.class);
        // Binding to HuaWeiRecordService returns this service's binder, so the test holds the same
        // instance the activity drives.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), HuaWeiRecordService.class), service.onBind(null));
        grantAudio();
        start();
        ShadowActivity.IntentForResult capture = startRecording();
        assertEquals(1011, capture.requestCode);
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, grantedCapture());
        assertTrue(service.isRunning());
        bridge().stopRecording();
        idle();
        assertFalse(service.isRunning());
        assertEquals("录屏成功，视频文件已保存在：" + service.getOutFile(), ShadowToast.getTextOfLatestToast());

        List<String> heard = new ArrayList<>();
        // A proxy listener records each callback name and replaces the earlier listener, so only
        // what follows is heard.
        service.setStatusListener((HuaWeiRecordService.onStatusListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{HuaWeiRecordService.onStatusListener.class}, (proxy, method, args) -> {
                    heard.add(method.getName());
                    return null;
                }));
        // A cancelled capture gives a null projection, which must produce exactly one callback,
        // onPermissionsDenied.
        shadowOf(activity).receiveResult(startRecording().intent, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList("onPermissionsDenied"), heard);
    }
}
