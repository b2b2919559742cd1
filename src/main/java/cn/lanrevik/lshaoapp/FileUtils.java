/*
 * Turns a content URI into a file-system path. getPath builds the path itself for documents of the
 * external-storage provider. It maps media documents to a MediaStore table plus an id. It sends
 * every other URI, and that media lookup, to getDataColumn, which reads the _data column through
 * the ContentResolver.
 */
package cn.lanrevik.lshaoapp;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * Finds the file behind a content URI picked for upload.
 */
public class FileUtils {
    /**
     * The path that a document of the external-storage or media documents providers names, else
     * the URI's _data column; null when there is none.
     */
    public static String getPath(Context context, Uri uri) {
        if (DocumentsContract.isDocumentUri(context, uri)) {
            // The document id has the form type:rest, and the limit of 2 keeps later colons in the
            // second part, so "primary:DCIM/a:b.jpg" splits into "primary" and "DCIM/a:b.jpg".
            String[] split = DocumentsContract.getDocumentId(uri).split(":", 2);
            if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                if ("primary".equalsIgnoreCase(split[0])) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
                // Any other volume id is taken as a folder under /storage, so
                // "SDCARD:Movies/x.mp4" gives /storage/SDCARD/Movies/x.mp4.
                return "/storage/" + split[0] + "/" + split[1];
            } else if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                // Types other than image, video and audio keep the general external files table,
                // and the second part of the id is matched against its _id column.
                Uri contentUri = MediaStore.Files.getContentUri("external");
                if ("image".equals(split[0])) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(split[0])) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(split[0])) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                return getDataColumn(context, contentUri, "_id=?", new String[]{split[1]});
            }
        }
        return getDataColumn(context, uri, null, null);
    }

    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        // A null cursor, a missing _data column or an empty result all give null, and the finally
        // block closes the cursor on every path.
        Cursor cursor = context.getContentResolver().query(uri, new String[]{"_data"}, selection, selectionArgs, null);
        if (cursor == null) {
            return null;
        }
        try {
            int index = cursor.getColumnIndex("_data");
            return index >= 0 && cursor.moveToFirst() ? cursor.getString(index) : null;
        } finally {
            cursor.close();
        }
    }
}
