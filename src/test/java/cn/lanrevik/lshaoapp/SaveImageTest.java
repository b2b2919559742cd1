/*
 * Drives the bridge's saveImage with Base64-encoded bytes and checks three results: what lands
 * under MainActivity.SDPath's umbrellaApp folder, the media-scan broadcast, and the AlertDialog
 * that follows. Each test calls start() first. Each then reads the newest dialog through
 * Robolectric's shadow, so a save that shows no dialog gives null.
 */
package cn.lanrevik.lshaoapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

public class SaveImageTest extends AppTest {
    /**
     * Two different byte arrays, so a test can tell which save's content ended up in a file.
     */
    private static final byte[] FIRST = {1, 2, 3};
    private static final byte[] SECOND = {4, 5};

    private File saved(String name) {
        // The name is joined as given, so a '/' or '..' in it leads into or out of umbrellaApp.
        return new File(MainActivity.SDPath + "/umbrellaApp/" + name);
    }

    private AlertDialog save(byte[] bytes, String name) throws IOException {
        bridge().saveImage(Base64.encodeToString(bytes, Base64.DEFAULT), name);
        // Gives the last alert dialog shown in this test. It is null when no save has shown one
        // yet.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void newImageIsWrittenScannedAndConfirmed() throws Exception {
        start();
        AlertDialog dialog = save(FIRST, "photo.jpg");
        assertArrayEquals(FIRST, Files.readAllBytes(saved("photo.jpg").toPath()));
        List<Intent> broadcasts = shadowOf(activity.getApplication()).getBroadcastIntents();
        // Takes the last broadcast, so any sent earlier, such as during start(), don't matter.
        Intent scan = broadcasts.get(broadcasts.size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(saved("photo.jpg")), scan.getData());
        assertEquals("保存图片", shadowOf(dialog).getTitle().toString());
        assertEquals("图片已保存", shadowOf(dialog).getMessage().toString());
        assertEquals("确定", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void existingNameOffersReplaceOrCopy() throws Exception {
        start();
        save(FIRST, "board.jpg");
        // A second save under the same name asks first. Until a button is pressed, board.jpg still
        // holds FIRST.
        AlertDialog dialog = save(SECOND, "board.jpg");
        assertEquals("已存在同名文件", shadowOf(dialog).getMessage().toString());
        assertEquals("替换", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("保存副本", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // The negative button writes SECOND beside the original, with _copy put before the
        // extension: board.jpg becomes board_copy.jpg. idle() runs the posted work before the
        // files are read.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertArrayEquals(SECOND, Files.readAllBytes(saved("board_copy.jpg").toPath()));
        assertArrayEquals(FIRST, Files.readAllBytes(saved("board.jpg").toPath()));
        // A third save of the same name shows the prompt again. Its positive button overwrites
        // board.jpg, then the confirmation dialog appears.
        save(SECOND, "board.jpg").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertArrayEquals(SECOND, Files.readAllBytes(saved("board.jpg").toPath()));
        assertEquals("图片已保存", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void imageThatCannotBeWrittenIsNotConfirmed() throws Exception {
        start();
        // The subfolder doesn't exist, so the write fails. No dialog is shown and no scan
        // broadcast is sent.
        assertNull(save(FIRST, "no-such-album/photo.jpg"));
        assertTrue(shadowOf(activity.getApplication()).getBroadcastIntents().isEmpty());
    }

    @Test
    public void nameOutsideTheAppFolderWritesNothing() {
        start();
        // '..' would lead out of umbrellaApp into SDPath itself. saveImage throws instead, and no
        // file appears there.
        assertThrows(IOException.class, () -> save(FIRST, "../outside.jpg"));
        assertFalse(new File(MainActivity.SDPath, "outside.jpg").exists());
    }
}
