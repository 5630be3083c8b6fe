/*
 * Exposes the app's shared player to Android Auto and other media browsers as a browsable library
 * with a fixed root, four category folders, playlist folders and playable tracks. Browse and
 * search requests are computed on one background thread and answered through futures. Root, item
 * and search-result lookups answer at once from in-memory maps. Every track handed out is recorded
 * in the browsable map under its stable key, so item lookups and queue requests resolve only
 * tracks a controller has already browsed or found. Search takes two calls: onSearch fills the
 * result cache and notifies the browser, then onGetSearchResult pages through those results.
 */
package com.leo.reproductor;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Handler;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.session.DefaultMediaNotificationProvider;
import androidx.media3.session.LibraryResult;
import androidx.media3.session.MediaLibraryService;
import androidx.media3.session.MediaSession;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Punto de entrada para Android Auto y para controles externos que solicitan
 * biblioteca. La reproducción vive en PlaybackHub y se conecta por sesión.
 */
public final class PlaybackService extends MediaLibraryService {
    /**
     * Built in onCreate and set back to null in onDestroy; onGetSession returns whatever it holds
     * at that moment.
     */
    private MediaLibrarySession session;
    /**
     * A single worker thread runs every browse and search scan one after another, off the thread
     * that delivers the callbacks.
     */
    private final ExecutorService libraryExecutor = Executors.newSingleThreadExecutor();
    /**
     * Maps a stable key to each track returned by browse or search. Entries are only added or
     * overwritten and never removed, and they are what onGetItem and onAddMediaItems resolve
     * against.
     */
    private final Map<String, MediaTrack> browsable = new ConcurrentHashMap<>();
    /**
     * Maps the raw query text to its full result list. onSearch fills it and onGetSearchResult
     * reads it.
     */
    private final Map<String, List<MediaItem>> searchResults = new ConcurrentHashMap<>();

