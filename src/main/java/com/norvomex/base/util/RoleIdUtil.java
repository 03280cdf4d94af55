/*
 * Keeps one short text value in a file named .install_id.dat in shared storage, in two places: an
 * entry whose path is the app's own folder under Android/media, and an entry in Download. write
 * stores the same text in both, media copy first. read tries the media copy and falls back to the
 * Download copy. Read returns null below Android 10 or when neither copy yields any text. Entries
 * are found by MediaStore queries on the Downloads collection and opened through the
 * ContentResolver, and every error is caught inside these methods, so callers get only null or a
 * silent no-op.
 */
package com.norvomex.base.util;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class RoleIdUtil {

    /**
     * Matches on display name alone, without any folder filter, so it can also return the
     * Android/media copy. Returns null below Android 10, when nothing matches, or on any error.
     */
    private static Uri findDownloadFile(Context context) {
        try {
            String fileName = ".install_id.dat";

            String[] projection = new String[]{MediaStore.MediaColumns._ID};
            String selection = MediaStore.MediaColumns.DISPLAY_NAME + "=?";
            String[] selectionArgs = new String[]{fileName};

            // MediaStore.Downloads exists only from Android 10, so older versions go straight to
            // null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try (Cursor cursor = context.getContentResolver().query(
                        MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                        projection,
                        selection,
                        selectionArgs,
                        null
                )) {
                    // When several entries share the name, only the first row the cursor returns
                    // is used.
                    if (cursor != null && cursor.moveToFirst()) {
                        long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID));
                        return ContentUris.withAppendedId(
                                MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                                id
                        );
                    }
                }
            }
            return null;
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Queries the same Downloads collection but adds an exact RELATIVE_PATH match, so only the
     * entry under this package's media folder is returned.
     */
    private static Uri findMediaFile(Context context) {
        try {
            String fileName = ".install_id.dat";
            // The selection compares this string exactly, trailing slash included, against the
            // RELATIVE_PATH value MediaStore holds for the entry.
            String subPath = "Android/media/" + context.getPackageName() + "/";

            String selection = MediaStore.MediaColumns.DISPLAY_NAME + "=? AND " +
                    MediaStore.MediaColumns.RELATIVE_PATH + "=?";
            String[] selectionArgs = new String[]{fileName, subPath};

            String[] projection = new String[]{MediaStore.MediaColumns._ID};


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try (Cursor cursor = context.getContentResolver().query(
                        MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                        projection,
                        selection,
                        selectionArgs,
                        null
                )) {
                    if (cursor != null && cursor.moveToFirst()) {
                        long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID));
                        return ContentUris.withAppendedId(
                                MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                                id
                        );
                    }
                }
            }
            return null;
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Returns the media copy when it holds any text, otherwise whatever the Download copy yields,
     * which may itself be null or empty.
     */
    public static String read(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return null;
        }

        String content = readContent(context, findMediaFile(context));
        // TextUtils.isEmpty treats null and "" alike, so an empty media file also triggers the
        // Download lookup.
        if (!TextUtils.isEmpty(content)) {
            return content;
        }

        return readContent(context, findDownloadFile(context));
    }

    /**
     * Reads the whole stream behind uri into memory and decodes it as UTF-8. Returns null for a
     * null context or uri, a null stream, or any I/O or permission error.
     */
    private static String readContent(Context context, Uri uri) {
        if (context == null || uri == null) {
            return null;
        }
        try (InputStream inputStream = context.getContentResolver().openInputStream(uri)) {
            if (inputStream == null) {
                return null;
            }

            try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                byte[] data = new byte[1024];
                int length;
                // Copies in 1024-byte chunks until read returns -1; a 3000-byte file takes reads
                // of 1024, 1024 and 952 bytes.
                while ((length = inputStream.read(data)) != -1) {
                    baos.write(data, 0, length);
                }
                return baos.toString("UTF-8");
            }
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Each helper catches its own errors, so a failure while writing the media copy does not stop
     * the Download copy.
     */
    public static void write(Context context, String content) {
        writeMediaFile(context, content);
        writeDownloadFile(context, content);
    }


    /**
     * Inserts a new entry under Download each time it runs, without looking for an existing one
     * first, then writes the UTF-8 bytes of content into it.
     */
    private static void writeDownloadFile(Context context, String content) {
        try {
            String fileName = ".install_id.dat";
            String mimeType = "application/octet-stream";
            String relativePath = Environment.DIRECTORY_DOWNLOADS;

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);

            Uri uri = null;

            // Below Android 10 nothing is inserted and uri stays null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                uri = context.getContentResolver().insert(
                        MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                        values
                );
            }


            try (OutputStream outputStream = context.getContentResolver().openOutputStream(uri)) {
                outputStream.write(content.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Throwable ignored) {
        }
    }


    /**
     * Reuses the entry findMediaFile locates, and only when none is found inserts one under
     * Android/media/<package>, then replaces its contents.
     */
    private static void writeMediaFile(Context context, String content) {
        try {
            String fileName = ".install_id.dat";
            String mimeType = "application/octet-stream";
            String relativePath = "Android/media/" + context.getPackageName();

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);

            Uri uri = findMediaFile(context);
            if (uri == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                uri = context.getContentResolver().insert(
                        MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                        values
                );
            }

            // Mode "wt" truncates first, so writing "ab" over an entry holding "abcd" leaves
            // exactly "ab".
            try (OutputStream outputStream = context.getContentResolver().openOutputStream(uri, "wt")) {
                outputStream.write(content.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Throwable ignored) {
        }
    }
}
