/*
 * Keeps the YouTube videos the user played or saved in one SQLite table keyed by video id, with
 * resume position, last watch time and favorite flag. id extracts the 11-character video id from a
 * link, and save, position and favorite all key rows by it. save must create a row first, because
 * position and favorite only update existing rows and change nothing for an unknown id. get and
 * all read rows back through query as YouTubeVideo objects, most recent activity first.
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
import java.util.Locale;

/** Historial, posicion y favoritos de los videos de YouTube. */
final class YouTubeStore extends SQLiteOpenHelper {
    YouTubeStore(Context context) {
        super(context, "reproductor_youtube.db", null, 1);
    }

    @Override public void onCreate(SQLiteDatabase db) {
        // watched holds the time in milliseconds of the last play, or 0 if never played.
        // updated_at holds the time of the last save or favorite change, and query sorts by the
        // later of the two.
        db.execSQL("CREATE TABLE youtube_refs ("
                + "id TEXT PRIMARY KEY,"
                + "url TEXT NOT NULL,"
                + "title TEXT NOT NULL,"
                + "channel TEXT NOT NULL,"
                + "thumbnail TEXT NOT NULL,"
                + "position INTEGER NOT NULL DEFAULT 0,"
                + "watched INTEGER NOT NULL DEFAULT 0,"
                + "favorite INTEGER NOT NULL DEFAULT 0,"
                + "updated_at INTEGER NOT NULL)");
    }

    /**
     * Any version change throws, so the store fails to open rather than losing history; raising
     * the version in the constructor needs a migration here first.
     */
    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        throw new IllegalStateException("Se requiere una migracion que preserve el historial: "
                + oldVersion + " -> " + newVersion);
    }

    /** The video id of a YouTube link: watch?v=, shorts/ and youtu.be/ links. */
    static String id(String url) {
        // A null link becomes an empty string and surrounding blanks are trimmed, so a null or
        // blank input fails with the same IllegalArgumentException as any other non-video link.
        Uri uri = Uri.parse(url == null ? "" : url.trim());
        String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
        String path = uri.getPath() == null ? "" : uri.getPath();
        String id = null;
        if (host.equals("youtu.be")) id = path.length() > 1 ? path.substring(1) : null;
        else if (host.equals("youtube.com") || host.equals("www.youtube.com") || host.equals("m.youtube.com")
                || host.equals("music.youtube.com")) {
            // Watch links take the v query parameter, and shorts take everything after the 8
            // characters of "/shorts/". A trailing slash, as in /shorts/abcdefghijk/, gives 12
            // characters and is rejected; hosts other than these four exact names are rejected
            // too.
            if (path.equals("/watch")) id = uri.getQueryParameter("v");
            else if (path.startsWith("/shorts/")) id = path.substring(8);
        }
        // Every accepted id is exactly 11 letters, digits, underscores or hyphens. Other hosts,
        // other paths and a missing v parameter all end here.
        if (id == null || !id.matches("[A-Za-z0-9_-]{11}")) {
            throw new IllegalArgumentException("El enlace no es un video de YouTube");
        }
        return id;
    }

    YouTubeVideo get(String id) {
        List<YouTubeVideo> found = query("id = ?", new String[]{id});
        return found.isEmpty() ? null : found.get(0);
    }

    List<YouTubeVideo> all(boolean favoritesOnly) {
        // A null selection returns every row.
        return query(favoritesOnly ? "favorite = 1" : null, null);
    }

    void save(DownloadableRemoteMedia media, boolean watched) {
        // id throws for a source that is not a YouTube video link, so nothing is written in that
        // case.
        String id = id(media.source);
        ContentValues values = new ContentValues();
        values.put("url", media.source);
        values.put("title", media.title);
        values.put("channel", media.channel);
        values.put("thumbnail", media.thumbnail);
        values.put("updated_at", System.currentTimeMillis());
        // watched stores the current time, not 1, and is written only when true. Saving with false
        // therefore keeps the earlier watch time.
        if (watched) values.put("watched", System.currentTimeMillis());
        SQLiteDatabase db = getWritableDatabase();
        // Update first and insert only when no row matched. An existing row keeps its position,
        // favorite and watched values, while a new row takes the column defaults of 0; position is
        // never in values, so save never resets it.
        if (db.update("youtube_refs", values, "id = ?", new String[]{id}) == 0) {
            values.put("id", id);
            db.insert("youtube_refs", null, values);
        }
    }

    void position(String id, long position) {
        ContentValues values = new ContentValues();
        // Negative positions are stored as 0. For an id with no row the update matches nothing and
        // the position is dropped.
        values.put("position", Math.max(0, position));
        getWritableDatabase().update("youtube_refs", values, "id = ?", new String[]{id});
    }

    void favorite(String id, boolean favorite) {
        ContentValues values = new ContentValues();
        values.put("favorite", favorite ? 1 : 0);
        // Touching updated_at moves the video up in query order whenever its favorite flag
        // changes.
        values.put("updated_at", System.currentTimeMillis());
        getWritableDatabase().update("youtube_refs", values, "id = ?", new String[]{id});
    }

    private List<YouTubeVideo> query(String selection, String[] arguments) {
        List<YouTubeVideo> videos = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().query("youtube_refs", new String[]{"url", "title", "channel",
                        "thumbnail", "watched", "position", "favorite"}, selection, arguments, null, null,
                "MAX(watched, updated_at) DESC")) {
            while (cursor.moveToNext()) {
                // The getters read by index in the projection's order, and favorite is true only
                // for a stored 1.
                videos.add(new YouTubeVideo(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                        cursor.getString(3), cursor.getLong(4), cursor.getLong(5), cursor.getInt(6) == 1));
            }
        }
        return videos;
    }
}
