package com.dv2.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Locale;

/**
 * Screen sizes the layouts are computed from, the album grid's measures, and formatting.
 */
public class GlobalParams {

    public static final int ALBUM_CNT_PER_LINE = 3;
    public static final int ALBUM_CNT_PRE_PAGE = 12;

    /** The screen's width and height held upright; set at app start. */
    public static int WIDTH_PORTRAIT = 1080;
    public static int HEIGHT_PORTRAIT = 1920;
    public static int ALBUM_ITEM_WIDTH = WIDTH_PORTRAIT / ALBUM_CNT_PER_LINE;
    public static int ALBUM_ITEM_CONTENT_WIDTH = ALBUM_ITEM_WIDTH * 9 / 10;

    public static void init(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        WIDTH_PORTRAIT = Math.min(dm.widthPixels, dm.heightPixels);
        HEIGHT_PORTRAIT = Math.max(dm.widthPixels, dm.heightPixels);
        ALBUM_ITEM_WIDTH = WIDTH_PORTRAIT / ALBUM_CNT_PER_LINE;
        ALBUM_ITEM_CONTENT_WIDTH = ALBUM_ITEM_WIDTH * 9 / 10;
    }

    /** For example 1536 gives "1.50K" and 8589934592 gives "8.00G". */
    public static String fileSizeLongToString(long size) {
        if (size >= 1L << 30) return String.format(Locale.US, "%.2fG", size / (double) (1L << 30));
        if (size >= 1L << 20) return String.format(Locale.US, "%.2fM", size / (double) (1L << 20));
        if (size >= 1L << 10) return String.format(Locale.US, "%.2fK", size / (double) (1L << 10));
        return size + "B";
    }

    /** For example 75 gives "00:01:15". */
    public static String secToTime(int sec) {
        return String.format(Locale.US, "%02d:%02d:%02d", sec / 3600, sec / 60 % 60, sec % 60);
    }

    public static Uri getVideoContentUri(Context context, File file) {
        return getContentUri(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, file);
    }

    public static Uri getImageContentUri(Context context, File file) {
        return getContentUri(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, file);
    }

    /**
     * The media store's entry for the file, found by its name, since the store keeps its copy
     * under a path of its own; a file it lacks is copied into it.
     */
    private static Uri getContentUri(Context context, Uri table, File file) {
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(table, new String[] {MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DISPLAY_NAME + "=?", new String[] {file.getName()}, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                return Uri.withAppendedPath(table, String.valueOf(cursor.getLong(0)));
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        Uri uri = resolver.insert(table, values);
        try (OutputStream out = resolver.openOutputStream(uri)) {
            Files.copy(file.toPath(), out);
        } catch (IOException e) {
            GLog.d("GlobalParams", "cannot copy " + file + ": " + e);
        }
        return uri;
    }
}
