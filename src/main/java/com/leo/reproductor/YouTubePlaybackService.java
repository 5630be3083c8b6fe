/*
 * Plays online videos in the background through a media session service that owns a single
 * ExoPlayer. The player is created once in onCreate and is shared two ways: media controllers
 * reach it through the session, and the in-app player screen gets it directly through a local
 * binder when it binds with the BIND_PLAYER action. Whenever playback starts, the other app player
 * from PlaybackHub is paused. The current position is written to the YouTubeStore every five
 * seconds, on each switch of video and on destroy.
 */
package com.leo.reproductor;

import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.session.DefaultMediaNotificationProvider;
import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaSessionService;

public final class YouTubePlaybackService extends MediaSessionService {
    static final String BIND_PLAYER = "com.leo.reproductor.BIND_ONLINE_PLAYER";
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Binder binder = new LocalBinder();
    private ExoPlayer player;
    private MediaSession session;
    private YouTubeStore store;
    /**
     * Reschedules itself every 5000 ms once onCreate posts it, and runs until onDestroy clears the
     * handler's queue.
     */
    private final Runnable save = new Runnable() {
        @Override
        public void run() {
            savePosition();
            handler.postDelayed(this, 5_000);
        }
    };

    /**
     * Exposes the player and the service itself only to callers inside the process that bound with
     * BIND_PLAYER.
     */
    final class LocalBinder extends Binder {
        ExoPlayer player() {
            return player;
        }

        YouTubePlaybackService service() {
            return YouTubePlaybackService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        store = new YouTubeStore(this);
        player = new ExoPlayer.Builder(this).build();
        // Keeps a network wake lock while playing, so streaming can continue with the screen off.
        player.setWakeMode(C.WAKE_MODE_NETWORK);
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                .build(), true);
        // Pauses playback when the audio output becomes noisy, such as when headphones are
        // unplugged.
        player.setHandleAudioBecomingNoisy(true);
        setMediaNotificationProvider(new DefaultMediaNotificationProvider.Builder(this)
                .setNotificationId(1002).build());
        session = new MediaSession.Builder(this, player).setId("xplay-online").build();
        addSession(session);
        player.addListener(new Player.Listener() {
            @Override
            public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
                if (playWhenReady) {
                    // Starting the service here turns it into a started service, so it outlives
                    // the activity's unbind while the video keeps playing.
                    startService(new Intent(YouTubePlaybackService.this, YouTubePlaybackService.class));
                    PlaybackHub.get(YouTubePlaybackService.this).player().pause();
                }
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                if (isPlaying) {
                    PlaybackHub.get(YouTubePlaybackService.this).player().pause();
                    savePosition();
                }
            }
        });
        handler.post(save);
    }

    /**
     * Saves the old item's position before the store is updated for the new video. The session
     * activity is then pointed at the new URL.
     */
    void setVideo(DownloadableRemoteMedia media) {
        savePosition();
        store.save(media, false);
        Intent activity = new Intent(this, YouTubePlayerActivity.class)
                .putExtra("url", media.source).setData(Uri.parse(media.source));
        // Reusing request code 1002 with FLAG_UPDATE_CURRENT replaces the extras of the same
        // pending intent, so the notification always reopens the latest video.
        session.setSessionActivity(PendingIntent.getActivity(this, 1002, activity,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }

    private void savePosition() {
        MediaItem item = player == null ? null : player.getCurrentMediaItem();
        // Nothing is saved while the player has no item or an item with an empty media id.
        if (item == null || item.mediaId.isEmpty()) return;
        try {
            String id = YouTubeStore.id(item.mediaId);
            store.position(id, player.getCurrentPosition());
            // The watched timestamp is stamped only while audio is actually playing, and only for
            // a row that already exists.
            if (player.isPlaying() && store.get(id) != null) {
                ContentValues values = new ContentValues();
                values.put("watched", System.currentTimeMillis());
                store.getWritableDatabase().update("youtube_refs", values, "id=?", new String[]{id});
            }
        } catch (IllegalArgumentException ignored) {}
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Any other action falls through to MediaSessionService's own binding, which media
        // controllers use.
        return BIND_PLAYER.equals(intent.getAction()) ? binder : super.onBind(intent);
    }

    @Override
    public MediaSession onGetSession(MediaSession.ControllerInfo controllerInfo) {
        return session;
    }

    @Override
    public void onDestroy() {
        // Stops the periodic save before the player is released, so the runnable cannot touch a
        // released player.
        handler.removeCallbacksAndMessages(null);
        savePosition();
        player.release();
        session.release();
        store.close();
        super.onDestroy();
    }
}
