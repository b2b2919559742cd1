/*
 * Checks three things: start() loads the server's app page, the bridge is attached, and a
 * ProgressDialog shows from onPageStarted until onPageFinished. idle() runs each callback's posted
 * work.
 */
package cn.lanrevik.lshaoapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class StartTest extends AppTest {
    @Test
    public void startLoadsServerAndShowsConnectingDialogWhileThePageLoads() {
        start();
        assertEquals("https://server.umbrella.example/app", page().getLastLoadedUrl());
        assertNotNull(bridge());
        // The page callbacks are called by hand, because Robolectric's WebView loads no page
        // itself.
        page().getWebViewClient().onPageStarted(webView(), page().getLastLoadedUrl(), null);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("正在连接到inkWord", shadowOf((android.app.ProgressDialog) dialog).getMessage().toString());
        page().getWebViewClient().onPageFinished(webView(), page().getLastLoadedUrl());
        idle();
        assertFalse(dialog.isShowing());
    }
}
