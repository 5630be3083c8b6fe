/*
 * Immutable record of one audio or video item, holding display-ready text. The full constructor
 * passes every text field through clean, which swaps null, blank or "<unknown>" for a fallback
 * label, and derives folderName from the cleaned folderPath; the shorter constructors pass null
 * for artwork and path. withEditedTags and withArtwork return new instances instead of changing
 * this one.
 */
package com.leo.reproductor;

import android.net.Uri;

import java.util.Locale;

final class MediaTrack {
    final long id;
    final Uri uri;
    final String title;
    final String artist;
    final String album;
    final String genre;
    final long durationMs;
    final String mimeType;
    final boolean video;
    final long dateAdded;
    final Uri artworkUri;
    final String folderPath;
    final String folderName;

    MediaTrack(
            long id,
            Uri uri,
            String title,
            String artist,
            String album,
            String genre,
            long durationMs,
            String mimeType,
            boolean video,
            long dateAdded
    ) {
        this(id, uri, title, artist, album, genre, durationMs, mimeType, video, dateAdded, null, null);
    }

    MediaTrack(
            long id,
            Uri uri,
            String title,
            String artist,
            String album,
            String genre,
            long durationMs,
            String mimeType,
            boolean video,
            long dateAdded,
            Uri artworkUri
    ) {
        this(id, uri, title, artist, album, genre, durationMs, mimeType, video, dateAdded, artworkUri, null);
    }

    MediaTrack(
            long id,
            Uri uri,
            String title,
            String artist,
            String album,
            String genre,
            long durationMs,
            String mimeType,
            boolean video,
            long dateAdded,
            Uri artworkUri,
            String folderPath
    ) {
        this.id = id;
        this.uri = uri;
        // The fallback title depends on the video flag, so a missing title gets a different label
        // for videos than for songs.
        this.title = clean(title, video ? "Video sin titulo" : "Cancion sin titulo");
        this.artist = clean(artist, "Artista desconocido");
        this.album = clean(album, "Album desconocido");
        this.genre = clean(genre, "Sin genero");
        this.durationMs = durationMs;
        this.mimeType = clean(mimeType, "");
        this.video = video;
        this.dateAdded = dateAdded;
        this.artworkUri = artworkUri;
        this.folderPath = clean(folderPath, "Ubicacion desconocida");
        // This must run after folderPath is assigned, because a missing path has already become
        // the fallback label, which folderNameFrom turns into its own unknown-folder label.
        this.folderName = folderNameFrom(this.folderPath);
    }

    String subtitle() {
        return video ? "Video • " + durationLabel() : artist + " • " + album + " • " + durationLabel();
    }

    String sourceLabel() {
        String normalizedPath = folderPath.replace('\\', '/');
        // Backslashes become slashes before matching, so both "Download/Xplay/" and a
        // backslash-separated path to that folder count as downloaded; any other location is
        // local.
        return normalizedPath.contains("Download/Xplay") ? "Descargado" : "Local";
    }

    String durationLabel() {
        // Negative durations clamp to zero. For example, 3,725,000 ms is 3725 s, which gives 1 h 2
        // min 5 s and "1:02:05", while 65,000 ms has no hours and gives "1:05".
        long totalSeconds = Math.max(0L, durationMs / 1000L);
        long hours = totalSeconds / 3600L;
        long minutes = (totalSeconds % 3600L) / 60L;
        long seconds = totalSeconds % 60L;
        return hours > 0 ? String.format(Locale.ROOT, "%d:%02d:%02d", hours, minutes, seconds) : String.format(Locale.ROOT, "%d:%02d", minutes, seconds);
    }

    /**
     * Null or blank arguments keep the current value. Other arguments are trimmed and then pass
     * through clean again, so an edited "<unknown>" still becomes the fallback label.
     */
    MediaTrack withEditedTags(String title, String artist, String album, String genre) {
        return new MediaTrack(
                id,
                uri,
                firstUseful(title, this.title),
                firstUseful(artist, this.artist),
                firstUseful(album, this.album),
                firstUseful(genre, this.genre),
                durationMs,
                mimeType,
                video,
                dateAdded,
                artworkUri,
                folderPath
        );
    }

    MediaTrack withArtwork(Uri albumArtwork) {
        return new MediaTrack(
                id,
                uri,
                title,
                artist,
                album,
                genre,
                durationMs,
                mimeType,
                video,
                dateAdded,
                albumArtwork,
                folderPath
        );
    }

    String artworkKey() {
        // Appends the artwork URI so the key changes when only the artwork changes, while
        // stableKey, built from the content URI alone, stays fixed; with no artwork the key ends
        // in a bare "|".
        return stableKey() + "|" + (artworkUri == null ? "" : artworkUri.toString());
    }

    String stableKey() {
        return uri.toString();
    }

    private static String clean(String value, String fallback) {
        if (value == null) return fallback;
        String trimmed = value.trim();
        // The "<unknown>" check runs on the trimmed text and ignores case, so " <UNKNOWN> " also
        // gets the fallback.
        return trimmed.isEmpty() || "<unknown>".equalsIgnoreCase(trimmed) ? fallback : trimmed;
    }

    private static String firstUseful(String value, String fallback) {
        if (value == null || value.trim().isEmpty()) return fallback;
        return value.trim();
    }

    private static String folderNameFrom(String path) {
        if (path == null || path.trim().isEmpty() || "Ubicacion desconocida".equals(path)) {
            return "Carpeta desconocida";
        }
        // For example, "Music/Albums/" loses its trailing slash and yields "Albums", a path with
        // no slash is returned whole, and "/" leaves an empty segment that gives the
        // unknown-folder label.
        String normalized = path.replace('\\', '/');
        if (normalized.endsWith("/")) normalized = normalized.substring(0, normalized.length() - 1);
        int slash = normalized.lastIndexOf('/');
        String name = slash >= 0 ? normalized.substring(slash + 1) : normalized;
        return name.trim().isEmpty() ? "Carpeta desconocida" : name;
    }
}
