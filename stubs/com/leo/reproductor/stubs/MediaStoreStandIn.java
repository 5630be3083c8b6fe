// Stand-in for the device's MediaStore provider (a host here): serves the audio files listed in
// <folder>/index.tsv, their album art, Downloads entries (kept in memory) and the API 30+ delete request.
package com.leo.reproductor.stubs;

import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaStoreStandIn extends ContentProvider {
    public static final String CONFIRM_DELETE = "com.leo.reproductor.stubs.CONFIRM_DELETE";

    // Columns of index.tsv, in order.
    private static final List<String> TSV = Arrays.asList("_id", "file", "title", "artist", "album",
            "album_id", "genre", "duration", "mime_type", "date_added", "relative_path", "is_music");
    private static final List<String> LONGS = Arrays.asList("_id", "album_id", "duration", "date_added", "is_music");
    private static final String[] AUDIO_COLUMNS = {"_id", "title", "artist", "album", "album_id", "genre",
            "duration", "mime_type", "date_added", "relative_path", "is_music"};
    private static final List<String> EXTRA_COLUMNS = Arrays.asList("_data", "_display_name", "_size");
    private static final List<String> DOWNLOAD_COLUMNS =
            Arrays.asList("is_pending", "_size", "_display_name", "mime_type", "relative_path");

    private File folder;
    private final Map<Long, ContentValues> downloads = new HashMap<>();
    private long nextDownload = 1;

    @Override
    public boolean onCreate() {
        String path = System.getProperty("xplay.media.folder");
        folder = path != null ? new File(path) : new File(getContext().getFilesDir(), "media-standin");
        folder.mkdirs();
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        if (collection(uri).equals("downloads")) {
            String[] columns = projection != null ? projection : DOWNLOAD_COLUMNS.toArray(new String[0]);
            for (String column : columns) {
                if (!DOWNLOAD_COLUMNS.contains(column)) throw new IllegalArgumentException("Unknown column " + column);
            }
            MatrixCursor cursor = new MatrixCursor(columns);
            ContentValues entry = download(uri);
            if (entry == null) return cursor;
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++)
                row[i] = columns[i].equals("_size") ? downloadFile(entry).length() : entry.get(columns[i]);
            cursor.addRow(row);
            return cursor;
        }
        if (!collection(uri).equals("media")) throw new IllegalArgumentException("Unsupported uri " + uri);
        // Real MediaStore accepts any SQL selection with its arguments. This stub accepts only
        // is_music!=0, ignores args, and throws on anything else.
        if (selection != null && !selection.replace(" ", "").equals("is_music!=0"))
            throw new IllegalArgumentException("Unsupported selection " + selection);
        // Any order that begins with title sorts ascending by title, ignoring case, even when DESC
        // is given; real MediaStore applies the SQL order as written.
        if (sortOrder != null && !sortOrder.startsWith("title"))
            throw new IllegalArgumentException("Unsupported order " + sortOrder);
        List<String[]> rows = rows();
        if (uri.getPathSegments().size() > 3) rows.removeIf(line -> Long.parseLong(line[0]) != id(uri));
        if (selection != null) rows.removeIf(line -> Long.parseLong(line[11]) == 0);
        if (sortOrder != null) rows.sort((a, b) -> a[2].compareToIgnoreCase(b[2]));
        String[] columns = projection != null ? projection : AUDIO_COLUMNS;
        for (String column : columns) {
            if (column.equals("file") || !TSV.contains(column) && !EXTRA_COLUMNS.contains(column))
                throw new IllegalArgumentException("Unknown column " + column);
        }
        MatrixCursor cursor = new MatrixCursor(columns);
        for (String[] line : rows) {
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) row[i] = value(line, columns[i]);
            cursor.addRow(row);
        }
        return cursor;
    }

    private Object value(String[] line, String column) {
        File file = new File(folder, line[1]);
        if (column.equals("_data")) return file.getPath();
        if (column.equals("_display_name")) return file.getName();
        if (column.equals("_size")) return file.length();
        int index = TSV.indexOf(column);
        return LONGS.contains(column) ? (Object) Long.parseLong(line[index]) : line[index];
    }

    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = null;
        if (collection(uri).equals("downloads") && download(uri) != null) {
            file = downloadFile(download(uri));
            file.getParentFile().mkdirs();
        } else if (collection(uri).equals("albumart") && uri.getPathSegments().size() == 4) {
            for (String extension : new String[] {".png", ".jpg"}) {
                File art = new File(folder, "albumart-" + uri.getLastPathSegment() + extension);
                if (art.exists() && file == null) file = art;
            }
        } else if (item(uri) != null) {
            file = new File(folder, item(uri)[1]);
        }
        if (file == null) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public synchronized String getType(Uri uri) {
        if (download(uri) != null) return download(uri).getAsString("mime_type");
        return item(uri) != null ? item(uri)[8] : null;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        // Only downloads can be inserted here, and entries live only in this provider's memory
        // map. Real MediaStore also inserts audio and keeps its rows in a database.
        if (!collection(uri).equals("downloads") || uri.getPathSegments().size() != 2)
            throw new IllegalArgumentException("Unsupported insert " + uri);
        long id = nextDownload++;
        downloads.put(id, new ContentValues(values));
        return uri.buildUpon().appendPath(String.valueOf(id)).build();
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] args) {
        // Only downloads entries are updated, and audio items return 0, where real MediaStore
        // updates the row.
        if (download(uri) == null) return 0;
        download(uri).putAll(values);
        return 1;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] args) {
        if (download(uri) != null) {
            downloadFile(downloads.remove(id(uri))).delete();
            return 1;
        }
        String[] line = item(uri);
        if (line == null) return 0;
        // The audio file and its index.tsv line are removed at once with no permission check. On
        // API 30 and later, real MediaStore refuses to delete other apps' files without a
        // user-approved delete request.
        new File(folder, line[1]).delete();
        List<String> kept = new ArrayList<>();
        for (String text : lines()) if (text.startsWith("#") || !text.split("\t")[0].trim().equals(line[0])) kept.add(text);
        try {
            Files.write(new File(folder, "index.tsv").toPath(), kept, StandardCharsets.UTF_8);
        } catch (IOException error) {
            throw new IllegalStateException(error);
        }
        return 1;
    }

    // MediaStore.createDeleteRequest(resolver, uris) sends call("create_delete_request", null,
    // {clip_data: ClipData of the uris, content_values: null}) and reads the PendingIntent under "result".
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"create_delete_request".equals(method)) return super.call(method, arg, extras);
        ClipData clip = extras.getParcelable("clip_data", ClipData.class);
        String[] uris = new String[clip.getItemCount()];
        for (int i = 0; i < uris.length; i++) uris[i] = clip.getItemAt(i).getUri().toString();
        // Real MediaStore returns a PendingIntent for a system confirmation dialog. This one
        // targets the CONFIRM_DELETE action instead, and nothing is deleted until confirm runs
        // with that intent.
        Intent intent = new Intent(CONFIRM_DELETE).putExtra("uris", uris);
        Bundle result = new Bundle();
        result.putParcelable("result", PendingIntent.getActivity(getContext(), 0, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return result;
    }

    // What the system does once the user confirms a delete request: deletes each of its uris.
    public static void confirm(Context context, Intent confirmation) {
        String[] uris = confirmation.getStringArrayExtra("uris");
        if (uris == null) return;
        for (String uri : uris) context.getContentResolver().delete(Uri.parse(uri), null, null);
    }

    private List<String> lines() {
        File index = new File(folder, "index.tsv");
        try {
            return index.exists() ? Files.readAllLines(index.toPath(), StandardCharsets.UTF_8) : new ArrayList<>();
        } catch (IOException error) {
            throw new IllegalStateException(error);
        }
    }

    private List<String[]> rows() {
        List<String[]> rows = new ArrayList<>();
        for (String text : lines()) {
            if (text.trim().isEmpty() || text.startsWith("#")) continue;
            String[] cells = Arrays.copyOf(text.split("\t", -1), TSV.size());
            for (int i = 0; i < cells.length; i++) {
                cells[i] = cells[i] == null ? "" : cells[i].trim();
                if (cells[i].isEmpty() && LONGS.contains(TSV.get(i))) cells[i] = "0";
            }
            rows.add(cells);
        }
        return rows;
    }

    // The index row of content://media/<volume>/audio/media/<id>, or null.
    private String[] item(Uri uri) {
        if (!collection(uri).equals("media") || uri.getPathSegments().size() != 4) return null;
        for (String[] line : rows()) if (Long.parseLong(line[0]) == id(uri)) return line;
        return null;
    }

    // The entry of content://media/<volume>/downloads/<id>, or null.
    private ContentValues download(Uri uri) {
        boolean item = collection(uri).equals("downloads") && uri.getPathSegments().size() == 3;
        return item ? downloads.get(id(uri)) : null;
    }

    private File downloadFile(ContentValues entry) {
        String relative = entry.getAsString("relative_path");
        File parent = relative != null ? new File(folder, "downloads/" + relative) : new File(folder, "downloads");
        return new File(parent, entry.getAsString("_display_name"));
    }

    private static long id(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && last.matches("\\d+") ? Long.parseLong(last) : -1;
    }

    // "media" or "albumart" for <volume>/audio/..., "downloads" for <volume>/downloads/...; else "".
    private static String collection(Uri uri) {
        List<String> path = uri.getPathSegments();
        if (path.size() >= 2 && path.get(1).equals("downloads")) return "downloads";
        return path.size() >= 3 && path.get(1).equals("audio") ? path.get(2) : "";
    }
}
