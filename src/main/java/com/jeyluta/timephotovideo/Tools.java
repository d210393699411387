package com.jeyluta.timephotovideo;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;

/** Content URIs for the app's files, to share them. */
public class Tools {
    private Tools() {
    }

    /** The media store's URI of path's row; throws when the media store has no such row. */
    public static Uri FilePathToUriOld(Context context, String path) {
        final Uri table = path.endsWith(".mp4") || path.endsWith(".MP4")
                ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        final Cursor cursor = context.getContentResolver().query(table, new String[] {MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DATA + "=?", new String[] {path}, null);
        try {
            if (cursor == null || !cursor.moveToFirst()) {
                throw new IllegalArgumentException("Not in the media store: " + path);
            }
            return ContentUris.withAppendedId(table, cursor.getLong(0));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /** The app's FileProvider URI of path. */
    public static Uri FilePathToUriNew(Context context, String path) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(path));
    }
}
