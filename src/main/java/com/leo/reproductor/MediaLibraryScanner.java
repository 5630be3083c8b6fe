/*
 * Builds the list of music tracks from the device media store, and returns an empty list when the
 * audio read permission for the running API level is not granted. scan picks the permission and
 * sorts the result. scanAudio first tries a projection that includes a genre column and, if that
 * query throws, falls back to one without it. queryAudio reads each row by column position, so the
 * projection order and its offset must stay in step.
 */
package com.leo.reproductor;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

final class MediaLibraryScanner {
    private MediaLibraryScanner() {}

    static List<MediaTrack> scan(Context context) {
        List<MediaTrack> items = new ArrayList<>();
        String audioPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? Manifest.permission.READ_MEDIA_AUDIO
                : Manifest.permission.READ_EXTERNAL_STORAGE;

        if (context.checkSelfPermission(audioPermission) == PackageManager.PERMISSION_GRANTED) {
            scanAudio(context.getContentResolver(), items);
        }

        // Re-sorts by lower-cased title with Locale.ROOT so the order does not depend on the
        // provider's collation or the device locale; titles are never null here because MediaTrack
        // substitutes a fallback.
        items.sort(Comparator.comparing(track -> track.title.toLowerCase(Locale.ROOT)));
        return items;
    }

    private static void scanAudio(ContentResolver resolver, List<MediaTrack> items) {
        Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String dataColumn = pathColumn();
        // Column lists are joined with commas and split back into arrays, which works only while
        // no column name contains a comma.
        String withGenre = MediaStore.Audio.Media._ID + ","
                + MediaStore.Audio.Media.TITLE + ","
                + MediaStore.Audio.Media.ARTIST + ","
                + MediaStore.Audio.Media.ALBUM + ","
                + MediaStore.Audio.Media.ALBUM_ID + ","
                + MediaStore.Audio.Media.GENRE + ","
                + MediaStore.Audio.Media.DURATION + ","
                + MediaStore.Audio.Media.MIME_TYPE + ","
                + MediaStore.Audio.Media.DATE_ADDED + ","
                + dataColumn;
        String withoutGenre = MediaStore.Audio.Media._ID + ","
                + MediaStore.Audio.Media.TITLE + ","
                + MediaStore.Audio.Media.ARTIST + ","
                + MediaStore.Audio.Media.ALBUM + ","
                + MediaStore.Audio.Media.ALBUM_ID + ","
                + MediaStore.Audio.Media.DURATION + ","
                + MediaStore.Audio.Media.MIME_TYPE + ","
                + MediaStore.Audio.Media.DATE_ADDED + ","
                + dataColumn;
        try {
            queryAudio(resolver, collection, withGenre.split(","), items, true);
        } catch (RuntimeException ignored) {
            // Retry without the genre column if the query fails.
            queryAudio(resolver, collection, withoutGenre.split(","), items, false);
        }
    }

    private static void queryAudio(ContentResolver resolver, Uri collection, String[] projection, List<MediaTrack> items, boolean genreIncluded) {
        try (Cursor cursor = resolver.query(
                collection,
                projection,
                MediaStore.Audio.Media.IS_MUSIC + " != 0",
                null,
                MediaStore.Audio.Media.TITLE + " COLLATE NOCASE ASC"
        )) {
            // A null cursor leaves the list unchanged.
            if (cursor == null) return;
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                Uri uri = ContentUris.withAppendedId(collection, id);
                long albumId = cursor.getLong(4);
                Uri artworkUri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId);
                // With genre at index 5, every later column shifts by one: duration, MIME type,
                // date added and path sit at 6 to 9 instead of 5 to 8.
                int offset = genreIncluded ? 1 : 0;
                String path = cursor.getString(8 + offset);
                items.add(new MediaTrack(
                        id,
                        uri,
                        cursor.getString(1),
                        cursor.getString(2),
                        cursor.getString(3),
                        genreIncluded ? cursor.getString(5) : null,
                        cursor.getLong(5 + offset),
                        cursor.getString(6 + offset),
                        false,
                        cursor.getLong(7 + offset),
                        artworkUri,
                        path
                ));
            }
        }
    }

    /**
     * On Q and later the path comes from RELATIVE_PATH, a folder relative to the storage volume;
     * before Q it is the absolute file path in DATA, and MediaTrack's folder-name logic handles
     * either form.
     */
    private static String pathColumn() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? MediaStore.Audio.Media.RELATIVE_PATH
                : MediaStore.Audio.Media.DATA;
    }
}
