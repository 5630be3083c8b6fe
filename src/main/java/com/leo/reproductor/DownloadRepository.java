/*
 * Stores download jobs in a single SQLite table and returns them as immutable Job snapshots.
 * insert() adds a row in the pendiente state. state() and progress() then change the row by id,
 * and get(), all() and completedTracks() read it back. recover() moves in-flight rows back to
 * pendiente. Every read goes through query(), which sorts newest first and maps columns into Job
 * by fixed position.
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

/** Cola de descargas persistida: una fila por trabajo, con su estado y su progreso. */
final class DownloadRepository extends SQLiteOpenHelper {
    DownloadRepository(Context context) {
        super(context, "reproductor_downloads.db", null, 1);
    }

    @Override public void onCreate(SQLiteDatabase db) {
        // total defaults to -1 for an unknown size, which the download screen shows as "?". output
        // stays empty until set, and completedTracks skips rows with an empty output.
        db.execSQL("CREATE TABLE downloads ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "source TEXT NOT NULL,"
                + "url TEXT NOT NULL,"
                + "audio_url TEXT NOT NULL DEFAULT '',"
                + "title TEXT NOT NULL,"
                + "variant TEXT NOT NULL,"
                + "video INTEGER NOT NULL,"
                + "mime TEXT NOT NULL,"
                + "state TEXT NOT NULL,"
                + "error TEXT NOT NULL DEFAULT '',"
                + "attempts INTEGER NOT NULL DEFAULT 0,"
                + "etag TEXT NOT NULL DEFAULT '',"
                + "output TEXT NOT NULL DEFAULT '',"
                + "bytes INTEGER NOT NULL DEFAULT 0,"
                + "total INTEGER NOT NULL DEFAULT -1,"
                + "speed INTEGER NOT NULL DEFAULT 0,"
                + "duration INTEGER NOT NULL DEFAULT 0,"
                + "created_at INTEGER NOT NULL)");
    }

    /**
     * Any version change throws instead of rebuilding the table, so raising the version number in
     * the constructor needs a real migration written here first.
     */
    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        throw new IllegalStateException("Se requiere una migracion que preserve las descargas: "
                + oldVersion + " -> " + newVersion);
    }

    /**
     * Returns the new row id, or -1 if SQLite rejects the insert. attempts, bytes, total, speed,
     * etag, output and error come from the schema defaults.
     */
    long insert(String source, String url, String audioUrl, String title, String variant, boolean video,
                String mime) {
        ContentValues values = new ContentValues();
        values.put("source", source);
        values.put("url", url);
        values.put("audio_url", audioUrl);
        values.put("title", title);
        values.put("variant", variant);
        values.put("video", video ? 1 : 0);
        values.put("mime", mime);
        values.put("state", "pendiente");
        values.put("created_at", System.currentTimeMillis());
        return getWritableDatabase().insert("downloads", null, values);
    }

    Job get(long id) {
        // id is a long, so putting it directly into the selection adds only digits. Returns null
        // when no row matches.
        List<Job> jobs = query("id = " + id);
        return jobs.isEmpty() ? null : jobs.get(0);
    }

    List<Job> all() {
        return query(null);
    }

    /**
     * The error column is NOT NULL, so pass an empty string, not null, when there is no error to
     * record.
     */
    void state(long id, String state, String error) {
        ContentValues values = new ContentValues();
        values.put("state", state);
        values.put("error", error);
        update(id, values);
    }

    void update(long id, ContentValues values) {
        getWritableDatabase().update("downloads", values, "id = ?", new String[]{String.valueOf(id)});
    }

    /**
     * Overwrites all three counters together. total may be -1 when the size is unknown, and the
     * download screen shows speed per second.
     */
    void progress(long id, long bytes, long total, long speed) {
        ContentValues values = new ContentValues();
        values.put("bytes", bytes);
        values.put("total", total);
        values.put("speed", speed);
        update(id, values);
    }

    void remove(long id) {
        getWritableDatabase().delete("downloads", "id = ?", new String[]{String.valueOf(id)});
    }

    /** Un proceso terminado a la fuerza deja trabajos a medias: vuelven a la cola. */
    void recover() {
        // Only the two in-flight states are reset; pausada, fallida and completada rows keep their
        // state. speed is zeroed because nothing is transferring, while bytes is left as it was.
        getWritableDatabase().execSQL("UPDATE downloads SET state = 'pendiente', speed = 0"
                + " WHERE state IN ('descargando', 'combinando')");
    }

    List<MediaTrack> completedTracks() {
        List<MediaTrack> tracks = new ArrayList<>();
        // Only finished jobs that recorded an output file become playable tracks. Each track's id
        // is the job id, and the output text is parsed as its URI.
        for (Job job : query("state = 'completada' AND output != ''")) {
            // createdAt is in milliseconds and is divided by 1000 for the track, for example
            // 1700000000123 becomes 1700000000.
            tracks.add(new MediaTrack(job.id, Uri.parse(job.output), job.title, null, null, null,
                    job.duration, job.mime, job.video, job.createdAt / 1_000, null, "Download/Xplay"));
        }
        return tracks;
    }

    private List<Job> query(String selection) {
        List<Job> jobs = new ArrayList<>();
        // The column order here must match the indices read in Job's constructor. Ordering by id
        // after created_at keeps jobs inserted in the same millisecond newest first.
        try (Cursor cursor = getReadableDatabase().query("downloads", new String[]{"id", "source", "url",
                        "audio_url", "title", "variant", "video", "mime", "state", "error", "attempts", "etag",
                        "output", "bytes", "total", "speed", "duration", "created_at"},
                selection, null, null, null, "created_at DESC, id DESC")) {
            while (cursor.moveToNext()) jobs.add(new Job(cursor));
        }
        return jobs;
    }

    /**
     * A read-only snapshot of one row; later changes need a fresh get() or all().
     */
    static final class Job {
        final long id;
        final String source, url, audioUrl, title, variant, mime, state, error, etag, output;
        final boolean video;
        final int attempts;
        final long bytes, total, speed, duration, createdAt;

        private Job(Cursor cursor) {
            id = cursor.getLong(0);
            source = cursor.getString(1);
            url = cursor.getString(2);
            audioUrl = cursor.getString(3);
            title = cursor.getString(4);
            variant = cursor.getString(5);
            // insert stores the flag as 1 or 0, so any other value reads as false.
            video = cursor.getInt(6) == 1;
            mime = cursor.getString(7);
            state = cursor.getString(8);
            error = cursor.getString(9);
            attempts = cursor.getInt(10);
            etag = cursor.getString(11);
            output = cursor.getString(12);
            bytes = cursor.getLong(13);
            total = cursor.getLong(14);
            speed = cursor.getLong(15);
            duration = cursor.getLong(16);
            createdAt = cursor.getLong(17);
        }

        /**
         * pendiente, descargando and combinando count as active, which are the same states
         * recover() resets except pendiente. The download screen uses this to choose between
         * Pausar/Cancelar and the other buttons.
         */
        boolean active() {
            return "pendiente".equals(state) || "descargando".equals(state) || "combinando".equals(state);
        }
    }
}
