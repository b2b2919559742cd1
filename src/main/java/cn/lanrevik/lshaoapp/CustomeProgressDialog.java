/*
 * A ProgressDialog subclass whose only constructor passes the context straight to ProgressDialog,
 * adding no behaviour of its own.
 */
package cn.lanrevik.lshaoapp;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The "connecting" dialog that MainActivity shows while a page loads.
 */
public class CustomeProgressDialog extends ProgressDialog {
    public CustomeProgressDialog(Context context) {
        super(context);
    }
}