    @Override public void onCreate() {
        super.onCreate();
        PlaybackHub hub = PlaybackHub.get(this);
        setMediaNotificationProvider(new DefaultMediaNotificationProvider.Builder(this)
                .setNotificationId(1001)
                .build());
        // The session wraps the hub's player, so commands from any controller act on the same
        // player the rest of the app drives.
        session = new MediaLibrarySession.Builder(this, hub.player(), new MediaLibrarySession.Callback() {
            @Override public ListenableFuture<LibraryResult<MediaItem>> onGetLibraryRoot(
                    MediaLibrarySession session, MediaSession.ControllerInfo browser, LibraryParams params) {
                // The root's id "root" is the value onGetChildren checks to list the four
                // top-level folders.
                return Futures.immediateFuture(LibraryResult.ofItem(folder("root", "Xplay"), params));
            }

            @Override public ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> onGetChildren(
                    MediaLibrarySession session, MediaSession.ControllerInfo browser, String parentId,
                    int page, int pageSize, LibraryParams params) {
                // The future is filled later on libraryExecutor, so this callback returns without
                // waiting for the scan.
                SettableFuture<LibraryResult<ImmutableList<MediaItem>>> future = SettableFuture.create();
                libraryExecutor.execute(() -> {
                    try {
                        List<MediaItem> nodes = new ArrayList<>();
                        // Root children are fixed and need neither a scan nor a database.
                        if ("root".equals(parentId)) {
                            nodes.add(folder("songs", "Canciones"));
                            nodes.add(folder("favorites", "Favoritos"));
                            nodes.add(folder("recent", "Recientes"));
                            nodes.add(folder("playlists", "Listas"));
                        } else {
                            // Both stores are opened for each request and closed by
                            // try-with-resources once the node list is built.
                            try (FeatureStore features = new FeatureStore(PlaybackService.this);
                                 PlaylistStore playlists = new PlaylistStore(PlaybackService.this)) {
                                // The base list is the scanned library with tag overrides applied,
                                // followed by completed downloads. "favorites" and "recent" filter
                                // it, and "recent" passes 40 as its limit.
                                List<MediaTrack> base = features.applyTagOverrides(
                                        MediaLibraryScanner.scan(PlaybackService.this));
                                base.addAll(DownloadManager.get(PlaybackService.this)
                                        .repository.completedTracks());
                                List<MediaTrack> filtered = base;
                                if ("favorites".equals(parentId)) filtered = features.likedTracks(base);
                                else if ("recent".equals(parentId)) filtered = features.recentTracks(base, 40);
                                // "playlists" yields only folders, each with an id of "playlist:"
                                // plus the row id, so browsing one comes back here with that
                                // prefixed id.
                                if ("playlists".equals(parentId)) {
                                    for (PlaylistStore.Playlist playlist : playlists.playlists()) {
                                        nodes.add(folder("playlist:" + playlist.id, playlist.name));
                                    }
                                } else {
                                    if (parentId.startsWith("playlist:")) {
                                        // substring(9) drops the nine-character "playlist:"
                                        // prefix, so "playlist:12" reads playlist 12. A
                                        // non-numeric tail throws, and the catch below reports an
                                        // error.
                                        filtered = playlists.tracksFor(Long.parseLong(parentId.substring(9)));
                                    }
                                    // Video tracks are skipped, and a stable key already seen in
                                    // this listing is dropped, so a track found both by the scan
                                    // and among downloads appears once.
                                    HashSet<String> seen = new HashSet<>();
                                    for (MediaTrack track : filtered) {
                                        if (track.video || !seen.add(track.stableKey())) continue;
                                        browsable.put(track.stableKey(), track);
                                        nodes.add(item(track));
                                    }
                                }
                            }
                        }
                        // Paging clamps both ends to the list size. With 45 nodes, page 2 and
                        // pageSize 20 give from=40 and to=45, and page 3 gives an empty sublist.
                        // Doing the multiplication in long keeps large page numbers from
                        // overflowing int.
                        int from = (int) Math.min(nodes.size(), Math.max(0, page * (long) pageSize));
                        int to = (int) Math.min(nodes.size(), (long) from + Math.max(0, pageSize));
                        future.set(LibraryResult.ofItemList(nodes.subList(from, to), params));
                    } catch (Exception exception) {
                        // Any exception, including one from scanning or parsing, is reported as
                        // permission denied.
                        future.set(LibraryResult.ofError(LibraryResult.RESULT_ERROR_PERMISSION_DENIED));
                    }
                });
                return future;
            }

            @Override public ListenableFuture<LibraryResult<MediaItem>> onGetItem(
                    MediaLibrarySession session, MediaSession.ControllerInfo browser, String mediaId) {
                // Only ids already handed out by browse or search are found here; any other id
                // yields a bad-value error.
                MediaTrack track = browsable.get(mediaId);
                return Futures.immediateFuture(track == null
                        ? LibraryResult.ofError(LibraryResult.RESULT_ERROR_BAD_VALUE)
                        : LibraryResult.ofItem(item(track), null));
            }

            @Override public ListenableFuture<LibraryResult<Void>> onSearch(
                    MediaLibrarySession session, MediaSession.ControllerInfo browser,
                    String query, LibraryParams params) {
                SettableFuture<LibraryResult<Void>> future = SettableFuture.create();
                // Blank queries and queries longer than 256 characters are rejected before any
                // work is queued.
                if (query.trim().isEmpty() || query.length() > 256) {
                    return Futures.immediateFuture(LibraryResult.ofError(LibraryResult.RESULT_ERROR_BAD_VALUE));
                }
                libraryExecutor.execute(() -> {
                    try {
                        List<MediaItem> found = new ArrayList<>();
                        // Matching is a case-insensitive substring test of the trimmed query
                        // against title, artist and album joined by spaces. For example, "beat"
                        // matches an artist named "The Beatles". Unlike browsing, search covers
                        // only the scanned library, without tag overrides or downloads.
                        String lower = query.trim().toLowerCase(Locale.ROOT);
                        for (MediaTrack track : MediaLibraryScanner.scan(PlaybackService.this)) {
                            if (track.video) continue;
                            String text = (track.title + ' ' + track.artist + ' '
                                    + track.album).toLowerCase(Locale.ROOT);
                            if (text.contains(lower)) {
                                browsable.put(track.stableKey(), track);
                                found.add(item(track));
                            }
                        }
                        // The cache is emptied once it holds more than eight queries, before the
                        // new one is stored. Results are stored under the untrimmed query, so
                        // onGetSearchResult must receive the same text.
                        if (searchResults.size() > 8) searchResults.clear();
                        searchResults.put(query, found);
                        // The notification and the completion of the future are posted to the main
                        // looper. The field check skips the notification after onDestroy has
                        // cleared it, while the call itself goes through the callback's session
                        // parameter.
                        new Handler(getMainLooper()).post(() -> {
                            if (PlaybackService.this.session != null) {
                                session.notifySearchResultChanged(browser, query, found.size(), params);
                            }
                            future.set(LibraryResult.ofVoid());
                        });
                    } catch (Exception exception) {
                        future.set(LibraryResult.ofError(LibraryResult.RESULT_ERROR_PERMISSION_DENIED));
                    }
                });
                return future;
            }

            @Override public ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> onGetSearchResult(
                    MediaLibrarySession session, MediaSession.ControllerInfo browser,
                    String query, int page, int pageSize, LibraryParams params) {
                // A query that was never searched, or was evicted from the cache, pages over an
                // empty list. Paging uses the same clamping as onGetChildren.
                List<MediaItem> found = searchResults.getOrDefault(query, Collections.emptyList());
                int from = (int) Math.min(found.size(), Math.max(0, page * (long) pageSize));
                int to = (int) Math.min(found.size(), (long) from + Math.max(0, pageSize));
                return Futures.immediateFuture(LibraryResult.ofItemList(found.subList(from, to), params));
            }

            @Override public ListenableFuture<List<MediaItem>> onAddMediaItems(
                    MediaSession mediaSession, MediaSession.ControllerInfo controller,
                    List<MediaItem> requested) {
                // Incoming items carry only ids, so each is rebuilt from browsable. Ids not found
                // there are dropped without an error.
                List<MediaItem> resolved = new ArrayList<>();
                List<MediaTrack> tracks = new ArrayList<>();
                for (MediaItem media : requested) {
                    MediaTrack track = browsable.get(media.mediaId);
                    if (track != null) {
                        tracks.add(track);
                        resolved.add(item(track));
                    }
                }
                // Resolved tracks become the hub's queue in the requested order; if nothing
                // resolves, the hub is left as it was.
                if (!tracks.isEmpty()) hub.adoptExternalQueue(tracks);
                return Futures.immediateFuture(resolved);
            }
        })
                .setId("xplay-local")
                .setSessionActivity(PendingIntent.getActivity(this, 1001,
                        new Intent(this, NowPlayingActivity.class),
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                .build();
        addSession(session);
    }

    /**
     * Folders can be browsed but not played, which tells controllers to ask for their children
     * instead of playing them.
     */
    private static MediaItem folder(String id, String title) {
        return new MediaItem.Builder().setMediaId(id).setMediaMetadata(new MediaMetadata.Builder()
                .setTitle(title).setIsBrowsable(true).setIsPlayable(false)
                .setMediaType(MediaMetadata.MEDIA_TYPE_FOLDER_MIXED).build()).build();
    }

    private static MediaItem item(MediaTrack track) {
        // The media id is the stable key, the same key used in browsable, so the id round-trips
        // through onGetItem and onAddMediaItems.
        return new MediaItem.Builder().setMediaId(track.stableKey()).setUri(track.uri)
                .setMediaMetadata(new MediaMetadata.Builder().setTitle(track.title)
                        .setArtist(track.artist).setAlbumTitle(track.album)
                        .setArtworkUri(track.artworkUri)
                        .setIsBrowsable(false).setIsPlayable(true)
                        .setMediaType(MediaMetadata.MEDIA_TYPE_MUSIC).build()).build();
    }

    @Override public MediaLibrarySession onGetSession(MediaSession.ControllerInfo controllerInfo) {
        return session;
    }

    @Override public void onDestroy() {
        // The hub saves its session state before the executor is stopped and the media session is
        // released.
        PlaybackHub.get(this).saveSession();
        libraryExecutor.shutdownNow();
        if (session != null) {
            session.release();
            session = null;
        }
        super.onDestroy();
    }
}
