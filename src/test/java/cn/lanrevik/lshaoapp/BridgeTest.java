/*
 * Drives MainActivity through its JavaScript bridge and its WebView clients. It checks what the
 * user and the page can observe: preferences, files under SDPath, permission requests, started
 * intents, evaluated JavaScript, toasts and log lines. Each test calls start before using the
 * bridge. Targets other than the default are chosen by setting MainActivity.appTarget before
 * start.
 */
package cn.lanrevik.lshaoapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.PermissionRequest;

import cn.lanrevik.util.LanguageManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The page's calls on NativeInterface, and the WebView's and the user's on MainActivity. */
public class BridgeTest extends AppTest {
    @Test
    public void cookiesAreKeptInPreferences() {
        start();
        bridge().setCookie("token", "abc");
        assertEquals("abc", bridge().getCookie("token"));
        bridge().delCookie("token");
        // A deleted cookie and a cookie that was never set both read back as an empty string, not
        // null.
        assertEquals("", bridge().getCookie("token"));
        assertEquals("", bridge().getCookie("never-set"));
    }

    @Test
    public void cachedFilesStayInTheAppFolder() throws Exception {
        start();
        bridge().saveCachedFile("lessons.json", "[1,2]");
        File file = new File(MainActivity.SDPath + "/umbrellaApp/lessons.json");
        // The cached file comes back wrapped in a JSON object together with the file's
        // modification time; an unknown name gives null.
        assertEquals("{\"time\":" + file.lastModified() + ", \"data\":[1,2]}", bridge().getCachedFile("lessons.json"));
        assertNull(bridge().getCachedFile("missing.json"));
        // A name containing .. must not reach outside the umbrellaApp folder, neither when writing
        // nor when reading.
        bridge().saveCachedFile("../escaped.json", "[3]");
        assertFalse(new File(MainActivity.SDPath + "/escaped.json").exists());
        // The file is written straight into SDPath, one level above the cache folder, where
        // ../outside.json would point.
        Files.write(new File(MainActivity.SDPath, "outside.json").toPath(), "[4]".getBytes());
        assertNull(bridge().getCachedFile("../outside.json"));
    }

    @Test
    public void permissionsFollowWhatIsGrantedAndOnlyMissingOnesAreAsked() {
        start();
        // Only the camera is granted, so the request that follows must list storage and then
        // microphone, and must leave the camera out.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(bridge().isCameraPermission());
        assertFalse(bridge().isAudioPermission());
        assertFalse(bridge().isWritePermission());
        bridge().requestPermissions();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO),
                Arrays.asList(request.requestedPermissions));
    }

    @Test
    public void versionsComeFromTheManifest() {
        start();
        assertEquals(1, bridge().getVersionCode());
        assertEquals("1.0", bridge().getVersionName());
        assertEquals(6, bridge().getMarketType());
    }

    @Test
    public void browserOpensTheAddressAndExitFinishes() {
        start();
        // idle runs any work the call posted to the main thread before the started intent and the
        // finishing state are read.
        bridge().openBrowserUrl("https://example.com/help");
        idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://example.com/help"), intent.getData());
        bridge().exit();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sendMessageEscapesTypeAndTitle() {
        start();
        // Type and title are placed inside single-quoted JavaScript strings, so ' becomes \' and \
        // becomes \\. The data argument goes in as raw JSON.
        activity.sendMessage("chat", "it's a \\ title", "{\"n\":1}");
        idle();
        assertEquals("javascript:sendMessage('chat','it\\'s a \\\\ title',{\"n\":1})", page().getLastEvaluatedJavascript());
    }

    @Test
    public void firstBackPressOnlyWarnsAndOtherKeysReachThePage() {
        start();
        // A full press of BACK, down and then up, must show the exit toast without finishing the
        // activity.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        List<Integer> typed = new ArrayList<>();
        // Robolectric's WebView takes no keys, so the page's layout stands in for it as the focused view
        View layout = activity.findViewById(R.id.mainLayout);
        layout.setOnKeyListener((view, keyCode, event) -> typed.add(keyCode));
        layout.setFocusableInTouchMode(true);
        layout.requestFocus();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        assertEquals(Arrays.asList(KeyEvent.KEYCODE_A), typed);
    }

    @Test
    public void onlyTheAppsServerIsGrantedCameraAndMicrophone() {
        start();
        // The origin decides: a page from the default target's server gets both resources back,
        // and any other origin gets the empty array that deny stores.
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE},
                askFrom("https://server.umbrella.example/"));
        assertArrayEquals(new String[0], askFrom("https://elsewhere.example/"));
    }

    /** What a page from origin is given when it asks for the camera and microphone; none when denied. */
    private String[] askFrom(final String origin) {
        // A one-element array lets the anonymous request record what grant or deny received,
        // because locals used inside it must be effectively final.
        final String[][] granted = new String[1][];
        page().getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse(origin); }
            public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE}; }
            public void grant(String[] resources) { granted[0] = resources; }
            public void deny() { granted[0] = new String[0]; }
        });
        // idle lets a grant or deny posted to the main thread run; null would mean neither was
        // called.
        idle();
        return granted[0];
    }

    @Test
    public void loginAndLogoutReachThePushService() {
        start();
        // Login and logout are checked only through the messages logged under the PushService tag.
        bridge().userLogin("teacher01", true);
        assertTrue(logged("TurnOnSuccess!"));
        bridge().userLogout();
        assertTrue(logged("TurnOffSuccess!"));
    }

    /**
     * Searches Robolectric's captured log for an exact message under the PushService tag.
     */
    private static boolean logged(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PushService")) {
            if (item.msg.equals(message)) return true;
        }
        return false;
    }

    @Test
    public void firstLookUpSavesTheDefaultLanguageAndTheTargetDecides() {
        start();
        // The lang preference is empty before the first lookup; after it, getCookie reads back
        // zh-CN.
        assertEquals("", activity.getSharedPreferences("LshaoCookie", Context.MODE_PRIVATE).getString("lang", ""));
        assertEquals("退出", LanguageManager.getValue("androidExit"));
        assertEquals("zh-CN", bridge().getCookie("lang"));
        // Even after en-US is chosen, the default target must give the text expected below, and an
        // unknown key gives an empty string.
        bridge().setLanguage("en-US");
        assertEquals("正在连接到inkWord", LanguageManager.getValue("androidConnectionAlert"));
        assertEquals("", LanguageManager.getValue("noSuchKey"));
    }

    @Test
    public void targetOneSpeaksEnglishUnderItsOwnName() {
        // appTarget is set before start because the page the activity first loads depends on it.
        MainActivity.appTarget = 1;
        start();
        assertEquals("https://server.globex.example/AcmeServer", page().getLastLoadedUrl());
        bridge().setLanguage("en-US");
        assertEquals("Connecting to Uniqguru server", LanguageManager.getValue("androidConnectionAlert"));
    }

    @Test
    public void targetTwoTakesTheFirstServerWhenNoneAnswersPing() {
        // With no server answering in the test environment, target 2 is expected to load the first
        // of its addresses.
        MainActivity.appTarget = 2;
        start();
        assertEquals("https://server.initech.example/LshIndexW.html", page().getLastLoadedUrl());
    }
}
