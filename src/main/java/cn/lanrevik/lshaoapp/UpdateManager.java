/*
 * Compares a version number from the server with the installed versionCode. If the server's number
 * is higher, it asks the user through a dialog whose texts come from LanguageManager. On consent,
 * download shows a horizontal progress dialog that cannot be cancelled and fetches the file on a
 * background thread. That thread posts progress, completion and failure back with runOnUiThread,
 * so progressDialog is touched only on the UI thread. The finished file goes into the app's
 * external files directory, and install opens it with an ACTION_VIEW intent for the package
 * installer.
 */
package cn.lanrevik.lshaoapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.StrictMode;
import android.util.Log;

import cn.lanrevik.util.LanguageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Offers a newer version of the app, downloads it with progress and hands it to the installer.
 */
public class UpdateManager {
    private final String url;
    private final Activity activity;
    private ProgressDialog progressDialog;

    public UpdateManager(String url, Activity activity) {
        this.url = url;
        this.activity = activity;
    }

    /**
     * Asks whether to update when newVersion is above the installed versionCode; filePath is
     * resolved against the server url.
     */
    public void startCheckUpdate(int newVersion, final String filePath) {
        // If the installed version cannot be read, versionCode stays 0, so any positive newVersion
        // leads to the prompt.
        int versionCode = 0;
        try {
            versionCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
        } catch (Exception e) {
        }
        // Equal or older versions return without a dialog: with version 5 installed, newVersion 5
        // does nothing and newVersion 6 asks.
        if (newVersion <= versionCode) {
            return;
        }
        new AlertDialog.Builder(activity).setMessage(LanguageManager.getValue("updateMessage"))
                .setPositiveButton(LanguageManager.getValue("updateButton"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        download(filePath);
                    }
                })
                .setNegativeButton(LanguageManager.getValue("updateCancel"), null).show();
    }

    private void download(final String filePath) {
        progressDialog = new ProgressDialog(activity);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle(LanguageManager.getValue("updateAndroidHint"));
        progressDialog.setMax(100);
        // Because it cannot be cancelled, the dialog stays until the thread posts a dismiss on
        // success or on failure.
        progressDialog.setCancelable(false);
        progressDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // filePath is resolved like a link against url: a relative path replaces the
                    // last segment of url's path, and a full address replaces url altogether.
                    URL address = new URL(new URL(url), filePath);
                    HttpURLConnection connection = (HttpURLConnection) address.openConnection();
                    // Any status other than 200 becomes an IOException and is handled by the same
                    // catch as network errors.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new IOException("HTTP " + connection.getResponseCode() + " for " + address);
                    }
                    // getContentLength gives -1 when the server sends no length; total is then not
                    // positive and the percent below stays 0.
                    long total = connection.getContentLength();
                    // The file is named after the last segment of the download path, so
                    // /files/app-2.apk is saved as app-2.apk and replaces any earlier file of that
                    // name.
                    final File file = new File(activity.getExternalFilesDir(null), new File(address.getPath()).getName());
                    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                        byte[] buffer = new byte[8192];
                        long done = 0;
                        int shown = 0;
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            out.write(buffer, 0, n);
                            done += n;
                            // done is a long, so done * 100 does not overflow for large files; 3
                            // MB of a 12 MB download gives 3 * 100 / 12 = 25.
                            final int percent = total > 0 ? (int) (done * 100 / total) : 0;
                            // A UI update is posted only when the whole percent changes, so there
                            // are at most 100 posts rather than one per 8 KB buffer.
                            if (percent != shown) {
                                shown = percent;
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressDialog.setProgress(percent);
                                    }
                                });
                            }
                        }
                    }
                    // This runs after try-with-resources has closed both streams, so the installer
                    // is handed a complete file.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                            install(file);
                        }
                    });
                } catch (IOException e) {
                    // A failure is logged and the dialog is dismissed; the user is shown no
                    // message.
                    Log.e("UpdateManager", "download failed", e);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                        }
                    });
                }
            }
        }).start();
    }

    private void install(File file) {
        // The current policy is saved so that the finally block restores it whatever happens while
        // the intent is started.
        StrictMode.VmPolicy vmPolicy = StrictMode.getVmPolicy();
        try {
            // disable detecting FileUriExposure on the downloaded file
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The package-archive MIME type sends the intent to an installer, and
            // FLAG_ACTIVITY_NEW_TASK starts the installer as a new task.
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // no installer can open this file
            }
        } finally {
            StrictMode.setVmPolicy(vmPolicy);
        }
    }
}
