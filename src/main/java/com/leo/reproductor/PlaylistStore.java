/*
 * Keeps named playlists and their entries in a local SQLite database with two tables, storing each
 * track's URI and metadata instead of the media itself. Entries carry a position that grows within
 * each playlist and sets the order in which tracks are rebuilt on reading. Each method gets the
 * readable or writable database from the helper when called. Callers close the store when done, as
 * PlaybackService does with try-with-resources.
 */
package com.leo.reproductor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/** Listas persistidas localmente; nunca copian ni duplican archivos multimedia. */
final class PlaylistStore extends SQLiteOpenHelper {
    PlaylistStore(Context context) {
        // Version 1 of a fixed file name; opening with a higher version reaches onUpgrade.
        super(context, "reproductor_playlists.db", null, 1);
    }

    @Override public void onCreate(SQLiteDatabase db) {
        // Playlist names must be unique, which createPlaylist relies on to turn a duplicate into a
        // no-op.
        db.execSQL("CREATE TABLE playlists ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "name TEXT NOT NULL UNIQUE,"
                + "created_at INTEGER NOT NULL)");
        // Each entry copies the track's metadata, so a playlist can be listed without rescanning.
        // position orders the entries within their playlist.
        db.execSQL("CREATE TABLE playlist_items ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "playlist_id INTEGER NOT NULL,"
                + "uri TEXT NOT NULL,"
                + "title TEXT NOT NULL,"
                + "artist TEXT NOT NULL,"
                + "album TEXT NOT NULL,"
                + "genre TEXT NOT NULL,"
                + "duration_ms INTEGER NOT NULL,"
                + "mime_type TEXT NOT NULL,"
                + "is_video INTEGER NOT NULL,"
                + "position INTEGER NOT NULL,"
                + "FOREIGN KEY(playlist_id) REFERENCES playlists(id) ON DELETE CASCADE)");
    }

    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Cambia esta versión solo con una migración que preserve los datos del usuario.
        throw new IllegalStateException("Se requiere una migracion que preserve las listas: "
                + oldVersion + " -> " + newVersion);
    }

    long createPlaylist(String name) {
        ContentValues values = new ContentValues();
        // The name is trimmed before storing. A duplicate name is ignored because of
        // CONFLICT_IGNORE, and the insert then returns -1 instead of a row id.
        values.put("name", name.trim());
        values.put("created_at", System.currentTimeMillis());
        return getWritableDatabase().insertWithOnConflict("playlists", null, values,
                SQLiteDatabase.CONFLICT_IGNORE);
    }

    List<Playlist> playlists() {
        ArrayList<Playlist> result = new ArrayList<>();
        // The LEFT JOIN keeps empty playlists with a count of 0. Results are sorted by name
        // without regard to case.
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT p.id, p.name, COUNT(i.id) AS item_count"
                        + " FROM playlists p"
                        + " LEFT JOIN playlist_items i ON p.id = i.playlist_id"
                        + " GROUP BY p.id, p.name"
                        + " ORDER BY p.name COLLATE NOCASE", null)) {
            while (cursor.moveToNext()) {
                result.add(new Playlist(cursor.getLong(0), cursor.getString(1),
                        cursor.getInt(2)));
            }
        }
        return result;
    }

    void addTrack(long playlistId, MediaTrack track) {
        // Returns early if this playlist already has a row whose uri column equals the track's
        // stable key.
        try (Cursor existing = getReadableDatabase().query("playlist_items",
                new String[]{"id"}, "playlist_id=? AND uri=?",
                new String[]{String.valueOf(playlistId), track.stableKey()}, null, null, null)) {
            if (existing.moveToFirst()) return;
        }
        int position = 0;
        // The next position is the highest so far plus one. COALESCE makes an empty playlist start
        // at 0, and positions 0, 1 and 2 lead to 3.
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT COALESCE(MAX(position), -1) + 1 FROM playlist_items"
                        + " WHERE playlist_id = ?", new String[]{String.valueOf(playlistId)})) {
            if (cursor.moveToFirst()) position = cursor.getInt(0);
        }
        ContentValues values = new ContentValues();
        values.put("playlist_id", playlistId);
        values.put("uri", track.uri.toString());
        values.put("title", track.title);
        values.put("artist", track.artist);
        values.put("album", track.album);
        values.put("genre", track.genre);
        values.put("duration_ms", track.durationMs);
        values.put("mime_type", track.mimeType);
        values.put("is_video", track.video ? 1 : 0);
        values.put("position", position);
        getWritableDatabase().insert("playlist_items", null, values);
    }

    void removeTrack(long playlistId, MediaTrack track) {
        // Matches rows in this playlist by either row id or URI, so one call can remove several
        // entries that share a URI.
        getWritableDatabase().delete("playlist_items",
                "playlist_id = ? AND (id = ? OR uri = ?)",
                new String[]{String.valueOf(playlistId), String.valueOf(track.id),
                        track.uri.toString()});
    }

    /**
     * Rows come back in position order, and each track's id is the row id that removeTrack matches
     * against.
     */
    List<MediaTrack> tracksFor(long playlistId) {
        ArrayList<MediaTrack> result = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().query("playlist_items",
                new String[]{"id", "uri", "title", "artist", "album", "genre",
                        "duration_ms", "mime_type", "is_video", "position"},
                "playlist_id = ?", new String[]{String.valueOf(playlistId)},
                null, null, "position ASC")) {
            while (cursor.moveToNext()) {
                // Column indexes 0 to 9 follow the order of the projection above.
                result.add(new MediaTrack(cursor.getLong(0), Uri.parse(cursor.getString(1)),
                        cursor.getString(2), cursor.getString(3), cursor.getString(4),
                        cursor.getString(5), cursor.getLong(6), cursor.getString(7),
                        cursor.getInt(8) == 1, cursor.getLong(9)));
            }
        }
        return result;
    }

    void removeEverywhere(Uri uri) {
        // Comparison goes through MediaIdentity.key, so URIs that key the same match. Each delete
        // then removes rows by the exact stored URI string, in every playlist.
        String needle = MediaIdentity.key(uri);
        for (Playlist playlist : playlists()) {
            for (MediaTrack track : tracksFor(playlist.id)) {
                if (MediaIdentity.key(track.uri).equals(needle)) {
                    getWritableDatabase().delete("playlist_items", "uri=?",
                            new String[]{track.uri.toString()});
                }
            }
        }
    }

    static final class Playlist {
        /**
         * count is the number of entries, taken from the join in playlists().
         */
        final long id; final String name; final int count;
        Playlist(long id, String name, int count) {
            this.id = id; this.name = name; this.count = count;
        }
    }
}
