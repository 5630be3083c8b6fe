/*
 * Keeps per-track user data in a local SQLite database keyed by each track's stableKey: edited
 * tags, LRC lyrics, replay gain, and a generic key/value settings table. The settings table also
 * carries entries named by prefix. Keys starting with artwork_ map a track key to an artwork URI,
 * keys starting with liked_ hold on/off flags, and recent_tracks holds a newline-separated list of
 * keys. Callers pass in the current track list and get back copies decorated with overrides, or
 * lists filtered and ordered by likes and play history. Every write replaces any existing row with
 * the same key.
 */
package com.leo.reproductor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class FeatureStore extends SQLiteOpenHelper {
    static final String THEME_LIGHT = "light";
    static final String THEME_DARK = "dark";
    static final String THEME_AMOLED = "amoled";
    static final String THEME_CUSTOM = "custom";

    FeatureStore(Context context) {
        // onUpgrade throws for any version change, so raising this version without writing a
        // migration makes the database fail to open.
        super(context, "reproductor_features.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Each uri column stores MediaTrack.stableKey values, so all lookups below must use that
        // same key.
        db.execSQL("CREATE TABLE tag_overrides (uri TEXT PRIMARY KEY,title TEXT,artist TEXT,album TEXT,genre TEXT,updated_at INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE lyrics (uri TEXT PRIMARY KEY,lrc TEXT NOT NULL,updated_at INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE replay_gain (uri TEXT PRIMARY KEY,gain REAL NOT NULL)");
        db.execSQL("CREATE TABLE settings (key TEXT PRIMARY KEY,value TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Refuses any schema change instead of recreating the tables, so stored edits, likes and
        // history are never dropped by an upgrade.
        throw new IllegalStateException("Se requiere una migracion que preserve los datos: " +
                oldVersion + " -> " + newVersion);
    }

    /**
     * Reads every artwork and tag-override row into maps with two full scans, then builds a new
     * list of the same size and order. Tags are applied first, then artwork on top, so a track can
     * receive either, both or neither.
     */
    List<MediaTrack> applyTagOverrides(List<MediaTrack> tracks) {
        Map<String, EditedTags> map = new HashMap<>();
        Map<String, android.net.Uri> artworks = new HashMap<>();
        try (Cursor cursor = getReadableDatabase().query(
                "settings", new String[]{"key", "value"},
                "substr(key,1,8)='artwork_'", null, null, null, null)) {
            while (cursor.moveToNext()) {
                artworks.put(cursor.getString(0).substring(8),
                        android.net.Uri.parse(cursor.getString(1)));
            }
        }
        try (Cursor cursor = getReadableDatabase().query(
                "tag_overrides", new String[]{"uri", "title", "artist", "album", "genre"},
                null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                map.put(cursor.getString(0), new EditedTags(cursor.getString(1), cursor.getString(2),
                        cursor.getString(3), cursor.getString(4)));
            }
        }
        List<MediaTrack> edited = new ArrayList<>(tracks.size());
        for (MediaTrack track : tracks) {
            EditedTags tags = map.get(track.stableKey());
            MediaTrack updated = tags == null ? track : track.withEditedTags(
                    tags.title, tags.artist, tags.album, tags.genre);
            // Artwork is checked independently of tag overrides, so a track with only a custom
            // cover still gets it.
            if (artworks.containsKey(track.stableKey())) {
                updated = updated.withArtwork(artworks.get(track.stableKey()));
            }
            edited.add(updated);
        }
        return edited;
    }

    /**
     * Falls back to the track's current fields when no override row exists, so callers always get
     * a filled EditedTags to edit.
     */
    EditedTags editedTagsFor(MediaTrack track) {
        try (Cursor cursor = getReadableDatabase().query("tag_overrides",
                new String[]{"title", "artist", "album", "genre"}, "uri = ?",
                new String[]{track.stableKey()}, null, null, null)) {
            if (cursor.moveToFirst()) {
                return new EditedTags(cursor.getString(0), cursor.getString(1),
                        cursor.getString(2), cursor.getString(3));
            }
            return new EditedTags(track.title, track.artist, track.album, track.genre);
        }
    }

    void saveTags(MediaTrack track, String title, String artist, String album, String genre) {
        ContentValues values = new ContentValues();
        values.put("uri", track.stableKey());
        values.put("title", title);
        values.put("artist", artist);
        values.put("album", album);
        values.put("genre", genre);
        values.put("updated_at", System.currentTimeMillis());
        // Replacing the whole row means every field is overwritten, so passing null for one field
        // clears an earlier edit of it.
        getWritableDatabase().insertWithOnConflict("tag_overrides", null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    void saveLyrics(MediaTrack track, String lrc) {
        ContentValues values = new ContentValues();
        values.put("uri", track.stableKey());
        values.put("lrc", lrc);
        values.put("updated_at", System.currentTimeMillis());
        getWritableDatabase().insertWithOnConflict("lyrics", null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    String lyricsFor(MediaTrack track) {
        if (track == null) return "";
        try (Cursor cursor = getReadableDatabase().query("lyrics", new String[]{"lrc"},
                "uri = ?", new String[]{track.stableKey()}, null, null, null)) {
            // A missing row yields an empty string rather than null.
            return cursor.moveToFirst() ? cursor.getString(0) : "";
        }
    }

    void saveReplayGain(MediaTrack track, float gain) {
        ContentValues values = new ContentValues();
        values.put("uri", track.stableKey());
        values.put("gain", gain);
        getWritableDatabase().insertWithOnConflict("replay_gain", null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    float replayGainFor(MediaTrack track) {
        if (track == null) return 1f;
        try (Cursor cursor = getReadableDatabase().query("replay_gain", new String[]{"gain"},
                "uri = ?", new String[]{track.stableKey()}, null, null, null)) {
            // The default of 1 applies both to a null track and to a track with no stored gain.
            return cursor.moveToFirst() ? cursor.getFloat(0) : 1f;
        }
    }

    void putSetting(String key, String value) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        getWritableDatabase().insertWithOnConflict("settings", null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    String setting(String key, String fallback) {
        try (Cursor cursor = getReadableDatabase().query("settings", new String[]{"value"},
                "key = ?", new String[]{key}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : fallback;
        }
    }

    boolean isLiked(MediaTrack track) {
        // An absent row counts as not liked through the "off" fallback.
        return track != null && "on".equals(setting("liked_" + track.stableKey(), "off"));
    }

    void setLiked(MediaTrack track, boolean liked) {
        // Unliking stores "off" instead of deleting the row, which is why likedKeys filters on
        // value='on'.
        if (track != null) putSetting("liked_" + track.stableKey(), liked ? "on" : "off");
    }

    Set<String> likedKeys() {
        Set<String> liked = new HashSet<>();
        // The prefix liked_ is six characters long, matching both the substr length and the
        // substring offset.
        try (Cursor cursor = getReadableDatabase().query("settings", new String[]{"key"},
                "substr(key,1,6)='liked_' AND value='on'", null, null, null, null)) {
            while (cursor.moveToNext()) liked.add(cursor.getString(0).substring(6));
        }
        return liked;
    }

    List<MediaTrack> likedTracks(List<MediaTrack> tracks) {
        List<MediaTrack> result = new ArrayList<>();
        Set<String> liked = likedKeys();
        // Keeps the order of the given list, not the order in which likes were made.
        for (MediaTrack track : tracks) if (liked.contains(track.stableKey())) {
            result.add(track);
        }
        return result;
    }

    /**
     * Moves the track to the front of a history of at most 40 keys. Re-putting a key into a
     * LinkedHashMap keeps its first position, so the just-played key stays first and its older
     * entry is dropped. For example, a stored b,a,c followed by playing a gives a,b,c.
     */
    void markPlayed(MediaTrack track) {
        if (track == null) return;
        LinkedHashMap<String, String> values = new LinkedHashMap<>();
        values.put(track.stableKey(), track.stableKey());
        String old = setting("recent_tracks", "");
        if (!old.isEmpty()) {
            for (String key : old.split("\\n")) {
                if (!key.trim().isEmpty()) values.put(key, key);
                // Stops reading the old list once 40 distinct keys are collected; the write loop
                // below caps the output at 40 as well.
                if (values.size() >= 40) break;
            }
        }
        StringBuilder builder = new StringBuilder();
        int count = 0;
        for (String key : values.keySet()) {
            if (count++ > 0) builder.append('\n');
            builder.append(key);
            if (count >= 40) break;
        }
        putSetting("recent_tracks", builder.toString());
    }

    /**
     * Returns tracks in most-recent-first order, skipping saved keys that match no track in the
     * given list, while those keys stay in storage.
     */
    List<MediaTrack> recentTracks(List<MediaTrack> tracks, int limit) {
        Map<String, MediaTrack> byKey = new HashMap<>();
        // If two tracks share a key, the later one in the list wins.
        for (MediaTrack track : tracks) byKey.put(track.stableKey(), track);
        List<MediaTrack> result = new ArrayList<>();
        String saved = setting("recent_tracks", "");
        if (!saved.isEmpty()) for (String key : saved.split("\\n")) {
            MediaTrack track = byKey.get(key);
            if (track != null) {
                result.add(track);
                if (result.size() >= limit) break;
            }
        }
        return result;
    }

    /**
     * Plain holder for one set of tag values; a field is null when a null was saved for it.
     */
    static final class EditedTags {
        final String title, artist, album, genre;
        EditedTags(String title, String artist, String album, String genre) {
            this.title = title; this.artist = artist; this.album = album; this.genre = genre;
        }
    }
}
