/*
 * A base class for the Robolectric tests. Before each test it resets the statics of MainActivity
 * and LanguageManager. start builds and sets up the activity. The helpers reach the WebView, its
 * Robolectric shadow and the object the page sees as NativeInterface. idle and waitFor drain the
 * main looper, so work posted from other threads runs before the assertions.
 */
package cn.lanrevik.lshaoapp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;

import cn.lanrevik.util.LanguageManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.util.function.BooleanSupplier;

/** Starts MainActivity as the phone does and reaches its page and bridge. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    MainActivity activity;

    @Before
    public void resetStatics() {
        // Statics survive between tests in one JVM, so each test begins with target 10, no loaded
        // language data, zh-CN and mounted external storage.
        MainActivity.appTarget = 10;
        LanguageManager.languageJson = null;
        LanguageManager.languageName = "zh-CN";
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    WebView webView() {
        return activity.findViewById(R.id.xwalkWebView);
    }

    ShadowWebView page() {
        return shadowOf(webView());
    }

    MainActivity.JsInterface bridge() {
        return (MainActivity.JsInterface) page().getJavascriptInterface("NativeInterface");
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets background work post to the main thread until the condition holds (10 s at most). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 500 rounds of 20 ms without failing, which leaves it to the caller's
        // assertions to report the timeout.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
    }
}
