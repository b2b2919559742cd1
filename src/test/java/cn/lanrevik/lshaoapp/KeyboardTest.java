/*
 * Checks that layout changes reach the page as JavaScript. One test covers the keyboard shown and
 * hidden, measured from the visible display frame. The other covers new bounds for mainLayout.
 */
package cn.lanrevik.lshaoapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowDisplay;

public class KeyboardTest extends AppTest {
    @Test
    public void keyboardShownAndHiddenReachThePage() {
        start();
        View decor = activity.getWindow().getDecorView();
        int height = decor.getHeight();
        // the visible frame is the display's: a keyboard over half of it
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(height / 2);
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        // dispatchOnGlobalLayout runs the layout listeners at once; a keyboard over half the
        // display must reach the page as 50.0.
        assertEquals("if(window.onKeyBoardShow_Android)window.onKeyBoardShow_Android(50.0);", page().getLastEvaluatedJavascript());
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(height);
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        // Restoring the full height leaves no gap, which must be reported as hidden, with no
        // argument.
        assertEquals("if(window.onKeyBoardHide_Android)window.onKeyBoardHide_Android();", page().getLastEvaluatedJavascript());
    }

    @Test
    public void newLayoutOfMainLayoutTellsThePage() {
        start();
        View mainLayout = activity.findViewById(R.id.mainLayout);
        // Moving mainLayout's bottom up by 100 pixels changes its bounds, and idle lets the
        // resulting call reach the page.
        mainLayout.layout(0, 0, mainLayout.getWidth(), mainLayout.getHeight() - 100);
        idle();
        assertEquals("javascript:window.onLayoutChange()", page().getLastEvaluatedJavascript());
    }
}
