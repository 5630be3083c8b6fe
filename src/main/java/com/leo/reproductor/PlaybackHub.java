/*
 * Wraps one process-wide ExoPlayer and keeps a MediaTrack list whose indexes match the player's
 * media items, so callers can map the player's current item back to track data. Queue edits go to
 * both the list and the player, and timeline callbacks rebuild the list from the player's item
 * order by media ID. The session (queue, index, position, shuffle, repeat) is written to
 * SharedPreferences every five seconds and on player events, and is restored when the instance is
 * built. Per-track volume comes from FeatureStore when normalization is on. Crossfade polls the
 * position and, near the end of an audio track, plays the next track on a second temporary player
 * while ramping both volumes, then seeks the main player to the next track.
 */
package com.leo.reproductor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.exoplayer.ExoPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PlaybackHub {
    private static PlaybackHub instance;
    private final Context context;
    private final ExoPlayer player;
    private FeatureStore featureStore;
    private boolean normalizationEnabled;
    private int crossfadeSeconds;
    /**
     * Shared by the crossfade poll and the fade volume ramp; removeCallbacksAndMessages(null) on
     * it clears both, so other tasks posted here would also be dropped.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Second player that plays the next track during a fade; it is non-null only from fadeToNext
     * until cancelFade releases it.
     */
    private ExoPlayer fadePlayer;
    /**
     * Incremented by fadeToNext and cancelFade; fade callbacks capture the value and stop when it
     * no longer matches, so callbacks from a cancelled fade do nothing.
     */
    private int fadeGeneration;
    private boolean crossfadeInProgress;
    /**
     * Set only around the handoff seek at the end of a fade; onMediaItemTransition checks it and
     * skips cancelFade while it is true.
     */
    private boolean switchingFade;
    /**
     * Kept index-aligned with the player's media items; currentTrack and fadeToNext index into it
     * with player indexes.
     */
    private List<MediaTrack> queue = new ArrayList<>();
    /**
     * Index the crossfade poll expects to be current; a fade starts only while the player's index
     * still equals it, and it is -1 before anything plays.
     */
    private int lastMediaIndex = -1;
    private final Handler sessionHandler = new Handler(Looper.getMainLooper());
    /**
     * Extra tracks keyed by stableKey so onTimelineChanged can resolve media IDs that are not in
     * queue; entries are only added.
     */
    private final Map<String, MediaTrack> externalTracks = new HashMap<>();
    private final Handler sleepHandler = new Handler(Looper.getMainLooper());
    /**
     * One shared instance so setSleepTimer can cancel a pending timer with removeCallbacks.
     */
    private final Runnable sleepTask = () -> player().pause();

    private PlaybackHub(Context appContext) {
        // The application context is kept because the singleton lives as long as the process.
        context = appContext.getApplicationContext();
        featureStore = new FeatureStore(context);
        player = new ExoPlayer.Builder(context).build();
        player.setWakeMode(C.WAKE_MODE_LOCAL);
        // Passing true lets the player manage audio focus itself.
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build(), true);
        // Pauses playback when audio output becomes noisy, such as headphones being unplugged.
        player.setHandleAudioBecomingNoisy(true);
        player.addListener(new Player.Listener() {
            @Override public void onPlayWhenReadyChanged(boolean ready, int reason) {
                if (ready) context.startService(new Intent(context, PlaybackService.class));
            }

            // Rebuilds queue in the player's current order, looking each media ID up in
            // externalTracks and queue (queue entries win because they are put last). The list is
            // replaced only if every item resolved: with 3 player items and one unknown ID,
            // ordered has 2 entries and the old queue is kept.
            @Override public void onTimelineChanged(Timeline timeline, int reason) {
                HashMap<String, MediaTrack> lookup = new HashMap<>(externalTracks);
                for (MediaTrack item : queue) lookup.put(item.stableKey(), item);
                ArrayList<MediaTrack> ordered = new ArrayList<>();
                for (int i = 0; i < player.getMediaItemCount(); i++) {
                    MediaTrack item = lookup.get(player.getMediaItemAt(i).mediaId);
                    if (item != null) ordered.add(item);
                }
                if (ordered.size() == player.getMediaItemCount()) queue = ordered;
                saveSession();
            }

            @Override public void onMediaItemTransition(MediaItem mediaItem, int reason) {
                // A track change not caused by a fade handoff aborts any fade in progress.
                if (!switchingFade) cancelFade();
                crossfadeInProgress = false;
                // Keeps the poll's index check true for the new track so a later fade can start.
                lastMediaIndex = player.getCurrentMediaItemIndex();
                applyCurrentReplayGain();
                if (currentTrack() != null) featureStore.markPlayed(currentTrack());
                saveSession();
            }

            @Override public void onIsPlayingChanged(boolean isPlaying) {
                // Stopping playback aborts a running fade and saves the position at once.
                if (!isPlaying) {
                    cancelFade();
                    saveSession();
                }
                if (isPlaying) {
                    applyCurrentReplayGain();
                    tickCrossfade();
                }
            }
        });
        // Any value other than "on" disables normalization, and an unreadable crossfade setting
        // becomes 0 (off).
        normalizationEnabled = "on".equals(featureStore.setting("normalization", "off"));
        crossfadeSeconds = parseInt(featureStore.setting("crossfade_seconds", "0"), 0);
        restoreSession();
        // Self-reposting save every 5 s on the main looper; nothing in this class removes it.
        sessionHandler.postDelayed(new Runnable() {
            @Override public void run() {
                saveSession();
                sessionHandler.postDelayed(this, 5000);
            }
        }, 5000);
    }

    /**
     * Lazy singleton; only the first caller's context is used, later context arguments are
     * ignored.
     */
    static synchronized PlaybackHub get(Context context) {
        if (instance == null) instance = new PlaybackHub(context);
        return instance;
    }

    ExoPlayer player() {
        return player;
    }

    /**
     * Settings stored in the new store replace the current in-memory values.
     */
    void setFeatureStore(FeatureStore store) {
        featureStore = store;
        normalizationEnabled = "on".equals(store.setting("normalization", "off"));
        crossfadeSeconds = parseInt(store.setting("crossfade_seconds", "0"), 0);
        applyCurrentReplayGain();
    }

    /**
     * Read-only view of the current list object; a held view goes stale once playQueue or
     * onTimelineChanged assigns a new list.
     */
    List<MediaTrack> queue() {
        return Collections.unmodifiableList(queue);
    }

    void adoptExternalQueue(List<MediaTrack> tracks) {
        for (MediaTrack item : tracks) externalTracks.put(item.stableKey(), item);
    }

    /**
     * Returns null when the player has no current item or its index lies outside queue.
     */
    MediaTrack currentTrack() {
        int index = player.getCurrentMediaItemIndex();
        if (index >= 0 && index < queue.size()) return queue.get(index);
        return null;
    }

    /**
     * Replaces the whole queue; an empty list is ignored. startIndex is clamped, e.g. with 5
     * tracks, 9 becomes 4 and -2 becomes 0.
     */
    void playQueue(List<MediaTrack> tracks, int startIndex) {
        if (tracks.isEmpty()) return;
        queue = new ArrayList<>(tracks);
        ArrayList<MediaItem> items = new ArrayList<>();
        for (MediaTrack item : queue) items.add(mediaItemFor(item, null, null));
        int safeStart = Math.max(0, Math.min(startIndex, items.size() - 1));
        // Only video tracks resume from their saved position; audio starts at 0, and an unreadable
        // value also gives 0.
        long start = queue.get(safeStart).video ? parseLong(featureStore.setting("position_" + queue.get(safeStart).stableKey(), "0")) : 0;
        player.setMediaItems(items, safeStart, start);
        player.prepare();
        player.play();
        // Set before tickCrossfade so the poll's index check matches the starting item.
        lastMediaIndex = safeStart;
        applyCurrentReplayGain();
        tickCrossfade();
    }

    void playNext(MediaTrack track) {
        if (track == null) return;
        // Inserts right after the current item; Math.max keeps an index of -1 from giving a
        // negative slot.
        int index = Math.max(0, player.getCurrentMediaItemIndex() + 1);
        // Clamped so the insert stays in range, e.g. current 4 in a 5-track queue gives 5, an
        // append.
        if (index > queue.size()) index = queue.size();
        queue.add(index, track);
        player.addMediaItem(index, mediaItemFor(track, null, null));
    }

    void addToQueue(MediaTrack track) {
        if (track == null) return;
        queue.add(track);
        player.addMediaItem(mediaItemFor(track, null, null));
        // The first item added to an empty player is prepared but not started.
        if (player.getMediaItemCount() == 1) player.prepare();
    }

    void removeFromQueue(MediaTrack track) {
        if (track == null) return;
        // Removes only the first entry with a matching stableKey, at the same index in the player.
        for (int i = 0; i < queue.size(); i++) {
            if (queue.get(i).stableKey().equals(track.stableKey())) {
                queue.remove(i);
                if (i < player.getMediaItemCount()) player.removeMediaItem(i);
                return;
            }
        }
    }

    void moveInQueue(MediaTrack track, int delta) {
        if (track == null || delta == 0) return;
        for (int i = 0; i < queue.size(); i++) {
            if (!queue.get(i).stableKey().equals(track.stableKey())) continue;
            // Target is clamped to the queue, e.g. index 1 with delta -3 goes to 0; index 3 with
            // delta +2 in 4 tracks stays 3 and nothing moves.
            int target = Math.max(0, Math.min(queue.size() - 1, i + delta));
            if (target == i) return;
            MediaTrack item = queue.remove(i);
            queue.add(target, item);
            player.moveMediaItem(i, target);
            return;
        }
    }

    void clearQueueExceptCurrent() {
        int current = player.getCurrentMediaItemIndex();
        // Walks backwards so each removal shifts only indexes already visited, leaving the current
        // index valid until it is skipped.
        for (int i = queue.size() - 1; i >= 0; i--) {
            if (i == current) continue;
            queue.remove(i);
            if (i < player.getMediaItemCount()) player.removeMediaItem(i);
        }
    }

    void toggleShuffle() {
        player.setShuffleModeEnabled(!player.getShuffleModeEnabled());
    }

    /**
     * Cycles OFF, ALL, ONE, then back to OFF.
     */
    void cycleRepeatMode() {
        int mode = player.getRepeatMode();
        if (mode == Player.REPEAT_MODE_OFF) player.setRepeatMode(Player.REPEAT_MODE_ALL);
        else if (mode == Player.REPEAT_MODE_ALL) player.setRepeatMode(Player.REPEAT_MODE_ONE);
        else player.setRepeatMode(Player.REPEAT_MODE_OFF);
    }

    void setNormalizationEnabled(boolean enabled) {
        normalizationEnabled = enabled;
        if (featureStore != null) featureStore.putSetting("normalization", enabled ? "on" : "off");
        applyCurrentReplayGain();
    }

    boolean normalizationEnabled() {
        return normalizationEnabled;
    }

    void setCrossfadeSeconds(int seconds) {
        // Clamped to 0..12 seconds, e.g. 20 becomes 12 and -3 becomes 0, which turns crossfade
        // off.
        crossfadeSeconds = Math.max(0, Math.min(12, seconds));
        if (featureStore != null) featureStore.putSetting("crossfade_seconds", String.valueOf(crossfadeSeconds));
        // Starts or stops the poll to match the new length.
        tickCrossfade();
    }

    int crossfadeSeconds() {
        return crossfadeSeconds;
    }

    void saveSession() {
        MediaTrack current = currentTrack();
        // Per-track position, later read by playQueue to resume video tracks; negative positions
        // are stored as 0.
        if (current != null) featureStore.putSetting("position_" + current.stableKey(), String.valueOf(Math.max(0, player.getCurrentPosition())));
        try {
            JSONArray array = new JSONArray();
            for (MediaTrack item : queue) {
                JSONObject object = new JSONObject();
                object.put("uri", item.stableKey());
                object.put("title", item.title);
                object.put("artist", item.artist);
                object.put("album", item.album);
                object.put("genre", item.genre);
                object.put("duration", item.durationMs);
                object.put("mime", item.mimeType);
                object.put("video", item.video);
                if (item.artworkUri != null) object.put("art", item.artworkUri.toString());
                array.put(object);
            }
            context.getSharedPreferences("playback_session", Context.MODE_PRIVATE).edit()
                    .putString("queue", array.toString())
                    .putInt("index", player.getCurrentMediaItemIndex())
                    .putLong("position", Math.max(0, player.getCurrentPosition()))
                    .putBoolean("shuffle", player.getShuffleModeEnabled())
                    .putInt("repeat", player.getRepeatMode())
                    .apply();
        } catch (JSONException ignored) {
        }
    }

    void setSleepTimer(int minutes) {
        sleepHandler.removeCallbacks(sleepTask);
        // Any earlier timer is replaced; 0 or less only cancels. The long multiplier keeps large
        // minute counts from overflowing int.
        if (minutes > 0) sleepHandler.postDelayed(sleepTask, minutes * 60_000L);
    }

    /**
     * Runs in the constructor while queue is still empty, so the list it fills lines up with the
     * items it gives the player.
     */
    private void restoreSession() {
        SharedPreferences preferences = context.getSharedPreferences("playback_session", Context.MODE_PRIVATE);
        try {
            JSONArray array = new JSONArray(preferences.getString("queue", "[]"));
            ArrayList<MediaItem> items = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                MediaTrack item = new MediaTrack(i, Uri.parse(object.getString("uri")),
                        object.optString("title"), object.optString("artist"), object.optString("album"),
                        object.optString("genre"), object.optLong("duration"), object.optString("mime"),
                        object.optBoolean("video"), 0, object.has("art") ? Uri.parse(object.getString("art")) : null);
                queue.add(item);
                items.add(mediaItemFor(item, null, null));
            }
            if (!items.isEmpty()) {
                // A stored index outside the restored list is clamped into range.
                int index = Math.max(0, Math.min(items.size() - 1, preferences.getInt("index", 0)));
                player.setShuffleModeEnabled(preferences.getBoolean("shuffle", false));
                player.setRepeatMode(preferences.getInt("repeat", Player.REPEAT_MODE_OFF));
                player.setMediaItems(items, index, preferences.getLong("position", 0));
                player.prepare();
            }
        } catch (Exception ignored) {
            queue.clear();
            player.clearMediaItems();
        }
    }

    /**
     * Returns 0 for null or non-numeric input.
     */
    private static long parseLong(String value) {
        try {
            return Long.parseLong(value);
        } catch (RuntimeException ignored) {
            return 0;
        }
    }

    /**
     * Swaps the current item for a copy carrying the subtitle: the copy is added after it, the
     * original removed so the copy moves to its index, then the player seeks back to the saved
     * position and resumes if it was playing. The copy keeps the same media ID, so the timeline
     * rebuild keeps the same track at that index.
     */
    void reloadCurrentWithSubtitle(Uri subtitleUri, String subtitleMime) {
        MediaTrack current = currentTrack();
        int index = player.getCurrentMediaItemIndex();
        if (current == null || index < 0) return;
        long position = Math.max(0, player.getCurrentPosition());
        boolean wasPlaying = player.isPlaying();
        player.addMediaItem(index + 1, mediaItemFor(current, subtitleUri, subtitleMime));
        player.removeMediaItem(index);
        player.prepare();
        player.seekTo(index, position);
        if (wasPlaying) player.play();
    }

    /**
     * The media ID is the track's stableKey, which onTimelineChanged and saveSession rely on to
     * match items to tracks.
     */
    private MediaItem mediaItemFor(MediaTrack track, Uri subtitleUri, String subtitleMime) {
        MediaMetadata metadata = new MediaMetadata.Builder()
                .setTitle(track.title).setArtist(track.artist).setAlbumTitle(track.album)
                .setGenre(track.genre).setArtworkUri(track.artworkUri).setIsBrowsable(false).setIsPlayable(true).build();
        MediaItem.Builder builder = new MediaItem.Builder().setMediaId(track.stableKey()).setUri(track.uri).setMediaMetadata(metadata)
                .setMimeType(track.mimeType.isEmpty() ? null : track.mimeType);
        if (subtitleUri != null) {
            // Without a given type the subtitle is treated as SubRip; it gets an undetermined
            // language and is selected by default.
            String mime = subtitleMime != null ? subtitleMime : "application/x-subrip";
            builder.setSubtitleConfigurations(Collections.singletonList(new MediaItem.SubtitleConfiguration.Builder(subtitleUri)
                    .setMimeType(mime)
                    .setLanguage("und").setSelectionFlags(C.SELECTION_FLAG_DEFAULT).build()));
        }
        return builder.build();
    }

    /**
     * Volume is 1 when normalization is off, no store is set or nothing is current; otherwise the
     * store's gain for the current track.
     */
    private void applyCurrentReplayGain() {
        if (!normalizationEnabled || featureStore == null) {
            player.setVolume(1f);
            return;
        }
        MediaTrack current = currentTrack();
        player.setVolume(current == null ? 1f : featureStore.replayGainFor(current));
    }

    // Polls the playback position and starts a crossfade once the remaining time drops below the fade length.
    private void tickCrossfade() {
        // Returns without touching the handler while a fade runs, since clearing it would remove
        // the fade's volume ramp.
        if (crossfadeInProgress) return;
        // Drops any pending poll so repeated calls leave one 300 ms poll loop.
        handler.removeCallbacksAndMessages(null);
        if (crossfadeSeconds <= 0 || !player.isPlaying()) return;
        handler.postDelayed(new Runnable() {
            @Override public void run() {
                long duration = player.getDuration();
                long position = player.getCurrentPosition();
                int index = player.getCurrentMediaItemIndex();
                boolean hasNext = player.hasNextMediaItem() || player.getRepeatMode() == Player.REPEAT_MODE_ALL;
                // Fades only when a next item exists or repeat-all is on, repeat-one is off, the
                // track is audio, its duration is known, the index is unchanged and the remaining
                // time fits the fade: with 5 s, duration 200000 and position 195200, 4800 <= 5000
                // starts the fade.
                if (!crossfadeInProgress && hasNext && player.getRepeatMode() != Player.REPEAT_MODE_ONE
                        && currentTrack() != null && !currentTrack().video && duration > 0
                        && index == lastMediaIndex && duration - position <= crossfadeSeconds * 1000L) {
                    fadeToNext();
                    return;
                }
                // The loop ends once playback stops; onIsPlayingChanged restarts it.
                if (player.isPlaying()) handler.postDelayed(this, 300);
            }
        }, 300);
    }

    private void cancelFade() {
        // Invalidates callbacks of the current fade before releasing the helper player, then
        // restores the current track's volume.
        fadeGeneration++;
        handler.removeCallbacksAndMessages(null);
        if (fadePlayer != null) {
            fadePlayer.release();
            fadePlayer = null;
        }
        crossfadeInProgress = false;
        applyCurrentReplayGain();
    }

    private void fadeToNext() {
        // The next index comes from the player, so it follows shuffle and repeat order; video or
        // out-of-range targets are not faded.
        int next = player.getNextMediaItemIndex();
        if (next < 0 || next >= queue.size() || queue.get(next).video) return;
        crossfadeInProgress = true;
        final int generation = ++fadeGeneration;
        // base is the current, possibly gain-adjusted, volume; target is the next track's gain or
        // 1.
        final float base = player.getVolume();
        final float target = normalizationEnabled ? featureStore.replayGainFor(queue.get(next)) : 1f;
        fadePlayer = new ExoPlayer.Builder(context).build();
        fadePlayer.setVolume(0);
        fadePlayer.setMediaItem(mediaItemFor(queue.get(next), null, null));
        fadePlayer.addListener(new Player.Listener() {
            boolean begun;
            @Override public void onPlaybackStateChanged(int state) {
                // Starts the ramp once, when the helper first becomes ready, and only if the fade
                // has not been cancelled meanwhile.
                if (begun || state != Player.STATE_READY || generation != fadeGeneration) return;
                begun = true;
                fadePlayer.play();
                // Fade length is the setting capped at the remaining time minus 500 ms, at least
                // 100 ms: with 5 s and 3200 ms left it is 2700 ms.
                final long fadeMs = Math.max(100, Math.min(crossfadeSeconds * 1000L, player.getDuration() - player.getCurrentPosition() - 500));
                final long started = SystemClock.elapsedRealtime();
                handler.post(new Runnable() {
                    @Override public void run() {
                        // Stops when the fade was cancelled or the main player is not playing.
                        if (generation != fadeGeneration || fadePlayer == null || !player.isPlaying()) return;
                        // Linear by elapsed time, stepping every 40 ms: main volume goes from base
                        // to 0 while the helper goes from 0 to target.
                        float progress = Math.min(1f, (SystemClock.elapsedRealtime() - started) / (float) fadeMs);
                        player.setVolume(base * (1f - progress));
                        fadePlayer.setVolume(target * progress);
                        if (progress < 1f) {
                            handler.postDelayed(this, 40);
                            return;
                        }
                        // At full progress the main player jumps to the next track at the helper's
                        // position so the audio continues, then the helper is released.
                        long handoff = fadePlayer.getCurrentPosition();
                        switchingFade = true;
                        player.seekTo(next, handoff);
                        switchingFade = false;
                        cancelFade();
                        // cancelFade resets the volume; this sets the next track's target as the
                        // final value.
                        player.setVolume(target);
                        // Matches the poll's index check to the new track before polling resumes.
                        lastMediaIndex = next;
                        tickCrossfade();
                    }
                });
            }

            @Override public void onPlayerError(PlaybackException error) {
                // A helper error aborts the fade; the main player keeps playing at its restored
                // volume.
                cancelFade();
            }
        });
        fadePlayer.prepare();
    }

    /**
     * Returns fallback for null or non-numeric input.
     */
    private static int parseInt(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }
}
