/*
 * Finds the soft keyboard's height by watching the content view's layout passes. The constructor
 * registers a global-layout listener. On every pass the listener measures how much of the decor
 * view lies below the visible window frame, and it calls the callback only when that height
 * changes. destroy removes the listener and should be called when the activity goes away.
 */
package cn.lanrevik.lshaoapp;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Watches the activity's window layout and reports the soft keyboard's height: the part of the
 * decor view below the window's visible display frame.
 */
public class KeyBoardListenerHelper {
    public interface OnKeyBoardChangeListener {
        void OnKeyBoardChange(boolean status, int height);
    }

    private final Activity activity;
    private final View content;
    private OnKeyBoardChangeListener listener;
    private int keyBoardHeight = 0;

    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            View decorView = activity.getWindow().getDecorView();
            Rect frame = new Rect();
            decorView.getWindowVisibleDisplayFrame(frame);
            // Decor height minus the frame's bottom, clamped at 0: 1920 - 1080 = 840 means shown,
            // and 1920 - 1920 = 0 means hidden.
            int height = Math.max(0, decorView.getHeight() - frame.bottom);
            // Reporting only changes keeps repeated layout passes from firing again; status is
            // true exactly when the height is above 0.
            if (height != keyBoardHeight) {
                keyBoardHeight = height;
                if (listener != null) {
                    listener.OnKeyBoardChange(height > 0, height);
                }
            }
        }
    };

    public KeyBoardListenerHelper(Activity activity) {
        this.activity = activity;
        this.content = activity.findViewById(android.R.id.content);
        content.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    public void setOnKeyBoardChangeListener(OnKeyBoardChangeListener listener) {
        this.listener = listener;
    }

    public void destroy() {
        content.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
    }
}
