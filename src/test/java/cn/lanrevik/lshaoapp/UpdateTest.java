/*
 * Serves an APK from a local HTTP server and drives the bridge's compareVersion through the offer
 * dialog, the download's progress dialog and the install intent. Version 2 brings the offer and
 * version 1 brings none. Pressing the positive button downloads the URL, and only a download that
 * succeeds starts the installer.
 */
package cn.lanrevik.lshaoapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class UpdateTest extends AppTest {
    private static final byte[] APK = "new version".getBytes();
    private HttpServer server;
    private String address;

    @Before
    public void serveApk() throws Exception {
        // Port 0 lets the OS pick a free port, and address is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/app.apk");
            // Only /app.apk exists. Any other path gets 404, and the length -1 means no body is
            // sent.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? APK.length : -1);
            if (found) exchange.getResponseBody().write(APK);
            exchange.close();
        });
        server.start();
        address = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Asks for an update as the page does, presses Update and waits for the download to end. */
    private void update(String file) throws Exception {
        // The second argument is the URL to download; version 2 is what triggers the offer.
        bridge().compareVersion(2, address + file);
        idle();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本，立即下载更新吗？", shadowOf(offer).getMessage().toString());
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Dialog progress = ShadowDialog.getLatestDialog();
        // The download runs off the main thread, so the helper polls until the progress dialog
        // closes. It closes whether the download ended with a file or with a 404.
        waitFor(() -> !progress.isShowing());
        assertFalse(progress.isShowing());
    }

    @Test
    public void newerVersionIsDownloadedAndHandedToTheInstaller() throws Exception {
        start();
        update("app.apk");
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The intent's file URI points at the downloaded copy, which must match the served bytes
        // exactly.
        assertArrayEquals(APK, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
    }

    @Test
    public void sameVersionOffersNothingAndAMissingFileInstallsNothing() throws Exception {
        start();
        // Same version as the app, so no offer dialog is shown at all.
        bridge().compareVersion(1, address + "app.apk");
        idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The 404 download closes the progress dialog, but no installer activity is started.
        update("missing.apk");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
