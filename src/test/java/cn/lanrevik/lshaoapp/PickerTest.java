/*
 * Exercises the page's file input. The WebChromeClient's file chooser must open the image picker's
 * grid activity, and the picker's result must come back through the ValueCallback. answered and
 * answer record whether the callback was called and with what. This tells a null answer from a
 * cancellation apart from no call at all.
 */
package cn.lanrevik.lshaoapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;

import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.bean.ImageItem;
import com.lzy.imagepicker.ui.ImageGridActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;

public class PickerTest extends AppTest {
    private Uri[] answer;
    private boolean answered;

    /** The page's file input, as the WebView reports it; returns the picker that was started. */
    private ShadowActivity.IntentForResult chooseFile() {
        // The chooser parameters are passed as null, so opening the picker must not depend on
        // them.
        page().getWebChromeClient().onShowFileChooser(webView(), new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] value) {
                answered = true;
                answer = value;
            }
        }, null);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ImageGridActivity.class.getName(), started.intent.getComponent().getClassName());
        return started;
    }

    @Test
    public void pickedImageReachesThePageAsFileUri() {
        start();
        ShadowActivity.IntentForResult started = chooseFile();
        ImageItem item = new ImageItem();
        item.path = "/sdcard/DCIM/board.jpg";
        ArrayList<ImageItem> items = new ArrayList<>();
        items.add(item);
        // A selection comes back as RESULT_CODE_ITEMS with a list of ImageItem, and the item's
        // path must reach the page as a file URI.
        shadowOf(activity).receiveResult(started.intent, ImagePicker.RESULT_CODE_ITEMS,
                new Intent().putExtra(ImagePicker.EXTRA_RESULT_ITEMS, items));
        idle();
        assertArrayEquals(new Uri[]{Uri.parse("file:/sdcard/DCIM/board.jpg")}, answer);
    }

    @Test
    public void cancelledPickerAnswersNull() {
        start();
        // A cancelled picker must still call the callback, and answered shows that it did so with
        // null.
        shadowOf(activity).receiveResult(chooseFile().intent, Activity.RESULT_CANCELED, null);
        idle();
        assertTrue(answered);
        assertNull(answer);
    }

    @Test
    public void takePhotoOpensThePicker() {
        start();
        // takePhoto, called from the page, must open the same grid activity as the file input.
        bridge().takePhoto();
        idle();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ImageGridActivity.class.getName(), started.intent.getComponent().getClassName());
    }
}
