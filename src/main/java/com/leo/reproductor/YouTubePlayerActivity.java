/*
 * Shows an online video with its title, action buttons and related videos, and plays it on the
 * ExoPlayer owned by YouTubePlaybackService. The activity binds to that service in onCreate, and
 * it can only play once onServiceConnected has supplied the player. Stream info is fetched on a
 * single worker thread and handed back to the main thread through the handler. A generation
 * counter throws away results from loads that are stale. Fullscreen and picture-in-picture both go
 * through layoutVideo, which hides everything except the video. The playback listener is attached
 * only while the activity is visible, which keeps the position saving and status updates tied to
 * the started state.
 */
package com.leo.reproductor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PictureInPictureParams;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Rational;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.MergingMediaSource;
import androidx.media3.ui.PlayerView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.stream.StreamInfo;
import org.schabi.newpipe.extractor.stream.StreamInfoItem;

public final class YouTubePlayerActivity extends Activity {
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private YouTubeStore store;
    private YouTubePlaybackService playbackService;
    private ExoPlayer player;
    private PlayerView view;
    private TextView status;
    private LinearLayout recommendations;
    private DownloadableRemoteMedia media;
    private String url;
    private String channelUrl = "";
    /**
     * Bumped on every load and in onDestroy. A posted result is applied only if its captured
     * generation still matches.
     */
    private int loadGeneration;
    /**
     * Saved position in milliseconds read from the store at creation. select consumes it once and
     * then resets it to zero.
     */
    private long resumePosition;
    private XplayScreen ui;
    private View banner;
    private FrameLayout videoContainer;
    private LinearLayout videoControls;
    private Button qualityButton;
    private Button favorite;
    /**
     * True only if bindService succeeded, so onDestroy unbinds only a connection that exists.
     */
    private boolean bound;
    /**
     * True between onStart and onStop. It decides whether a newly connected player gets the
     * listener.
     */
    private boolean visible;
    private boolean fullscreen;
    private Player.Listener playbackListener;
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            YouTubePlaybackService.LocalBinder binder = (YouTubePlaybackService.LocalBinder) service;
            playbackService = binder.service();
            player = binder.player();
            view.setPlayer(player);
            // Adds the listener only while visible, so it is not added a second time when onStart
            // runs later with a non-null player.
            if (visible) player.addListener(playbackListener);
            // Passes false so an item of this URL that is already playing is not restarted.
            load(false);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            view.setPlayer(null);
            player = null;
            playbackService = null;
            status.setText("La reproducción se interrumpió. Vuelve a abrir el video.");
        }
    };

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        url = getIntent().getStringExtra("url");
        // Finishes at once for a missing or unsupported URL, before any view or binding is
        // created.
        if (url == null || !YouTubeRepository.supports(url)) { finish(); return; }
        ui = new XplayScreen(this, "YouTube", "Reproduce también con la pantalla apagada");
        store = new YouTubeStore(this);
        // Reads the resume point before the player exists, so it can be applied on the first
        // select.
        YouTubeVideo saved = store.get(YouTubeStore.id(url));
        resumePosition = saved == null ? 0 : saved.position;

        view = new PlayerView(this);
        view.setPlayer(player);
        videoContainer = new FrameLayout(this);
        videoContainer.addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Inserting at index 1 puts the video right below the root's first child, which
        // layoutVideo relies on when it hides indexes 0 and 2.
        ui.root.addView(videoContainer, 1, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(240)));
        videoControls = ui.row(); videoControls.setPadding(ui.dp(8), ui.dp(4), ui.dp(8), ui.dp(4));
        qualityButton = overlay("Calidad", "Elegir calidad", this::quality);
        videoControls.addView(qualityButton, new LinearLayout.LayoutParams(ui.dp(72), ui.dp(48)));
        videoControls.addView(overlay("⛶", "Pantalla completa", () -> {
            fullscreen = !fullscreen;
            layoutVideo();
            setRequestedOrientation(fullscreen
                    ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }), new LinearLayout.LayoutParams(ui.dp(48), ui.dp(48)));
        videoControls.addView(overlay("⋮", "Opciones del video", this::options),
                new LinearLayout.LayoutParams(ui.dp(48), ui.dp(48)));
        videoContainer.addView(videoControls, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.END | Gravity.TOP));
        // The overlay buttons follow the player controller's visibility but stay hidden in
        // picture-in-picture.
        view.setControllerVisibilityListener((PlayerView.ControllerVisibilityListener) visibility ->
                videoControls.setVisibility(isInPictureInPictureMode() ? View.GONE : visibility));

        status = ui.text("Obteniendo informacion del video…", 15, false);
        ui.content.addView(status); status.setTextSize(18); status.setTypeface(Typeface.DEFAULT_BOLD);
        LinearLayout actions = ui.row();
        Button downloadAction = ui.button("↓ Descargar", () -> startActivity(new Intent(this, DownloadsActivity.class)
                .putExtra(Intent.EXTRA_TEXT, url)));
        downloadAction.setTextColor(Color.WHITE); downloadAction.setBackground(ui.shape(ui.colors.accent));
        actions.addView(downloadAction, new LinearLayout.LayoutParams(0, ui.dp(52), 1));
        Button shareAction = ui.button("Compartir", this::share);
        LinearLayout.LayoutParams gap = new LinearLayout.LayoutParams(0, ui.dp(52), 1);
        gap.leftMargin = ui.dp(8); actions.addView(shareAction, gap); ui.content.addView(actions);
        TextView relatedTitle = ui.text("Videos relacionados", 18, true);
        relatedTitle.setPadding(0, ui.dp(20), 0, ui.dp(8)); ui.content.addView(relatedTitle);
        recommendations = ui.column(); ui.content.addView(recommendations);
        recommendations.addView(ui.text("Cargando recomendaciones…", 13, false));

        playbackListener = new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                if (media != null) status.setText(media.title + "\n" + media.channel
                        + (state == Player.STATE_BUFFERING ? "\nCargando…" : ""));
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                if (isPlaying) {
                    PlaybackHub.get(YouTubePlayerActivity.this).player().pause();
                    // The store entry is saved only once playback has actually started.
                    if (media != null) store.save(media, true);
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                status.setText("No se pudo reproducir. Reintenta desde Más opciones o abre en YouTube.");
            }
        };
        banner = AdBannerSlot.create(ui);
        ui.root.addView(banner, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(56)));
        NotificationAccess.requestOnce(this);
        bound = bindService(new Intent(this, YouTubePlaybackService.class)
                .setAction(YouTubePlaybackService.BIND_PLAYER), connection, BIND_AUTO_CREATE);
        if (!bound) status.setText("No se pudo iniciar el reproductor.");
    }

    /**
     * Used by the Retry option; it forces playback to be set up again even if this URL is already
     * loaded.
     */
    private void load() { load(true); }

    private void load(boolean startPlayback) {
        // Does nothing until the service has connected.
        if (player == null) return;
        int generation = ++loadGeneration;
        status.setText("Obteniendo informacion del video…");
        worker.execute(() -> {
            try {
                StreamInfo info = YouTubeRepository.info(url);
                DownloadableRemoteMedia loaded = YouTubeRepository.resolve(info, url);
                String loadedChannelUrl = info.getUploaderUrl();
                List<InfoItem> loadedRelated = info.getRelatedItems();
                handler.post(() -> {
                    // Drops the result if the activity is gone, a newer load has started, or the
                    // service disconnected while the fetch ran.
                    if (isDestroyed() || generation != loadGeneration || player == null) return;
                    media = loaded; channelUrl = loadedChannelUrl; showRecommendations(loadedRelated);
                    status.setText(media.title + "\n" + media.channel);
                    // Prefer a 720p video stream, otherwise the last video stream listed
                    DownloadableRemoteMedia.Variant selected = media.variants.get(0);
                    for (DownloadableRemoteMedia.Variant item : media.variants) {
                        if (!item.video) continue;
                        selected = item;
                        if (item.label.contains("720")) break;
                    }
                    // A non-forced load keeps the current playback when the player already holds
                    // this URL in a non-idle state, so reconnecting does not rebuild the source.
                    if (!startPlayback && player.getCurrentMediaItem() != null
                            && url.equals(player.getCurrentMediaItem().mediaId)
                            && player.getPlaybackState() != Player.STATE_IDLE) return;
                    select(selected);
                });
            } catch (Exception error) {
                handler.post(() -> {
                    if (!isDestroyed() && generation == loadGeneration)
                            status.setText("No se pudo cargar el video. Revisa tu conexión y reintenta desde Más opciones.");
                });
            }
        });
    }

    /**
     * Rebuilds the player's source for one variant while keeping the position and play-when-ready
     * state.
     */
    private void select(DownloadableRemoteMedia.Variant variant) {
        if (player == null || playbackService == null) return;
        playbackService.setVideo(media);
        qualityButton.setText("Calidad"); qualityButton.setContentDescription("Calidad actual: " + variant.label);
        // Takes the larger of the stored resume point and the live position of this same URL.
        // Example: stored 90000 ms with the player at 0 seeks to 90000; switching quality at
        // 120000 ms keeps 120000.
        long position = Math.max(resumePosition, player.getCurrentMediaItem() != null
                && url.equals(player.getCurrentMediaItem().mediaId) ? player.getCurrentPosition() : 0);
        // Cleared so that later quality changes use only the live position.
        resumePosition = 0;
        boolean playWhenReady = player.getPlayWhenReady();
        DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(this);
        // The media id is set to the page URL rather than the stream URL, because other methods
        // compare mediaId with url and the service derives the store id from it.
        MediaSource videoSource = mediaSourceFactory.createMediaSource(new MediaItem.Builder().setMediaId(url)
                .setUri(variant.url).setMimeType(variant.mime).setMediaMetadata(new MediaMetadata.Builder()
                        .setTitle(media.title).setArtist(media.channel)
                        .setArtworkUri(media.thumbnail.isEmpty() ? null : Uri.parse(media.thumbnail)).build()).build());
        // When a variant has a separate audio stream, it is played alongside the video-only stream
        // as one merged source.
        MediaSource mediaSource = variant.audioUrl.isEmpty() ? videoSource : new MergingMediaSource(
                videoSource, mediaSourceFactory.createMediaSource(MediaItem.fromUri(variant.audioUrl)));
        player.setMediaSource(mediaSource);
        player.prepare(); player.seekTo(position); player.setPlayWhenReady(playWhenReady);
    }

    private void quality() {
        if (media == null || player == null) return;
        // Dialog indexes match media.variants indexes one to one, so which selects that variant
        // directly.
        String[] labels = new String[media.variants.size()];
        for (int i = 0; i < labels.length; i++) labels[i] = media.variants.get(i).label;
        new AlertDialog.Builder(this).setTitle("Calidad de reproduccion")
                .setItems(labels, (dialog, which) -> select(media.variants.get(which))).show();
    }

    private void options() {
        new AlertDialog.Builder(this).setTitle("Opciones del video").setItems(
                new String[]{"Copiar enlace", "Abrir canal", "Abrir en YouTube", "Ventana flotante",
                "Reintentar", isFavorite() ? "Quitar favorito" : "Guardar favorito"}, (dialog, which) -> {
                    if (which == 0) {
                        getSystemService(ClipboardManager.class)
                                .setPrimaryClip(ClipData.newPlainText("YouTube", url));
                        Toast.makeText(this, "Enlace copiado", Toast.LENGTH_SHORT).show();
                    } else if (which == 1) {
                        if (!channelUrl.isEmpty()) external(channelUrl);
                        else Toast.makeText(this, "El canal todavía no está disponible", Toast.LENGTH_SHORT).show();
                    } else if (which == 2) external(url);
                    else if (which == 3) pip();
                    else if (which == 4) load();
                    else {
                        if (media != null) {
                            // Saves the media before flipping the flag, so the row exists for
                            // favorite to update. Nothing happens before the info has loaded.
                            store.save(media, false);
                            store.favorite(YouTubeStore.id(url), !isFavorite());
                        }
                    }
                }).show();
    }

    private boolean isFavorite() {
        YouTubeVideo item = store.get(YouTubeStore.id(url));
        return item != null && item.favorite;
    }

    private Button overlay(String text, String description, Runnable action) {
        Button button = ui.button(text, action); button.setTextColor(Color.WHITE);
        button.setBackground(ui.shape(0xAA000000)); button.setContentDescription(description);
        return button;
    }

    private void showRecommendations(List<InfoItem> related) {
        // Skips items that are not streams, the current video itself and repeated URLs, and shows
        // at most 15 rows.
        recommendations.removeAllViews(); int shown = 0; Set<String> seen = new HashSet<>();
        if (related != null) for (InfoItem item : related) {
            if (!(item instanceof StreamInfoItem)) continue; StreamInfoItem stream = (StreamInfoItem) item;
            if (stream.getUrl().equals(url) || !seen.add(stream.getUrl())) continue;
            LinearLayout row = ui.row(); row.setPadding(0, ui.dp(8), 0, ui.dp(8));
            ImageView thumbnail = new ImageView(this); thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
            thumbnail.setBackground(ui.shape(ui.colors.raised)); thumbnail.setClipToOutline(true);
            row.addView(thumbnail, new LinearLayout.LayoutParams(ui.dp(112), ui.dp(63)));
            RemoteImages.bind(thumbnail, YouTubeRepository.thumbnail(stream.getThumbnails()));
            LinearLayout text = ui.column(); text.setPadding(ui.dp(10), 0, ui.dp(4), 0);
            TextView title = ui.text(stream.getName(), 14, true); title.setMaxLines(2);
            title.setEllipsize(TextUtils.TruncateAt.END); text.addView(title);
            TextView channel = ui.text(stream.getUploaderName(), 12, false);
            channel.setTextColor(ui.colors.muted); channel.setMaxLines(1);
            channel.setEllipsize(TextUtils.TruncateAt.END); text.addView(channel);
            row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            Button download = ui.button("↓", () -> startActivity(new Intent(this, DownloadsActivity.class)
                    .putExtra(Intent.EXTRA_TEXT, stream.getUrl())));
            download.setContentDescription("Descargar " + stream.getName());
            row.addView(download, new LinearLayout.LayoutParams(ui.dp(48), ui.dp(48)));
            // Opens the chosen video in a new instance of this activity and finishes this one. The
            // bound player is shared, so the new instance takes over playback.
            row.setOnClickListener(v -> {
                startActivity(new Intent(this, YouTubePlayerActivity.class).putExtra("url", stream.getUrl()));
                finish();
            });
            recommendations.addView(row); if (++shown == 15) break;
        }
        // Shows a notice when nothing is left after filtering, including when related is null.
        if (shown == 0) {
            TextView empty = ui.text("YouTube no ofrece recomendaciones para este video en este momento.", 13, false);
            empty.setTextColor(ui.colors.muted); recommendations.addView(empty);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first leaves fullscreen and unlocks the orientation. Only a second press leaves the
        // activity.
        if (fullscreen) {
            fullscreen = false; layoutVideo();
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            return;
        }
        super.onBackPressed();
    }

    private void external(String value) {
        // If no app can handle the link, a toast is shown instead of a crash.
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(value))); }
        catch (Exception error) { Toast.makeText(this, "No hay una app que abra este enlace", Toast.LENGTH_SHORT).show(); }
    }

    private void share() {
        startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, url), "Compartir video"));
    }

    private void layoutVideo() {
        // Fullscreen and picture-in-picture both hide the views around the video and the banner.
        boolean focused = fullscreen || isInPictureInPictureMode(); ui.root.getChildAt(0)
                .setVisibility(focused ? View.GONE : View.VISIBLE);
        ui.root.getChildAt(2).setVisibility(focused ? View.GONE : View.VISIBLE);
        banner.setVisibility(focused ? View.GONE : View.VISIBLE);
        videoControls.setVisibility(isInPictureInPictureMode() || !view.isControllerFullyVisible()
                ? View.GONE : View.VISIBLE);
        // When focused, height 0 with weight 1 lets the video fill the space that is left.
        // Otherwise it goes back to a fixed 240 dp.
        videoContainer.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                focused ? 0 : ui.dp(240),
                focused ? 1 : 0));
    }

    private void pip() {
        if (player == null) return;
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
            Toast.makeText(this, "PiP no disponible", Toast.LENGTH_SHORT).show(); return;
        }
        try {
            VideoSize size = player.getVideoSize();
            // Uses the real video size when it is known, and 16:9 otherwise.
            Rational ratio = size.width > 0 && size.height > 0
                    ? new Rational(size.width, size.height) : new Rational(16, 9);
            // Android only accepts picture-in-picture ratios between about 1:2.39 and 2.39:1.
            // Example: a 1080x1920 video gives 0.5625 and is kept, while 0.3 falls back to 16:9.
            if (ratio.doubleValue() < 0.42 || ratio.doubleValue() > 2.39) ratio = new Rational(16, 9);
            enterPictureInPictureMode(new PictureInPictureParams.Builder().setAspectRatio(ratio).build());
        } catch (RuntimeException error) {
            Toast.makeText(this, "No se pudo abrir PiP", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onPictureInPictureModeChanged(boolean active, Configuration config) {
        super.onPictureInPictureModeChanged(active, config);
        // Hides the player controls in the small window and restores them afterward.
        view.setUseController(!active); layoutVideo();
    }

    @Override
    protected void onStart() {
        super.onStart(); visible = true;
        if (player != null) {
            player.addListener(playbackListener); view.setPlayer(player);
            // If the shared player was switched to another URL while this screen was stopped,
            // loads this URL again so it takes over playback.
            if (player.getCurrentMediaItem() != null && !url.equals(player.getCurrentMediaItem().mediaId)) load(false);
        }
    }

    @Override
    protected void onStop() {
        visible = false;
        if (player != null) {
            // Saves the position only if the player still holds this screen's URL.
            if (player.getCurrentMediaItem() != null && url.equals(player.getCurrentMediaItem().mediaId))
                store.position(YouTubeStore.id(url), player.getCurrentPosition());
            player.removeListener(playbackListener);
            // The view keeps the player in picture-in-picture so the floating window still shows
            // video.
            if (!isInPictureInPictureMode()) view.setPlayer(null);
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Bumping the generation and clearing the handler stop any pending result from running.
        // shutdownNow interrupts a fetch in progress.
        loadGeneration++; handler.removeCallbacksAndMessages(null); worker.shutdownNow();
        if (view != null) view.setPlayer(null); if (player != null) player.removeListener(playbackListener);
        if (bound) unbindService(connection); if (store != null) store.close(); super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Reapplies the layout after rotation, because the focused state depends on fullscreen and
        // picture-in-picture.
        super.onConfigurationChanged(newConfig); layoutVideo();
    }
}
