/*
 * Collects media URIs from incoming intents, reads each one into a MediaTrack and shares a track
 * with other apps. uris gathers candidates from an intent, read resolves the type, title, tags and
 * duration of one of them, and share builds a send intent that grants read access.
 */
package com.leo.reproductor;

import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.OpenableColumns;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

final class MediaImport {
    static List<Uri> uris(Intent intent) {
        // A linked set drops a URI that arrives through more than one of data, clip data and the
        // stream extra, while keeping first-seen order.
        LinkedHashSet<Uri> selected = new LinkedHashSet<>();
        if (intent.getData() != null) selected.add(intent.getData());
        if (intent.getClipData() != null) {
            for (int i = 0; i < intent.getClipData().getItemCount(); i++) {
                Uri uri = intent.getClipData().getItemAt(i).getUri();
                if (uri != null) selected.add(uri);
            }
        }
        if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
            // SEND_MULTIPLE carries a list in EXTRA_STREAM; any other action may carry a single
            // URI there.
            ArrayList<Uri> items = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (items != null) selected.addAll(items);
        } else {
            Uri item = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (item != null) selected.add(item);
        }
        return new ArrayList<>(selected);
    }

    static MediaTrack read(Context context, Uri uri) {
        String mime = context.getContentResolver().getType(uri);
        if (mime == null) {
            // With no type from the resolver, a .mp4 ending is taken as video and everything else
            // as MP3 audio.
            String path = uri.toString().toLowerCase(Locale.ROOT);
            mime = path.endsWith(".mp4") ? "video/mp4" : "audio/mpeg";
        }
        // Anything that is not audio or video is rejected before any metadata work.
        if (!mime.startsWith("audio/") && !mime.startsWith("video/")) {
            throw new IllegalArgumentException("Formato multimedia no compatible");
        }
        String title = "Archivo importado";
        // File URIs take the file name; other URIs ask the provider for a display name, and a
        // failing query keeps the default title.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            title = new File(uri.getPath()).getName();
        } else {
            try (Cursor cursor = context.getContentResolver().query(uri,
                    new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) title = cursor.getString(0);
            } catch (RuntimeException ignored) {
            }
        }
        String artist = null;
        String album = null;
        String genre = null;
        long durationMs = 0;
        // An embedded title tag, when present, replaces the name found above; a failure to open or
        // parse leaves the defaults, and a missing or non-numeric duration leaves 0.
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            retriever.setDataSource(context, uri);
            String metaTitle = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            if (metaTitle != null) title = metaTitle;
            artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            try {
                durationMs = Long.parseLong(
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            } catch (Exception ignored) {
            }
        } catch (Exception ignored) {
        }
        // The id is the hash of the URI string, so the same URI always maps to the same id; the
        // last value is the import time in seconds since the epoch.
        return new MediaTrack(uri.toString().hashCode(), uri, title, artist, album, genre,
                durationMs, mime, mime.startsWith("video/"), System.currentTimeMillis() / 1_000);
    }

    static void share(Context context, MediaTrack track) {
        Uri uri = track.uri;
        // File URIs are turned into content URIs through a FileProvider whose authority is the
        // package name plus .files.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".files",
                    new File(uri.getPath()));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(track.mimeType.isEmpty() ? "application/octet-stream" : track.mimeType);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.putExtra(Intent.EXTRA_TEXT, track.title + " · " + track.artist);
        // Clip data together with the read grant flag lets the chosen app open the shared URI.
        intent.setClipData(ClipData.newRawUri("Archivo multimedia", uri));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(intent, "Compartir archivo"));
    }
}
